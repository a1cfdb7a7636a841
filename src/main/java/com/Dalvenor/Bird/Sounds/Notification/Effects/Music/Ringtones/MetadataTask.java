/*
 * Subclasses produce StreamMetadata in doInBackground from their own Source type, and
 * onPostExecute hands it to the callback on the main thread. readTags and release are the shared
 * helpers for subclasses that read through a MediaMetadataRetriever.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads a track's metadata off the main thread and hands it to the callback. */
public abstract class MetadataTask<Source> extends AsyncTask<Source, Void, StreamMetadata> {
    interface Callback {
        void onCompleted(StreamMetadata metadata);
    }

    private final Callback callback;

    MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onCompleted(metadata);
    }

    /** The title and bitrate tags of the retriever's source, or empty() where it has neither. */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && bitrate == null) {
                return StreamMetadata.empty();
            }
            StreamMetadata metadata = new StreamMetadata();
            // A missing title becomes "" and a missing bitrate 0, but only when the other tag is
            // present.
            metadata.streamTitle = title != null ? title : "";
            // The bitrate tag is in bits per second, so "128000" becomes 128; a non-numeric tag
            // throws, and the whole result falls back to empty().
            metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            return metadata;
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        // Any failure while releasing is swallowed so cleanup cannot replace the task's result.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing is left to free
        }
    }
}
