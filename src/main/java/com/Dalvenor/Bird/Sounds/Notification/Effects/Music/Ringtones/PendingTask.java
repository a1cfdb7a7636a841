/*
 * Declares the callback that reports a keyed item moving to a new CacheState.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

/** Work whose items change state while it runs. */
public interface PendingTask {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
