/*
 * Lets a bound service hand same-process clients a handle to itself; clients read
 * serviceReference.get() and must check the result for null.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process by a bound service. It holds the service weakly, so
 * a binder kept by a client does not keep a destroyed service alive; get() can then yield null.
 *
 * @param <S> the service class
 */
public class LocalBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(final S service) {
        this.serviceReference = new WeakReference<S>(service);
    }
}
