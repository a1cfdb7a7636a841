/*
 * Holds the listener counts, status, bitrate and title read for a stream or file, with a single
 * shared instance standing in for "nothing read".
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

/** What a stream's server or a file's tags tell of it; empty() where nothing could be read. */
public class StreamMetadata {
    /**
     * empty() returns this same instance on every call: all numbers zero and the title "".
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as "" rather than null, so callers can show the title without a null check.
     */
    String streamTitle = "";

    String getStreamTitle() {
        return streamTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }
}
