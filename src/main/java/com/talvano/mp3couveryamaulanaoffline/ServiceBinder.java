/*
 * Wraps a service in a Binder for in-process binding. The reference is final and set once, and
 * get() returns null once the service has been collected, so clients must check for null.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a connection
 * that outlives the service does not keep it alive; the client reads serviceReference.get().
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
