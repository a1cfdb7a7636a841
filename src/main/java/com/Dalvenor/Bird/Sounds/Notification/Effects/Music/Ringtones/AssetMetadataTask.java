/*
 * Runs on a background thread and reads tags from the first bundled file given, using the
 * descriptor's offset and length; any I/O or runtime failure yields empty metadata.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled file's embedded tags. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The descriptor is closed on leaving the block, and the retriever is released whether
        // reading succeeds or not.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            release(retriever);
        }
    }
}
