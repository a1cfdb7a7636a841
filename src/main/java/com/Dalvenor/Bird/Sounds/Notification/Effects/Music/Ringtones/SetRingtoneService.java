/*
 * Turns a bundled or local track into the system ringtone, notification or alarm sound, working
 * entirely inside one IntentService call. The handler builds MediaStore columns from the track and
 * the requested type. On API 29 and up it inserts a MediaStore row and writes the bytes through
 * the row's output stream. On older releases it writes the file into the public folder first and
 * then inserts a row pointing at it. Finally it sets the default sound and always sends exactly
 * one local broadcast, either success or error, so a waiting screen is never left without an
 * answer.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm sound (4): copies it
 * into the shared Ringtones, Notifications or Alarms folder, registered with MediaStore as that kind
 * of sound, and sets it through RingtoneManager. It answers RINGTONE_SET (URI) or ERROR
 * (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and result action is this prefix plus a short suffix, for example PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored outright, so no broadcast is sent for it.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // If no type extra is given, the track becomes the phone ringtone (type 1).
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A missing item ends in the ERROR broadcast with this message, just as a remote
            // stream does. Nothing is written in either case.
            if (item == null || item.isRemote()) {
                throw new IOException("Only a bundled or local track can be set as a sound");
            }
            // Only types 1 and 2 are matched; any other value, including 4, goes to the Alarms
            // folder.
            String directoryName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // The shared file keeps the last path segment of the track's uri, so
            // "sounds/robin.wav" is saved as "robin.wav".
            String name = new File(item.uri).getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three sound flags is true, matching the chosen type. Type 4 sets
            // IS_ALARM; any other unmatched type leaves all three false while still using the
            // Alarms folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= 29) {
                // MediaStore writes the shared file itself. A copy set before is registered again,
                // not twice, and a copy that fails leaves nothing registered.
                String relativePath = directoryName + "/";
                // Rows already holding this file name in this folder are deleted first, so setting
                // the same track again replaces its row instead of adding a second one.
                try (Cursor before = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                        new String[]{name, relativePath}, null)) {
                    while (before != null && before.moveToNext()) {
                        getContentResolver().delete(ContentUris.withAppendedId(table, before.getLong(0)), null, null);
                    }
                }
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                soundUri = getContentResolver().insert(table, values);
                // A null uri from insert skips the copy and is reported as an error below.
                if (soundUri != null) {
                    try {
                        // copy closes the stream it is given, so ownership of the MediaStore
                        // output stream passes to it.
                        copy(item, folder, getContentResolver().openOutputStream(soundUri));
                    } catch (IOException | RuntimeException e) {
                        // Deleting the new row before rethrowing means a failed copy leaves no row
                        // that points at missing or partial data.
                        getContentResolver().delete(soundUri, null, null);
                        throw e;
                    }
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                File target = new File(directory, name);
                // An existing file is overwritten by the copy below, and its old row is deleted
                // first so that only one row remains for that path.
                if (target.exists()) {
                    // A copy set before is registered again, not twice.
                    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
                } else if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Unable to make " + directory);
                }
                // The file is written before the row is inserted because the row's DATA column
                // must point at a file that already exists.
                copy(item, folder, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                soundUri = getContentResolver().insert(table, values);
            }
            if (soundUri == null) {
                throw new IOException("MediaStore did not register " + item.uri);
            }
            // RingtoneManager needs the write-settings grant. Without it this throws a
            // SecurityException, a RuntimeException, which ends in the ERROR broadcast while the
            // copied sound stays registered.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "URI", soundUri.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null", so the extra is
            // never absent.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // The DEFAULT category is added, so a receiver's IntentFilter must list CATEGORY_DEFAULT
        // to match this broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies a bundled track (under the playlist's folder) or a local file into the stream. */
    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // The folder is prefixed only for asset reads. Folder "Audio470568" with uri "robin.wav"
        // opens "Audio470568/robin.wav", while a null or empty folder opens "robin.wav" as it is.
        String assetPath = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
        // Both streams are closed on every exit, including the caller's stream, even when opening
        // the input fails.
        try (OutputStream out = target;
             InputStream in = item.isAsset() ? getAssets().open(assetPath) : new FileInputStream(item.uri)) {
            byte[] buffer = new byte[16384];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }
}
