/*
 * Holds the service through a weak reference so the binder does not keep it alive; get() returns
 * null once it is collected.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, within this process. */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
