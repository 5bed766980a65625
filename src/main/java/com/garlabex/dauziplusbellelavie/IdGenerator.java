/*
 * Gives out request codes from one process-wide atomic counter, so concurrent callers never
 * receive the same value within a process.
 */
package com.garlabex.dauziplusbellelavie;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents.
 */
final class IdGenerator
{
    /**
     * Seeded from the clock and not from 0: PendingIntents outlive the process, and a code used in
     * an earlier run would bring back that run's PendingIntent with its old extras.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger((int) (System.currentTimeMillis() & Integer.MAX_VALUE));

    private IdGenerator()
    {
    }

    /**
     * Returns a new non-negative id, different from the ones handed out before in this process.
     */
    static int nextId()
    {
        // The mask keeps ids non-negative after overflow: the counter wraps from Integer.MAX_VALUE
        // to Integer.MIN_VALUE, which masks to 0.
        return NEXT_ID.getAndIncrement() & Integer.MAX_VALUE;
    }
}
