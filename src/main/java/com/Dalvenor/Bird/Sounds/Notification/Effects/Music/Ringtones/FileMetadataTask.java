/*
 * Opens the first given path or URL in a MediaMetadataRetriever on a background thread and returns
 * its tags through readTags.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the embedded tags of a local file or of a URL's file. */
public class FileMetadataTask extends MetadataTask<String> {
    FileMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https sources use the URL-with-headers form of setDataSource, here with no
            // headers; anything else is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            // Runs on every exit, including the early returns, so the retriever is released each
            // time.
            release(retriever);
        }
    }
}
