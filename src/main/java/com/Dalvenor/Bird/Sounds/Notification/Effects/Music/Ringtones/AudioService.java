/*
 * Runs playback as a started and bound service driven by action intents. PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS arrive through onStartCommand, and play() builds a fresh MediaPlayer for each
 * track. MediaPlayer's prepared, completion and error callbacks move playback on. Every state
 * change goes through setState, which mirrors it into the playlist, keeps the service in the
 * foreground only while playing, and broadcasts STATE_CHANGED. A PLAY for a playlist not yet held
 * waits until the static onPlaylistLoaded or onPlaylistExpanded hands the list over through the
 * running instance.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the assets, remote ones from the audio
 * cache's copy once downloaded or else from their URL. It moves on at a track's end by the
 * playlist's repeat mode and play order, and tells its clients through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * setState stores the value both in this service and in playlist.state.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String EXTRA_PREFIX = PREFIX + "extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1001;

    /** The running service, which a newly loaded or expanded playlist reaches. */
    private static volatile AudioService running;

    /** Where the next prepared track starts, in milliseconds. */
    public int startPosition;
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer. The position, duration and seek calls check
     * it so they never touch an unprepared or released player.
     */
    private boolean trackLoaded;
    /**
     * True only when the current track plays straight from an http(s) URL, not from assets or a
     * cached copy.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /** A PLAY for another playlist waits here until that playlist is loaded. */
    private String pendingPlaylistId;
    /**
     * Paired with pendingPlaylistId. It is -1 when unset, and play() turns -1 into the first
     * track.
     */
    private int pendingTrackIndex = -1;
    /**
     * A main-thread handler. handOver posts here, so an arriving playlist is swapped in on the
     * thread where onStartCommand and play() run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for handOver and cleared in onDestroy.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel is created only from API 26, where a notification needs one.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Comparing the constant to the action lets a null intent or a null action fall through
        // every branch.
        if (getPlayAction().equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Example: while list "a" plays, a PLAY for "b" arrives. "b" and its index are
            // remembered and its load intent is fired, and playback starts only when handOver
            // receives "b".
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load clears the wait, so a later arrival of that list does
                        // not start playback.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrent(trackIndex)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(trackIndex);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE in any other state, Preparing included, is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
            if (playlist != null) {
                // The playlist's own index moves here, before any playback starts.
                int trackIndex = getNextAction().equals(action)
                        ? playlist.next(Playlist.TrackAdvance.MANUAL) : playlist.previous();
                // Without playback only the current track moves.
                if (state == PlaybackState.Stopped) {
                    // Re-sending the same state broadcasts STATE_CHANGED, so clients show the
                    // moved track.
                    setState(state);
                } else {
                    play(trackIndex);
                }
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** Loads and starts a track of the playlist; an index out of range plays the first. */
    private void play(int trackIndex) {
        // With no tracks, the current player, if any, is left as it is.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Only one MediaPlayer exists at a time; the old one is released before the new one is
        // made.
        releasePlayer();
        // Example: a PLAY without TRACK_INDEX passes -1, which becomes 0.
        int index = playlist.isValidIndex(trackIndex) ? trackIndex : 0;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            String localCopy = cachedCopy(currentItem.uri);
            // A bundled track wins over a cached copy, and a cached copy wins over the URL.
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "birds" and URI "a.mp3" open "birds/a.mp3"; a null or empty
                // folder opens the URI as it is.
                AssetFileDescriptor file = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                file.close();
            } else if (localCopy != null) {
                player.setDataSource(localCopy);
            } else {
                streaming = currentItem.isRemote();
                player.setDataSource(currentItem.uri);
            }
            // Clients hear Preparing, the new index and the new title before preparation starts;
            // onPrepared then starts the player.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a rejected source ends with the service stopped and an ERROR
            // broadcast.
            fail();
        }
    }

    /** The audio cache's downloaded copy of a remote track, or null. */
    private static String cachedCopy(String uri) {
        // Only the map registered under "audio_cache.dat" is consulted. The entry must be cached
        // and its file must still exist; otherwise null sends play() to the URL.
        AudioCacheMap cache = AudioCacheService.cacheFor("audio_cache.dat");
        if (cache != null && cache.isCached(uri) && new File(cache.getPath(uri)).exists()) {
            return cache.getPath(uri);
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        trackLoaded = true;
        // startPosition applies to every track prepared while it is above 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides by its repeat mode and play order. A negative index means nothing
        // follows, so playback stops.
        int next = playlist == null ? -1 : playlist.next(Playlist.TrackAdvance.AUTOMATIC);
        if (next < 0) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The track cannot be played: playback stops and the clients get the error text. */
    private void fail() {
        String message = getString(R.string.error_playing_track, currentItem != null ? currentItem.title : "");
        // stop() runs before the ERROR broadcast, so clients see Stopped first.
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        trackLoaded = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Only Playing holds the foreground and the notification. Paused leaves the
            // notification up, and Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    /** Names the playing track; a tap opens the playlist's owner activity. */
    private android.app.Notification buildNotification() {
        // ComponentName needs a fully qualified class name here; without an owner, the app's
        // launch intent opens instead.
        Intent open = playlist != null && playlist.ownerClassName != null
                ? new Intent().setComponent(new ComponentName(this, playlist.ownerClassName))
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each rebuild.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers can filter on it.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Gives the running service the new copy of the list it plays, keeping its current track, or
     * the list that a waiting PLAY asked for, which then plays.
     */
    private static void handOver(final Playlist arrived) {
        // The volatile field is read once, so the check and the posted work use the same instance.
        final AudioService service = running;
        if (service == null || arrived == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A list that was waited for wins: it replaces whatever is playing and plays the
                // remembered index.
                if (arrived.id != null && arrived.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = arrived;
                    service.play(service.pendingTrackIndex);
                } else if (arrived.isSameAs(service.playlist)) {
                    // A newer copy of the held list keeps the current index and state. repeatMode
                    // is not copied, so the arriving copy's own mode applies.
                    arrived.setCurrentIndex(service.playlist.getCurrentIndex());
                    arrived.state = service.state;
                    service.playlist = arrived;
                    // With autoStart set, a stopped service starts the current track as soon as
                    // the new copy arrives.
                    if (service.autoStart && service.state == PlaybackState.Stopped) {
                        service.play(arrived.getCurrentIndex());
                    }
                }
            }
        });
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    PlaybackState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getCurrentPosition() {
        // -1 until a track is prepared.
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    boolean isTrackLoaded() {
        return trackLoaded;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    String getNowPlayingText() {
        // While stopped, the no_track text shows even if a track is known.
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    void seekTo(int position) {
        // Seeks before preparation are dropped, and no broadcast is sent.
        if (trackLoaded) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode lives on the playlist, so it is lost when there is none and replaced when
        // handOver swaps the list.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Senders must use these exact strings, since onStartCommand matches them with equals.
     */
    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
