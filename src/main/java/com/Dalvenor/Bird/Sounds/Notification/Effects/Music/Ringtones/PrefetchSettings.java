/*
 * Answers whether caching and prefetching are allowed; both checks return true whatever the state.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

/** Whether tracks may be downloaded into the audio cache, and queued ones fetched ahead. */
public class PrefetchSettings {
    static boolean isEnabled() {
        return true;
    }

    static boolean canPrefetch() {
        return true;
    }
}
