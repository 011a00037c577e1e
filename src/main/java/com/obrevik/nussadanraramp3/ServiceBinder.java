package com.obrevik.nussadanraramp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive; serviceRef.get() then returns null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Only the weak reference is kept, so callers must check get() for null on every use.
        serviceRef = new WeakReference<T>(service);
    }
}
