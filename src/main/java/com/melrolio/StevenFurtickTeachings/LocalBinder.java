package com.melrolio.StevenFurtickTeachings;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service in this app returns: clients in the same process get the service
 * itself through serviceRef. The reference is weak so a binder kept by a client does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}
