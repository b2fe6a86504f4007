/*
 * Wraps a service in a Binder so that local clients can reach it through a weak reference.
 */
package com.mivorio.dev936288.app1072780;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference to itself, so a client that outlives
 * the service gets null from get() instead of keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() may return null once the service is collected, so a client checks it on every use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
