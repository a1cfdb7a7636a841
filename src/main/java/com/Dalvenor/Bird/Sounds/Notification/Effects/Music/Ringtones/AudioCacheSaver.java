/*
 * Runs as a foreground IntentService that persists one in-memory cache map. The FILENAME extra
 * picks the map registered with AudioCacheService and also names the private file it is written
 * to.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file, in the app's files folder. It
 * answers SAVED or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show itself as one.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.cacheFor(filename);
        String result = "ERROR";
        // With no map registered under the name, the answer is ERROR and the file is left as it
        // was.
        if (cache != null) {
            try {
                // getFileStreamPath places the file in the app's private files directory, which is
                // where AudioCacheLoader reads from.
                cache.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The answer always goes out, carrying the request's extras so the requester can match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
