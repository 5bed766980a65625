/*
 * Drives a repeating toggle from a Runnable that posts itself again on the main looper. start sets
 * the running flag and posts the first tick; each tick runs the toggle and posts itself again;
 * stop clears the flag and removes the pending tick. The flag and the handler's queue together let
 * start and stop be called in any order.
 */
package com.garlabex.dauziplusbellelavie;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle about every 500 ms on the main thread until stopped. It may be built before the
 * activity's onCreate, so the handler is bound to the main looper explicitly.
 */
final class BlinkHelper {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable() {

        @Override
        public final void run() {
            // Checked on every tick, so a tick that runs after stop has cleared the flag neither
            // toggles nor reposts, and the loop ends.
            if (running) {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkHelper(final Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * Starts blinking. Calling it while already blinking does nothing, so no second loop starts.
     */
    void start() {
        if (running) {
            return;
        }
        running = true;
        // The first toggle comes one interval after start, not at once; for example, a start at
        // t=0 toggles at about 500, 1000 and 1500 ms.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    /**
     * Stops blinking; safe to call at any time. The caller makes the view visible again itself.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
