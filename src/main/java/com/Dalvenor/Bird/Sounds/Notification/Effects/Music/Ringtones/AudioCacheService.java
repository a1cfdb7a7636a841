/*
 * Keeps a map of downloaded audio items for one named cache file at a time, runs downloader,
 * loader, saver and updater services, and turns their local broadcasts into item states and
 * broadcasts of its own. The current map lives in cache and belongs to currentFilename, while a
 * static registry maps file names to maps so code that only receives a file name can reach a map.
 * download() marks an item QUEUED, gives it a local path, starts FileDownloader and raises
 * activeDownloads. The receivers record each result and lower the counter, and at zero they start
 * a save if the map changed since the last confirmed save, then leave the foreground. Loads and
 * saves are tracked by loadingFilename and savingFilename; result broadcasts for any other name
 * are ignored.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingTask {

    /**
     * Registry of maps by cache file name, shared by every instance and kept after onDestroy. It
     * stays null until the first registerCache with a non-empty name, and cacheFor returns null
     * until then. ConcurrentHashMap keeps reads and writes from several threads from corrupting
     * it.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file that cache belongs to, or "" when there is none. download() stamps it
     * on each downloader intent, and FileDownloaderReceiver compares the stamp with this field to
     * tell results for the current map from results for a map that has since been replaced.
     */
    String currentFilename = "";
    /**
     * A cache file to load once a running save ends. The saver receiver loads it on SAVED,
     * CANCELLED or ERROR, and loadCache clears it when that name gets loaded directly, so it is
     * not loaded twice.
     */
    private String pendingFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose downloads are in flight. Every removal sets the field back to null once the set
     * is empty, and isPending treats null as nothing pending, so null and empty mean the same
     * thing.
     */
    private Set<String> pendingKeys;
    /**
     * Reports deletions made by the map itself: a DELETED broadcast on success, otherwise an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created by the field initializer, before onCreate runs. It has no status listener until
     * onCreate attaches internalListener.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheCapacity(), this.deleteListener);
    /**
     * lastChangeTime and lastSaveTime are wall-clock stamps compared by hasChangesSinceSave. A
     * change is stamped by internalListener and by the load receiver; a save is stamped only when
     * the saver reports SAVED. With a change at 1000, a save started at 1200 and SAVED at 1500,
     * the map counts as unchanged, and so would a change stamped at 1300.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name being saved or loaded right now, "" when idle. A second request for the same name is
     * skipped, and result broadcasts whose FILENAME differs from these fields are ignored.
     */
    private String savingFilename;
    private String loadingFilename;
    private int activeDownloads;
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private PendingTask.StatusListener externalListener;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the start notification and later progress updates change one
     * notification. Content text and progress stay on the builder until the next caller overwrites
     * them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate. Every broadcast this class sends and all four receivers use it, so the
     * messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /** Internal listener for status changes on the current cache. */
    private PendingTask.StatusListener internalListener = new PendingTask.StatusListener() {
        // Stamping lastChangeTime here makes the next saveIfChanged, or a SAVE_CACHE with
        // ONLY_IF_CHANGED, write the map. The state goes out by its enum name, so receivers
        // compare strings, not enum values.
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent statusChange = new Intent();
            statusChange.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            statusChange.addCategory(Intent.CATEGORY_DEFAULT);
            statusChange.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", state.name());
            statusChange.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(statusChange);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(key, state);
            }
        }
    };

    /** Capacity passed to newly created AudioCacheMap instances. */
    static int cacheCapacity() {
        return 1024;
    }

    /**
     * Every call uses the same notification id, so several downloads share one foreground
     * notification instead of stacking, while the counter records how many downloads it covers.
     */
    private void startForegroundNotification(Notification notification) {
        // Raised once for every downloader that download() starts. Terminal broadcasts lower it,
        // clamp it at zero and stop foreground when it reaches zero.
        this.activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /** Register file with its cache; a null cache removes the registration. */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored, so it can never become a registry key.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound sets. A name that was never marked, or an empty name, gives
     * false.
     */
    static boolean hasNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            // This is the same preferences file markNotFound writes.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A save of the same name already running is not started again. Starting a different name
        // while a save runs replaces savingFilename, so the earlier save's result broadcast no
        // longer matches and is ignored.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Only the name travels in the intent. Registering first makes this map reachable by
            // that name through cacheFor.
            registerCache(filename, cache);
            intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            this.savingFilename = filename;
            // From API 26 ContextCompat starts it as a foreground service; on older versions it
            // falls back to startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /** Get the cache for the specified file. */
    public static AudioCacheMap cacheFor(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * apply() writes to disk in the background, but the in-memory value changes at once, so a
     * hasNotFound call right after sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Strict comparison with both fields starting at 0, so a new service reports no changes until
     * a status change or a load stamps lastChangeTime.
     */
    private boolean hasChangesSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename. When that name is empty, startSaver rejects it
     * and nothing happens.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADED, so a listener can handle both
     * results the same way.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder downloadNotification() {
        if (this.notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel created in onCreate. Ongoing
            // stops the user from swiping the notification away, and setOnlyAlertOnce keeps
            // progress updates from alerting again.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Set semantics make a repeat add harmless. download() adds the key and the DOWNLOADING
     * broadcast adds it again.
     */
    private void trackPending(String key) {
        if (this.pendingKeys == null) {
            this.pendingKeys = new ArraySet<>();
        }
        this.pendingKeys.add(key);
    }

    /** Save current cache to a file. */
    final void saveCache(String filename) {
        startSaver(filename, this.cache);
    }

    /**
     * This method and the two setters below forward to the current map. After onDestroy cache is
     * null and the calls are dropped; after unloadCache they go to AudioCacheMap.EMPTY.
     */
    public final void setProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    public final void setProgressState(String key, int progress, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setProgressState(key, progress, state);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setState(key, state);
        }
    }

    /**
     * Sent for finished downloads, by the downloader receiver for the current map and by the
     * updater receiver for other maps.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered for path the current one. Example: with A current and no map
     * registered for B, activate(B, false) registers a fresh map for B and starts its load, and
     * when LOADED for B arrives the receiver calls activate(B, true), which finds B's registered
     * map.
     */
    final void activate(String path, boolean restoreQueued) {
        AudioCacheMap audioCacheMap = cacheFor(path);
        if (audioCacheMap == null) {
            // Nothing is registered yet, so a blank map stands in and gets the listeners;
            // loadCache asks the loader to read the file by name.
            this.cache = new AudioCacheMap(cacheCapacity(), this.deleteListener);
            this.cache.statusListener = this.internalListener;
            registerCache(path, this.cache);
            loadCache(path);
        } else {
            audioCacheMap.deleteListener = this.deleteListener;
            audioCacheMap.statusListener = this.internalListener;
            // Folds the map in use before the switch into the found one, so items added while the
            // file loaded are kept.
            if (restoreQueued && this.cache != null && audioCacheMap != this.cache) {
                audioCacheMap.mergeFrom(this.cache);
            }
            this.cache = audioCacheMap;
        }
        // Set last, so the loader's LOADED broadcast for this path passes the currentFilename
        // check in AudioCacheLoaderReceiver.
        this.currentFilename = path;
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started. It returns false for a null or empty URI, a null map, or prefetch
     * being off while no usable cached copy exists.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked first, so asking again during a download neither starts a second downloader nor
        // raises activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite skips this check. An entry whose file is gone from disk falls through and
            // is downloaded again.
            if (!overwrite && this.cache.isCached(fromUri)) {
                String cachedPath = this.cache.getPath(fromUri);
                if (new File(cachedPath).exists()) {
                    this.cache.setState(fromUri, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(fromUri, cachedPath);
                    return true;
                }
            }
            // The setting stops only new downloads; a cached copy found above is still reported.
            if (PrefetchSettings.isEnabled()) {
                this.cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is ignored; a directory that already exists is fine.
                new File(this.cache.getDirectory()).mkdirs();
                String localPath = this.cache.allocatePath(fromUri);
                this.cache.setPath(fromUri, localPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                // The path is read back through getPath after setPath, so the downloader writes to
                // whatever the map stored.
                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", this.cache.getPath(fromUri));
                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell whether a result belongs to the map that is
                // current when it arrives. If the current file has changed by then, the result is
                // passed to AudioCacheUpdater instead.
                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-copy check above is skipped.
                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Raises activeDownloads and shows the download notification before the downloader
                // starts, so its first broadcast finds the counter already counting this download.
                startForegroundNotification(downloadNotification().setContentText("").build());
                startService(intent);
                trackPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /** Get the path to the cache directory. */
    public final String cacheDirectory() {
        // Returns "" when there is no map, as after onDestroy.
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    final void loadCache(String filename) {
        // A load of the same name already running is not started again; the loader gets only the
        // name.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // The requested file is now loading, so the saver receiver must not start it a second
            // time.
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * The named cache stops being the current one and its listeners are detached. It stays
     * registered, so a save already started can still find it through cacheFor.
     */
    final void unloadCache(String filename) {
        // Only the current file can be unloaded. EMPTY is used instead of null so the forwarding
        // methods keep a target and onCreate can recognise it and replace it with a fresh map.
        if (filename != null && filename.equals(this.currentFilename)) {
            if (this.cache != null) {
                this.cache.statusListener = null;
                this.cache.deleteListener = null;
            }
            this.cache = AudioCacheMap.EMPTY;
            this.currentFilename = "";
        }
    }

    /** True when the file's map is registered, or the file is known to be missing. */
    static boolean isCacheFileLoaded(Context context, String filename) {
        return cacheFor(filename) != null || hasNotFound(context, filename);
    }

    /** The absolute path of a cache item's local file. */
    final String getLocalPath(String localFile) {
        return new File(cacheDirectory(), localFile).getAbsolutePath();
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /** Pin or unpin an item in the current cache. */
    public final void setPinned(String key, boolean pinned) {
        if (this.cache != null) {
            this.cache.setPinned(key, pinned);
        }
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, which tells it apart from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String fromUri) {
        // A null set means nothing is pending; a null URI is never pending.
        return this.pendingKeys != null && fromUri != null && this.pendingKeys.contains(fromUri);
    }

    /** Download a file without overwriting and without autoplay. */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Delete the locally cached copy of the specified key.
     *
     * @param key of data to delete
     * @return true if the key was cached in the current cache
     */
    public final boolean delete(final String key) {
        // Returns false without touching anything when there is no map, the key is empty, prefetch
        // is off or the key is not cached.
        if (this.cache == null || key == null || key.length() <= 0 || !PrefetchSettings.isEnabled() || !this.cache.isCached(key)) {
            return false;
        }
        String pathname = this.cache.getPath(key);
        // With an empty recorded path nothing changes, yet the method still returns true.
        if (pathname != null && pathname.length() > 0) {
            if (new File(pathname).exists()) {
                // The map is updated only in the callback, once the result is known, and the
                // method returns true before then. So the return value says the key was cached,
                // not that the file is gone. On success the item is unpinned and set back to
                // READY.
                new DeleteTask(new DeleteTask.Callback() {
                    public final void onResult(boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.cache.setPinned(key, false);
                            AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(key, pathname);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, pathname));
                    }
                }).execute(pathname);
            } else {
                // The file is already gone, so the entry is reset straight away and no DELETED
                // broadcast is sent.
                this.cache.setPinned(key, false);
                this.cache.setState(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        // Callers get an empty item rather than null when there is no map.
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        if (this.cache != null) {
            return this.cache.hasEntry(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    public final String getName(String key) {
        if (this.cache != null) {
            return this.cache.getName(key);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads; the saver receiver also uses it for cancelled saves. The FILENAME
     * extra says which file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before anything is broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Progress updates make no sound. The channel id matches the builder in
            // downloadNotification; channels exist from API 26 on.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Nothing is shown on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a map left as EMPTY by unloadCache. A real map from the field initializer is
        // kept.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(cacheCapacity(), this.deleteListener);
        }
        // Attached here because the initializer's map starts without a status listener.
        this.cache.statusListener = this.internalListener;
        // Each receiver is registered only if its field is null, and onDestroy sets the fields
        // back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // The saver and loader trackers start idle when their receivers are registered.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }
        // The updater receiver handles downloads whose map was no longer current when they
        // finished.
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance does not receive that
        // save's SAVED broadcast.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The map stays in the static registry, which startSaver updates, so it can still be found
        // by name after the listeners are detached and cache is set to null.
        saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        // From here on the forwarding methods return defaults or do nothing.
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START only brings the service up, SET_ITEM and unknown actions
        // do nothing.
        String action = intent.getAction();
        if (action.equals("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            // The system does not restart the service with these intents after killing it. Every
            // branch returns START_NOT_STICKY.
            return START_NOT_STICKY;
        }
        if (action.equals("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, startSaver
            // rejects the request.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only after a
            // change stamped since the last SAVED.
            if (!intent.getBooleanExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || hasChangesSinceSave()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadCache(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
                // Missing flags default to false and a missing PendingIntent is null; download()
                // handles each.
                download(intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"), intent.getBooleanExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false), intent.getBooleanExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false), intent.getParcelableExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
                return START_NOT_STICKY;
            } else if (!action.equals("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
                return START_NOT_STICKY;
            } else {
                delete(intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
                return START_NOT_STICKY;
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles loader results. A normal LOADED activates the file only if it is still current. A
     * LOADED with MERGE_AND_DELETE folds the current map into the named file's map and retires
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (!intent.getBooleanExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                        // A LOADED for a file that is no longer current is ignored, and
                        // loadingFilename keeps its value.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheService.this.activate(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingFilename)) {
                                AudioCacheService.this.pendingFilename = "";
                            }
                            // Stamped so the next saveIfChanged writes the merged result.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                            return;
                        }
                        return;
                    }
                    // Example: A is current and B arrives with MERGE_AND_DELETE. B's registered
                    // map takes the listeners, absorbs the current map, becomes current and is
                    // registered under A. B's stored file is deleted, B is marked not found and
                    // B's registry entry is removed. If B is not registered, or B is current,
                    // nothing changes and nothing is broadcast.
                    boolean deleted = false;
                    if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap audioCache = AudioCacheService.cacheFor(filename);
                        if (audioCache != null) {
                            audioCache.deleteListener = AudioCacheService.this.deleteListener;
                            audioCache.statusListener = AudioCacheService.this.internalListener;
                            if (audioCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                audioCache.mergeFrom(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = audioCache;
                            AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File mergedFile = AudioCacheService.this.getFileStreamPath(filename);
                            final String path = mergedFile.getAbsolutePath();
                            if (mergedFile.exists()) {
                                // The callback ignores the result; a failed delete is not
                                // reported.
                                new DeleteTask(new DeleteTask.Callback() {
                                    @Override
                                    public final void onResult(boolean deleted) {
                                    }
                                }).execute(path);
                            }
                            // Marked before the registry entry is removed, so isCacheFileLoaded
                            // for B keeps returning true.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
                                AudioCacheService.caches.remove(filename);
                            }
                            deleted = true;
                        }
                    }
                    if (deleted) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Only the load in progress can be cancelled; stale names are ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A missing merge source is only marked not found: no error broadcast, and
                // loadingFilename is left alone.
                if (intent.getBooleanExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Errors from merge loads are not reported.
                if (!intent.getBooleanExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver results, acting only on the name in savingFilename. SAVED stamps lastSaveTime
     * and is sent again as AudioCache SAVED. After SAVED, CANCELLED or ERROR the tracker goes idle
     * and any waiting pendingFilename is loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedBroadcast);
                    AudioCacheService.this.savingFilename = "";
                    // The waiting load starts only after the save has ended, and is cleared so it
                    // starts once.
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished after their map stopped being
     * current. SAVED fires the autoplay intent when asked, then releases the key if it is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    if (intent.getBooleanExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is caught and autoplay is skipped.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If FileDownloaderReceiver already released this key and lowered the counter,
                    // isPending is false here, so the counter is not lowered twice and only
                    // DOWNLOADED is sent.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.pendingKeys.remove(key);
                        if (AudioCacheService.this.pendingKeys.isEmpty()) {
                            AudioCacheService.this.pendingKeys = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, filePath);
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, filePath);
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                // Cancelled and failed updates only release a pending key and lower the counter;
                // no broadcast is sent.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.pendingKeys.remove(key);
                    if (AudioCacheService.this.pendingKeys.isEmpty()) {
                        AudioCacheService.this.pendingKeys = null;
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.pendingKeys.remove(key);
                    if (AudioCacheService.this.pendingKeys.isEmpty()) {
                        AudioCacheService.this.pendingKeys = null;
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. current means the broadcast carries currentFilename. A
     * broadcast tagged with another file still acts on the current map, but only when that map
     * already has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            boolean current = intentFilename != null && intentFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // The key is added to the pending set again; the set ignores the duplicate.
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.trackPending(fromUri);
                    Intent downloading = new Intent();
                    downloading.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloading);
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || AudioCacheService.this.cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // Finished downloads are pinned; delete() unpins them.
                        AudioCacheService.this.cache.setPinned(fromUri, true);
                        AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the key is removed, so the counter below is lowered
                        // once for this download.
                        boolean pending = current || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(fromUri);
                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            AudioCacheService.this.activeDownloads -= 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A result for a map that is not current is also written to its own file by
                    // AudioCacheUpdater. This needs a non-empty file name, URI and path.
                    if (!current) {
                        String toPath = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including the autoplay flag and intent, are
                                // carried over before KEY and PATH are added.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cache.hasEntry(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    String file = "";
                    if (toPath != null) {
                        // Shows only the file name. Example: "/data/cache/song.mp3" becomes
                        // "song.mp3". A path with no separator is shown whole.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        file = slash >= 0 ? toPath.substring(slash + 1) : toPath;
                    }
                    // Missing byte counts default to 0. The long values are cast to int for
                    // setProgress.
                    Notification downloadNotification = AudioCacheService.this.downloadNotification().setContentText(file).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // The same id as startForeground, so progress replaces the foreground
                    // notification.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cache.hasEntry(fromUri))) {
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // A current-file result releases the key and lowers the counter even when the
                    // key is not pending.
                    if (current || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(fromUri);
                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cache.hasEntry(fromUri))) {
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    // A non-empty message goes out with the URI as FILE; otherwise the generic
                    // ERROR with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
                        error.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
                        AudioCacheService.this.broadcastManager.sendBroadcast(error);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (current || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(fromUri);
                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
