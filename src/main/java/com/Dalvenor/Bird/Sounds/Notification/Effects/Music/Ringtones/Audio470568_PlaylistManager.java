/*
 * An IntentService that loads, expands and saves one process-wide playlist, handling each request
 * in turn on its worker thread and reporting every outcome through local broadcasts. LOAD reads a
 * saved playlist with Playlist.Loader and keeps it in the static loadedPlaylist if it is recent
 * enough. EXPAND builds a fuller playlist from four resource string arrays with Playlist.Expander,
 * replaces loadedPlaylist with it, and may save it. SAVE writes loadedPlaylist back through a
 * Loader. Each step records a PlaylistStatus in a field and in shared preferences, and CANCEL is
 * acted on in onStartCommand so it can stop work that is already running.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An IntentService subclass for expanding and saving/loading playlists. */
public class Audio470568_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.";
    }
    /**
     * The service accepts these actions and sends these broadcasts through LocalBroadcastManager,
     * so receivers must register with the local manager and not with the Context.
     */
    public static final String
            ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
            BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",
            BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Extra keys use their own fixed prefix rather than getActionPrefix(), so they must be matched
     * exactly as written here.
     */
    public static final String
            EXTRA_FILENAME = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS",
            EXTRA_TRACK_TYPES_RES_ID = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The status lives in this preferences file under the key "STATUS", so other components can
     * read it with readStatus without binding to the service.
     */
    private static final String SHARED_PREFS_NAME = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";
    /**
     * The field is static because an IntentService stops itself once its queue is empty; this
     * keeps the playlist from LOAD available to a later EXPAND or SAVE that runs on a new
     * instance.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while the
     * main thread reads or changes them in onStartCommand and onDestroy.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing shown resets this flag, so after a CANCEL it stays true for the rest of this
     * instance. Any LOAD or EXPAND still queued on the instance then reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * These helpers check the persisted status, so they reflect the last setStatus call even when
     * no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio470568_PlaylistManager() {
        super("Audio470568_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect at once,
     * even while onHandleIntent is busy with an earlier request. The intent is still passed to
     * super, and the no-op branch in onHandleIntent then consumes it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the object doing the write, so it is left to finish. An
        // expander that is pending or running is cancelled in every case.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.Loader.State.PENDING
                        || loader.state == Playlist.Loader.State.RUNNING) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.Expander.State.PENDING
                    || expander.state == Playlist.Expander.State.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 disables the freshness check, because loadPlaylist accepts any age when
     * maxAgeMilliSecs <= 0.
     */
    static Intent newLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio470568_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which
            // is one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading, so a playlist that loaded correctly is still
            // dropped and reported as CANCELLED_LOADING. A cancelled expander left from an earlier
            // EXPAND on the same instance also counts.
            if(cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            } else if (playlist != null) {
                final Intent loadBroadcastIntent = new Intent();
                loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                loadBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                localBroadcastManager.sendBroadcast(loadBroadcastIntent);
            } else {
                // EXTRA_STATUS carries the status left by loadPlaylist: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
                final Intent notLoadedBroadcastIntent = new Intent();
                notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                return;
            }
        } else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reading the static field once gives this request a single consistent playlist, even
            // if another thread calls setLoadedPlaylist meanwhile.
            final Playlist rawPlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            if(rawPlaylist != null) {
                final String playlistId = rawPlaylist.id;
                // A missing id defaults to 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException. Callers must supply all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, rawPlaylist.id);
                } else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.Expander(
                                rawPlaylist.id, rawPlaylist.name);
                        if(expander != null) {
                            final String[] audioFiles = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                            // The expanded playlist receives the raw playlist's metadata,
                            // settings, options and extras, so only the track list comes from the
                            // resource arrays.
                            expander.metadata = rawPlaylist.metadata;
                            expander.settings = rawPlaylist.settings;
                            expander.options = rawPlaylist.options;
                            expander.extras = rawPlaylist.extras;
                            expandedPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }
                // The cancel check comes first, so a cancel during expand() wins even if a
                // playlist was built.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast is sent and before loadedPlaylist
                    // is replaced. Receivers that read getLoadedPlaylist() after the broadcast
                    // therefore see the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
        } else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever playlist is current, which may be the raw or the expanded one.
            // If none is loaded, the result is ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if(ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load completes and the saved timestamp is fresh enough. Age
     * is measured from just before the load. For example, with a 86,400,000 ms limit and a
     * timestamp 90,000,000 ms before beginTime, the status becomes STALE and the method returns
     * null. A timestamp after beginTime gives a negative age, which is also STALE unless the limit
     * is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.Loader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                final long beginTime = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure this returns null without changing the status, so it
                // remains LOADING.
                if (loader.isCancelled() || loader.state == Playlist.Loader.State.FAILED) {
                    return playlist;
                }
                final long age = beginTime - loader.timestamp;
                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) { // no saved playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The save reuses the loader field, so onDestroy sees the saving loader and leaves it alone
     * because the status is SAVING.
     */
    private void savePlaylist(Playlist rawPlaylist, String filename) {
        if (rawPlaylist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Loader(rawPlaylist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The status goes to the field, which this instance uses for broadcasts, and to preferences,
     * which the static helpers read. commit() writes synchronously, which is acceptable on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SHARED_PREF_STATUS, newStatus);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent saveBroadcastIntent = new Intent();
        saveBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(saveBroadcastIntent);
    }

    private void saveStatus(String keyName, PlaylistStatus newStatus) {
        final SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(keyName, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The stored text must be an exact
     * PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null && settings.contains(SHARED_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(
                    SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXTRA_STATUS takes the status field as it is when this is called, so callers set the failure
     * status first. The filename and id extras are left out when they are null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(errorBroadcastIntent);
    }
}
