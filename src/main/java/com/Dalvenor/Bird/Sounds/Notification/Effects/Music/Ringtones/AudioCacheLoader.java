/*
 * Runs each request on the service's worker thread. The FILENAME extra names a file in private
 * storage, which AudioCacheMap.read parses. The result is registered with AudioCacheService under
 * that name, so other code can look the map up.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder and registers its map under the file's name. It
 * answers LOADED, FILE_NOT_FOUND or ERROR, with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        String result = "ERROR";
        // A missing or empty name skips the lookup and answers ERROR.
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The answer is sent in every case, with the request's extras copied so a receiver can
        // match it to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
