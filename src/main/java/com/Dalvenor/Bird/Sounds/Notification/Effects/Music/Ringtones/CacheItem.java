/*
 * Holds one cache entry's mutable state, pin flag, local file name and saved position, and hands
 * out one shared instance through empty().
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

/** One entry of the audio cache: its state, whether its download is kept, and its local file. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Every call to empty() returns this same object, so a change to its fields is seen by every
     * holder of it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    boolean pinned;
    /** The file's name in the cache directory, or "" before a path is allocated. */
    String localFile = "";
    /** The saved play position, in milliseconds. */
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
