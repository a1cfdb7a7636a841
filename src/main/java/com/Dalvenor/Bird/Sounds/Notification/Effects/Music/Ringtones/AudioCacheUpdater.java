/*
 * Records a download that finished for a different cache file in that file. The target map is the
 * one registered under AUDIO_CACHE_FILENAME; failing that, it is read from the file, or a new
 * empty map is made when the file does not exist. The entry is updated and the whole map written
 * back, all on the service's worker thread.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the current one: its
 * registered map, or else the file itself, gets the entry pinned and DOWNLOADED, and the file is
 * written. It answers SAVED or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show itself as one.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        String path = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.cacheFor(filename);
            // A registered map is preferred, so its unsaved changes are kept and the in-memory
            // copy stays in step with the file.
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
            }
            // Each setter fires the map's listener. setPath may create the entry and evict another
            // one first, and pinning keeps later evictions from removing this download.
            cache.setPath(key, path);
            cache.setPinned(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
