/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and sets a chosen
 * track as ringtone, notification or alarm sound through SetRingtoneService. The playlist is
 * either built from resource arrays in onCreate or loaded and expanded by
 * Audio470568_PlaylistManager, whose answers arrive as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver keeps the controls in step with playback.
 * onStart binds the audio and cache services and registers the receivers, and onStop undoes both,
 * so audioService, cacheService and currentPlaylist are null-checked throughout. Setting a sound
 * passes through write-settings and storage-permission prompts, and pendingRequestCode and
 * pendingTrackIndex carry the request between those callbacks.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click, item-click and context-menu listener. refreshList passes this activity
 * three times to PlaylistAdapter, and onClick dispatches on the view id of the playback buttons.
 */
public class Audio470568 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Shared by all instances of the activity. isParentReachable asks it whether the parent screen
     * can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string decides whether refreshPlaybackUi and the stop handling may
     * overwrite the title. It is also saved and restored across recreation.
     */
    private String statusText;

    // BroadcastManager and receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while it is registered with broadcastManager. onStart
     * creates and registers a receiver only when its field is null, and onStop unregisters it and
     * sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Looked up in onCreate. playTrackAt, refreshPlaybackUi, the click handlers and the receivers
     * call getAdapter on it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Initialized to an unlikely default color
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour of the shuffle and repeat indicators in their off state. applyThemeColors takes the
     * toolbar theme's secondary colour, with accentColor as the fallback.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * The playlist on screen. onServiceConnected may swap it for the service's own instance when
     * both describe the same list, and PlaylistManagerReceiver replaces it with the playlist the
     * manager delivered.
     */
    private Playlist currentPlaylist;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after an unbind
     * it can still point at the service. Most uses go through isPlayingCurrentPlaylist or a null
     * check first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives, and bindPending turns true when
     * bindService is called. Either flag stops onStart from binding again, and onStop unbinds when
     * either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // Set in onCreateDialog() case 2
    private View trackInfoView;

    /**
     * Bound in onStart. On connection the service is pointed at the shared cache file and
     * cacheSyncTask starts, which reads this field from a background thread.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, before the connection arrives, so it means a
     * bind is in place rather than that cacheService is ready.
     */
    private boolean cacheBound = false;
    /**
     * A new task starts on each cache connection; onStop cancels it and drops the reference.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    // Set if we're autoplaying
    private int autoPlayTrackIndex = -1;

    /**
     * These views are found lazily and cached. onStop nulls seekBar and trackTitleView, and
     * playTrackAt nulls trackTitleView, so the next access looks them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toolbar swatch background colour kept from onToolbarSwatchReady and painted on the controls
     * bar.
     */
    private int swatchColor;
    /**
     * Created on first use by showToast and reused afterwards, so a new message replaces the text
     * of the same toast.
     */
    private Toast toast = null;

    /**
     * Refresh menu item whose expanded action view shows progress. It is null before the menu is
     * built and when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before the menu existed. onCreateOptionsMenu starts the
     * progress when it sees the flag, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * onCreateOptionsMenu keeps the refresh item only when this is set, and it is set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    // Indicates if the playlist can be expanded by the playlist manager service
    private boolean playlistExpandable;

    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures it, and
     * onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog, id 2, is meant to be on screen; its OK button and its
     * cancel listener both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by dialog 2. fillTrackInfo sets them, and it always sets artist, album and year
     * to empty strings, so onPrepareDialog hides those three rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog, id 3. It is saved as a
     * parcelable, so a recreated activity treats the fetch as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and when
     * the activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last live stream whose metadata came back as StreamMetadata.empty();
     * onPrepareDialog does not fetch that URI again. Being volatile, a write on one thread is
     * visible to reads on others.
     */
    volatile String lastBadHtml;

    // Index of this activity in the list of parent class names
    int activityIndex = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    // Request code and track index saved during permission and write settings requests
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 while no set-as-sound request waits on a prompt. onRequestPermissionsResult
     * reads pendingTrackIndex and onActivityResult retries with both values, so every cancel and
     * completion path resets them to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private AudioSourceMode sourceMode = AudioSourceMode.STREAM;

    /**
     * These flags gate the context menu entries and the share action, and onContextItemSelected
     * checks the same flags again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Visibility that the next blink applies to the current-time label. Each run of the blinker
     * shows or hides the label and then flips this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Makes the current-time label blink while playback is paused. startBlinking posts it through
     * the DelayedRunnable's own handler and delay, and resetBlink stops it and leaves the label
     * visible.
     */
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. showTrackInfo and the metadata fallbacks use it to get back there from their
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and time label to the service's position once a second. It reposts itself
     * only while the service reports playing, so a pause or stop ends the loop until
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no position is known; the bar then receives -1 and the label shows
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;

    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask pendingTask;
    /**
     * True only on a fresh launch that did not come from the notification. refreshList and
     * onServiceConnected clear it once they have acted on it, so the first track is auto-started
     * at most once.
     */
    private boolean autoPlayFirst;

    /**
     * Marks that the instance is being carried across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Report that we are being retained by the OS
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // Build the "listening to" description of a track
    private String describeTrack(AudioItem audioItem) {
        // Worked example: title "Song", contributors "A", no producers, authors "C" and a web-link
        // URI give "Song (A, C)" followed by a space and the URI. Without a title the bare URI is
        // used, and without either the description stays empty before formatting.
        String trackDescription = "";

        if (audioItem != null) {
            String fileName = audioItem.uri;
            String title = audioItem.title;
            String contributors = audioItem.contributors;
            String producers = audioItem.producers;
            String authors = audioItem.authors;
            if (title != null && title.length() > 0) {
                trackDescription = title;

                boolean hasContributors = contributors != null && contributors.length() > 0;
                boolean hasProducers = producers != null && producers.length() > 0;
                boolean hasAuthors = authors != null && authors.length() > 0;

                // Only the credits that are present are joined with ", ", so no stray comma or
                // empty parentheses appear.
                if (hasContributors || hasProducers || hasAuthors) {
                    trackDescription += " (";
                    if (hasContributors) {
                        trackDescription += contributors;
                        if (hasProducers) {
                            trackDescription += ", " + producers;
                        }
                        if (hasAuthors) {
                            trackDescription += ", " + authors;
                        }
                    } else if (hasProducers) {
                        trackDescription += producers;
                        if (hasAuthors) {
                            trackDescription += ", " + authors;
                        }
                    } else if (hasAuthors) {
                        trackDescription += authors;
                    }
                    trackDescription += ")";
                }

                // Append the link of the track if it has one
                if (audioItem.isWebLink()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            } else if (fileName != null && fileName.length() > 0) {
                trackDescription = audioItem.uri;
            }
        }

        // The result is always wrapped in the listening_to format, even when the description is
        // empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Receives the AudioService binder. On connect it adopts or hands over the playlist, redraws
     * the controls and runs any pending autoplay, so actions requested before the bind finished
     * take effect here.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of a reference held by the binder, so audioService can still
            // be null; each use below checks it.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Set the UI to reflect playback state
            refreshPlaybackUi();

            // A service paused on this list starts the time label blinking, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service playlist means the service has nothing loaded, so
                // this activity's list is handed over; a different non-empty list is left with the
                // service.
                if (serviceList != null && serviceList.size() != 0) {
                    if (currentPlaylist.isSameAs(serviceList)) {
                        // Use the service's playlist to access its current status
                        currentPlaylist = serviceList;

                        // Start position 0 and no autostart, so connecting never starts playback
                        // on its own.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Hand our playlist to the service
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A track index from the launch intent wins over autoPlayFirst, and both are
                // cleared after one attempt. Here the track plays whatever the service's state,
                // while refreshList plays only when the service is stopped or paused on another
                // list.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);

                    // Clear these, so we don't replay
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);

                    autoPlayFirst = false;
                }
            }

            // Update shuffle and repeat icons now that the service is available
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service binder, points the service at the shared cache file, queues this
     * activity's own cache file for merging and starts the playlist cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            // Switch the service to the shared cache file, saving the previously active one
            String activeFilename = "audio_cache.dat";
            if (activeFilename.length() > 0) {
                // With no cache loaded the shared file is activated. A cache under another
                // non-empty name is saved and unloaded before the shared file is activated, and a
                // cache with no name activates the shared file with the flag set to true. A cache
                // already on the shared file is left as is.
                if (cacheService.cache != null) {
                    if (!activeFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.activate(activeFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.unloadCache(cacheService.currentFilename);
                            cacheService.activate(activeFilename, false);
                        }
                    }
                } else {
                    cacheService.activate(activeFilename, false);
                }
            }

            // Merge this activity's own cache file into the active cache
            String mergeFilename = "Audio470568_cache.dat";
            // The file is merged only when it is neither loaded already nor the active cache, and
            // AudioCacheLoader is told to merge it and then delete it.
            if (mergeFilename.length() > 0 && !AudioCacheService.isCacheFileLoaded(cacheService, mergeFilename)
                    && !mergeFilename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        mergeFilename);
                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
                        true);
                cacheService.startService(intent);
            }

            // Each connection starts a new sync task, which reads currentPlaylist, audioService
            // and cacheService through its activity field.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio470568.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingTask is dropped together with the connection.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Builds "audio_event": "Audio" lower-cased is "audio", and "_event" is appended.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A swatch colour of -1 means none was supplied, so the toolbar theme's primary colour becomes
     * the accent; if that theme attribute is absent, accentColor keeps its previous value.
     * iconColor is then the toolbar theme's secondary colour with the accent as fallback. Play,
     * pause, skip buttons, title and time labels take the accent, and shuffle and repeat take
     * iconColor.
     */
    private void applyThemeColors(int swatchBackColor) {
        if (swatchBackColor == -1) {
            // Take the accent color from the toolbar theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchBackColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                accentColor = swatchBackColor;
            }
        } else {
            accentColor = swatchBackColor;
        }

        // iconColor starts out equal to the accent, so it has a value even when no toolbar theme
        // resolves.
        iconColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), accentColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // updateShuffleIcon and updateRepeatIcon overwrite these tints according to the current
        // modes.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Asks the user to grant write-settings access before a sound can be set. OK opens the system
     * screen for this package with request code 50, and onActivityResult retries the stored
     * request when it returns; Cancel or dismissal clears the stored request.
     */
    private void requestWriteSettings(int reqCode, int trackIndex) {
        pendingRequestCode = reqCode;
        pendingTrackIndex = trackIndex;

        // Explain why we need write settings permission for this feature
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the write-settings screen open on this app's own
                        // entry.
                        Intent writePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writePermissionIntent.setData(Uri.parse("package:com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones"));
                        startActivityForResult(writePermissionIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets the track as a sound once external storage write permission is held. Request codes 1, 2
     * and 3 stand for ringtone, notification and alarm, and map to the RingtoneManager types. The
     * pending code and index must be stored first, because onRequestPermissionsResult reads
     * pendingTrackIndex rather than receiving it.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED sends the user through the permission
        // request. Those paths return early and leave the pending values set for the result
        // callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and OK
            // sends the stored request code into the permission request; otherwise the request is
            // made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio470568.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the sound type, so onRequestPermissionsResult can tell
            // ringtone, notification and alarm apart.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission is already held, so the sound is set at once and the stored request is
        // cleared.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file with a maximum age. Callers pass
     * 86400000 ms, which is 24 hours, or 0 from onCreate while track info is shown or being
     * fetched. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.action.LOAD",
                null, this, Audio470568_PlaylistManager.class);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio470568_playlist.json");
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    // Fill the track info fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // Metadata is compared with StreamMetadata.empty() by identity, so only that shared
        // instance counts as no metadata. Example: item title "Radio" and stream title "Song" give
        // "Radio", two line separators, then "Song"; an empty stream title leaves just "Radio".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // The stream block lists online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so their rows stay hidden in
        // onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata callbacks and fallbacks. It clears the fetch state at once, then
     * posts the dialog switch to the main handler: the progress dialog, id 3, is removed, the
     * fields filled, the scroll offset reset and the info dialog, id 2, shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with iconColor, while SHUFFLE keeps the
     * current drawable and tints it with accentColor. Any other value takes the default branch,
     * which sets the plain icon in iconColor and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, reshuffling on SHUFFLE,
     * then updates the icon, stores the mode under PLAYLIST_MODE and shows the message if one is
     * given. The options menu passes null and so shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order if it fits the service's playlist
                boolean copied = false;
                Playlist playlist = currentPlaylist;
                // The service gets a copy of our shuffle order when its item count matches or it
                // has no items, so both lists shuffle the same way. Example: our order has 10
                // entries and the service list 10 items, so it is copied; with 12 items the
                // service shuffles on its own.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The stored mode is what resolveShuffleMode returns from now on, so the icons and menu
        // checks follow it.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in iconColor. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both ending up tinted with accentColor. Any other value resets
     * the plain icon in iconColor and returns.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, then to the icon, then to the REPEAT_MODE
     * preference, which resolveRepeatMode reads back first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; back or a touch
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this one; every
     * other case shows play. Both buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file present at the path the
     * cache service maps that name to.
     */
    private boolean hasLocalFile(String file) {
        return cacheService != null && file != null && file.length() > 0
                && new File(cacheService.getLocalPath(file)).exists();
    }

    /**
     * A null URI never differs; while lastBadHtml is null, every non-null URI does.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Hand the playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        // If currentPlaylist is the service's own object, only the playback state is copied before
        // the hand-over. A different object is compared field by field, and when anything differs
        // the new playlist must still pass isSameAs or the method returns without handing it over;
        // it then works out which track the service is on.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = currentPlaylist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // A null current playlist fails instanceof and counts as different.
                    if (current instanceof Playlist) {
                        if (!ObjectEquals.areEqual(servicePlaylist.playType, current.playType)
                                || !ObjectEquals.areEqual(servicePlaylist.id, current.id)
                                || !ObjectEquals.areEqual(servicePlaylist.name, current.name)
                                || !ObjectEquals.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectEquals.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectEquals.areEqual(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectEquals.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectEquals.areEqual(servicePlaylist.createdTime, current.createdTime)
                                || !ObjectEquals.areEqual(servicePlaylist.items, current.items)
                                || !ObjectEquals.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is trusted when its list still holds the current
                    // item there; otherwise the new list is searched, first by equality and then
                    // by URI ignoring case. Example: the service index is -1 but its current item
                    // sits at position 5 of the new list, so the new list's index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // Fall back to matching by URI
                                String uri = currentItem.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1, or out of range, leaves the new list's current index as
                    // it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the list before it is handed over.
                playlist.state = audioService.getState();
            }
            // Also reached when the service has no playlist yet; the new list is then handed over
            // without any matching.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sends the track to SetRingtoneService with its RingtoneManager type. The checks run in
     * order: storage mounted, playlist present, valid index, not a live stream, then telephony for
     * ringtones. Each failure shows its own toast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused with a toast that names the sound type through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds go ahead.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work and receives the item, the playlist folder
                    // and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the index, then, if the adapter has an item there and the service
     * reference exists, hands over the playlist and sends a play intent carrying the index. When
     * the service is not bound yet, the same intent is used to bind, and the controls are redrawn
     * once onServiceConnected fires.
     */
    private void playTrackAt(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the service's
            // now-playing text as the new title.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Any type other than ringtone, notification and alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is stored even when no title view exists, so it still feeds the no_track checks
     * and the saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
     * template playlist must be set through setLoadedPlaylist before the service starts. The
     * result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio470568_PlaylistManager.class);
        // The template carries only the id, modes and owner; the track files, titles, descriptions
        // and types travel as resource array ids for the manager to read.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio470568/playlist_0";
        builder.playType = Playlist.PlaylistAutomatic.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio470568_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio470568_track_files);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio470568_track_titles);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio470568_track_descriptions);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio470568_track_types);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio470568_playlist.json");
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The progress started next stays visible until PLAYLIST_EXPANDED arrives or an ERROR
        // carries the ERROR_EXPANDING status.
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. With a service reference it runs any pending autoplay, which
     * starts only when the service is stopped or paused on a different playlist, so a playing
     * service or one paused on this list is left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                // By operator precedence this reads stopped, or paused with a different list.
                // Example: paused on this same list stays paused, while paused on another list
                // starts the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is cleared even when nothing played, so it is tried only once.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The shuffle and repeat modes live in a preferences file whose name is not tied to
     * Audio470568.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference, OFF when absent, is returned whenever the preferences object exists;
     * the playlist, then the service, then OFF are used only when it is null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as resolveRepeatMode, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf needs the stored string to be an exact RepeatMode name and throws
     * IllegalArgumentException otherwise; setRepeatMode stores mode.name(), which always matches.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rule as loadRepeatMode for the PLAYLIST_MODE key, which setShuffleMode writes with
     * mode.name().
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The scroll position comes from the activity's own preferences under listIndex and defaults
     * to the top row.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, becomes 0. When a
     * playlist exists its state and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the time label, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The common guard: true only with a service reference whose playlist matches the one on
     * screen by isSameAs. The broadcast handler, the play and pause buttons and the skip buttons
     * all follow it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs Settings.System.canWrite; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag keeps a second call from posting the runnable again.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delay);
                blinker.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item available the refresh action view expands at once; otherwise the flag
     * asks onCreateOptionsMenu to do it.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // No menu item yet, start once the menu is created
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view and drops any deferred start, so a menu built later shows no
     * progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. If it plays this playlist the bar is enabled and,
     * with a track loaded, gets the duration as maximum, the position, both time labels and the
     * progress loop; otherwise the bar is reset and disabled, the title set to no_track, the blink
     * stopped and the list redrawn. Nothing happens when the seek bar view is missing.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is set yet or it still reads no_track,
                    // so a title from a broadcast or an error is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only when it plays this playlist, but the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through setLoadedPlaylist before the SAVE intent, and the
     * manager reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.action.SAVE",
                null, this, Audio470568_PlaylistManager.class);
        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio470568_playlist.json");
        Audio470568_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Both icons follow the resolved modes, so the stored preferences decide them.
     */
    private void updateModeIcons() {
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

    /**
     * Needs the label view to exist. Stopping the blinker could leave the label hidden, so it is
     * made visible again.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id the action: 1 ringtone, 2
     * notification, 3 alarm, 4 share and 6 track info, which onContextItemSelected reads back. The
     * ringtone entry needs telephony, and an invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470568_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * onCreate searches the same array to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen opened by requestWriteSettings. If access
     * is now granted the stored request is retried through setAudioWithPermission, which may in
     * turn ask for storage permission; otherwise the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Retry the pending action
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and starts its
     * current track, pause and stop send the matching actions, previous and next go through the
     * service only when it plays this playlist, shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;

                        // Start at current track
                        int trackIndex = 0;
                        // Without a playlist the service is asked for track 0.
                        if (currentPlaylist != null) {
                            trackIndex = currentPlaylist.getCurrentIndex();
                        }
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // When the service plays another list, only this list's cursor moves, so that
                    // playback goes on undisturbed; the list is redrawn to mark the new current
                    // row.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (currentPlaylist != null) {
                            // Move the cursor back one
                            currentPlaylist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (currentPlaylist != null) {
                            // Advance ahead one track
                            currentPlaylist.next(Playlist.TrackAdvance.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggle shuffle
                    if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS
                    // becomes OFF, each with its own toast.
                    Playlist.RepeatMode mode = resolveRepeatMode();

                    // Cycle through the repeat modes: off, single track, all tracks
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the track position and the group id the action. Groups 1 to 3 set sounds, 4
     * shares as plain text, 6 opens track info, and 11 to 19 download, prefetch, cancel, play,
     * pause, stop, reset or delete the track. An id of -1 or an unknown group goes to the
     * superclass, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Set as ringtone
                    if (showRingtoneItem) {
                        // Write-settings access is checked before storage permission; without it
                        // the request is stored and the user is sent to grant access first.
                        if (canWriteSettings()) {
                            setAudioWithPermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (showShareItem) {
                        Intent sharingIntent = null;

                        if (currentPlaylist != null) {
                            AudioItem menuAudioItem = currentPlaylist.getItem(id);
                            if (menuAudioItem != null) {
                                String trackDescription = describeTrack(menuAudioItem);
                                // Give minimal description if needed
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case 6: {
                    // Track info
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                    // Download the track and play it when the download finishes
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from UniqueIds keep each PendingIntent distinct,
                            // since PendingIntents that differ only in their extras are otherwise
                            // treated as the same one.
                            int pendingCode = UniqueIds.next();
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            playIntent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio470568_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                        trackTitle);
                            }
                            // The play intent also carries a pending intent that loads the saved
                            // playlist file, next to the playlist id and the manager's action
                            // prefix.
                            Intent playlistLoadIntent = Audio470568_PlaylistManager.newLoadIntent(this,
                                    "Audio470568_playlist.json");
                            playIntent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(), playlistLoadIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, pendingCode, playIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent carrying the autoplay intent starts the cache service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Prefetch a track if it is remote and not a live stream
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        // Only remote items that are not live streams are prefetched, and AUTOPLAY
                        // is false here, unlike group 11.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel a queued or running download
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = cacheService.cache.getState(uri);
                                // Only queued or running downloads are cancelled; the cancel
                                // intent carries the URI, a timestamp and the active cache file
                                // name.
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            uri);
                                    intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the chosen track.
                case 14:
                case 15:
                    // Start playing from this point
                    playTrackAt(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the track the service is on within this playlist, and
                // reset the start position and autostart first.
                case 16:
                    // Pause the track if it is the current one of the service's playlist
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop the track if it is the current one of the service's playlist
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Reset the play position of the track
                    if (audioService != null && currentPlaylist != null) {
                        boolean update = false;
                        // For the track the service is on in this playlist, the service also seeks
                        // to 0; for any other track only the cache's saved progress is reset,
                        // which needs the cache service. The list is redrawn only when something
                        // was reset.
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(id), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(id), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded copy
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service or, when it is
                            // unbound, a DELETE intent.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and chooses the playlist source. It inflates the controls, wires the
     * buttons, finds activityIndex, restores the track info and progress flags from the saved
     * state and reads the autoplay extras, then either starts a load, builds the list from
     * resources or waits for a load or expansion already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470568_activity_title);

        // Inflate the playback controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the content do not change its size, so it can skip
        // re-measuring.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            // Find this activity in the list of parent class names, -1 if absent
            String[] parentClassNameArray = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String commonClassQualifier = getPackageName() + ".";
            int index = -1;
            // Example: with package name p and an entry "Audio470568", the class name must equal
            // "p.Audio470568" for that entry's position to become activityIndex.
            for (int i = 0; i < parentClassNameArray.length; i++) {
                if (className.equals(commonClassQualifier + parentClassNameArray[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // A track info dialog that was showing, or a fetch saved under GettingTrackInfo, counts as
        // pending and makes the playlist load below use a maximum age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start; -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Example: a fresh start from the launcher sets autoPlayFirst, while a recreation or a
        // start from the notification leaves it false.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded through it and a fixed one is
        // built from the resource arrays and shown at once. When it is busy, the flags come from
        // the saved state, or are computed on a fresh start, and progress shows while it expands;
        // its broadcast then delivers the list.
        if (!Audio470568_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // The load uses 86400000 ms, which is 24 hours, unless track info is shown or being
            // fetched, in which case it uses 0.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload immediately if track info is being shown or fetched
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio470568/playlist_0";
                builder.sourceType = Playlist.PlaylistBuilder.BuilderSourceType.RESOURCES;
                Resources resources = getResources();
                builder.withTrackItems(
                        resources.getStringArray(R.array.Audio470568_track_files),
                        resources.getStringArray(R.array.Audio470568_track_titles),
                        resources.getStringArray(R.array.Audio470568_track_descriptions),
                        resources.getStringArray(R.array.Audio470568_track_types));
                builder.playType = Playlist.PlaylistAutomatic.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Built synchronously, so refreshList can show it and try autoplay straight away.
                currentPlaylist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio470568_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Update colors using the default theme colors
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 the indeterminate progress while metadata is
     * fetched. The inflated info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds it anew through onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the metadata task
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share becomes an always-visible action or is removed. The refresh item is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels the fetch and drops the service reference; the unbinding already happened in
        // onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * consumed decides whether the superclass also sees the item. The shuffle entries leave it
     * false, and the repeat entries set it only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String trackDescription = "";
                // The service's now-playing text is used when it has a track loaded, unless that
                // text is no_track, and a web-link item adds its URI. Without a loaded track the
                // playlist's current item is described, and an empty result falls back to the
                // activity title.
                if (audioService != null && audioService.isTrackLoaded()) {
                    // Use the track the service has loaded
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(currentPlaylist.getCurrentItem());
                }
                // Give minimal description if needed
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sharingIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save index of position displayed at top of visible list to prefs
        saveListPosition();

        retained = false;
    }

    /**
     * Dialog 2 fills the title and shows each of the artist, album, year, stream and description
     * rows only when its text is non-empty. Dialog 3 starts the metadata fetch that suits the
     * item, and the fetch's callback hands over to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoTextView;
                infoTextView = trackInfoView.findViewById(R.id.title_text);
                if (infoTextView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    infoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Show or hide the artist information
                View headerView;
                View lineView;
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                infoTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the album information
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the year information
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the shoutcast information
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the description information
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(View.VISIBLE);

                        // Restore the last scroll position once laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the view has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is read once into a final local, so the callbacks keep it even if
            // trackInfoItem changes meanwhile.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Read the stream metadata unless this URI already gave none
                    if (differsFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public void onCompleted(StreamMetadata metadata) {
                                // An empty answer records the URI in lastBadHtml, so the next
                                // request for that stream shows the item without fetching again.
                                if (metadata == StreamMetadata.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                        metadataTask = urlTask;
                        urlTask.execute(audioItem.uri);
                        return;
                    }
                    // A stream that already gave no metadata is shown without a new fetch.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = audioItem;
                MetadataTask.Callback callback = new MetadataTask.Callback() {
                    @Override
                    public void onCompleted(StreamMetadata metadata) {
                        showTrackInfo(audioItem, metadata);
                    }
                };

                // Asset items are read through an asset file descriptor; every other item goes to
                // FileMetadataTask with its URI.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    metadataTask = assetTask;
                    try {
                        // Prefix the asset path with the playlist folder
                        String fileName = audioItem.uri;
                        String folderName = currentPlaylist.folder;
                        // Example: folder "sounds" and file "a.mp3" give "sounds/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String assetsPath = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(assetsPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        metadataTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                FileMetadataTask fileTask = new FileMetadataTask(callback);
                metadataTask = fileTask;
                fileTask.execute(audioItem.uri);
                return;
            }

            // Nothing to fetch, dismiss the progress dialog
            if (handler != null) {
                // With no item to fetch, removing the progress dialog is posted so it happens
                // after the current showDialog has finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat entries that match the resolved modes. Any shuffle mode other
     * than SEQUENTIAL ticks shuffle_mode_on, and any repeat mode other than ONE_TRACK and
     * ALL_TRACKS ticks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem modesMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modesMenuItem != null) {
            SubMenu subMenu = modesMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                int modeId =
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        modesMenuItem = menu.findItem(R.id.repeat_mode);
        if (modesMenuItem != null) {
            SubMenu subMenu = modesMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int modeId;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a set-as-sound request after the storage permission prompt. grantResults is empty
     * when the request was interrupted, so that counts as denied. A grant applies the sound to
     * pendingTrackIndex. Request code 3 maps to the alarm type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The stored request is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed here, after the ad is hidden. The manager's saved
     * status picks the step: EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.hideAd();

            PlaylistStatus status = Audio470568_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is saved only while the
     * info dialog shows, so otherwise onCreate falls back to 0, and GettingTrackInfo is written
     * only during a fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and to the cache service, each unless bound or binding already.
     * It registers the three receivers, and each one's null check stops double registration.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start.
        sourceMode = PodcastPreferences.getSourceMode(this);

        // Bind to the audio service if needed
        if (!serviceBound && !bindPending) {
            // bindPending is set before binding, so a second onStart before the connection arrives
            // does not bind twice.
            bindPending = true;
            Intent intent = new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns true when the bind is under way, so cacheBound turns true here
            // before onServiceConnected; a false return leaves it false and the next onStart tries
            // again.
            cacheBound = bindService(new Intent("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are redrawn at once, before the service connects, and onServiceConnected
        // redraws them again.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds both services, unregisters all three
     * receivers, drops the cached views and hides the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio470568_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            // A bind still pending is unbound as well, and both flags reset so the next onStart
            // binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next update or onStart looks these views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch colour other than -1 becomes the controls bar background. The text colour goes to
     * applyThemeColors, which treats -1 as a request to use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackColor, int swatchTextColor) {
        if (swatchBackColor != -1) {
            swatchColor = swatchBackColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED install the delivered playlist with the
     * current modes, sync it to the service and redraw; NOT_LOADED asks for an expansion from
     * resources; an ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service is playing our playlist
                boolean serviceMatches = true;
                // Whether the service plays our list is decided against the old playlist, before
                // currentPlaylist is replaced below. A service with no playlist still counts as
                // matching, and a missing service does not.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    serviceMatches = false;
                }

                // Keep the current repeat and shuffle modes on the loaded playlist
                Playlist.RepeatMode prevRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = resolveShuffleMode();

                Playlist playlist = Audio470568_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = prevRepeatMode;
                    currentPlaylist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();
                    // A matching service is given the new instance, so both share one object from
                    // here on.
                    if (serviceMatches) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so it is rebuilt from the resource arrays; expandPlaylist
                // asks the manager to save the result.
                expandPlaylist();
                return;
            }
            if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceMatches = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    serviceMatches = false;
                }

                Playlist.RepeatMode prevRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = resolveShuffleMode();

                Playlist playlist = Audio470568_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = prevRepeatMode;
                    currentPlaylist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    if (serviceMatches) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress shown since expandPlaylist is hidden here whether or not a playlist
                // was delivered.
                hideRefreshProgress();
                return;
            }
            if (!"com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.Audio470568.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs STATUS to be an exact PlaylistStatus name. Only
                    // ERROR_EXPANDING hides the progress; other statuses leave it as is.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playback broadcasts from the audio service, all ignored unless the service plays this
     * playlist. State changes update the buttons, title, bar and blink and then redraw the list;
     * position changes move the bar; text changes set the title; errors put the message in the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore any updates for a playlist that is not the current one
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");

                // The STATE extra must be an exact PlaybackState name for valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and zeroes the bar and the time
                    // label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        resetBlink();
                        // The title is blanked on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;

                    // Paused shows the play button and starts the blink on the time label.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    int seekPosition = intent.getIntExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songTitle = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text is dropped while the
                // service is stopped and the title shows something other than no_track, which
                // leaves the title blank.
                if (songTitle != null && songTitle.length() != 0) {
                    // Ignore the text while stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        songTitle = "";
                    }
                } else {
                    songTitle = getString(R.string.no_track);
                }
                setTrackTitle(songTitle);
                return;
            }
            // TRACK_CHANGED passes without action; ERROR puts the extra's message in the title
            // when there is one.
            if (!"com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states in line with the playlist and the playing track
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Integer, Object> {
        /**
         * Set before execute; the background work reads the activity's fields through it.
         */
        Audio470568 activity;

        /**
         * Brings each playlist item's cache entry in line with the disk and the player and returns
         * whether anything was written. With a service, missing files lose their pin, downloaded
         * entries are pinned or reset to NONE, queued items download when prefetch is allowed,
         * stale PLAYING or STREAMING entries become STOPPED, and the active item gets STREAMING,
         * PLAYING or PAUSED. Without a service only the pin checks run.
         */
        @Override
        protected final Object doInBackground(Void... params) {
            Playlist currentList = activity.currentPlaylist;
            boolean dataChanged = false;
            if (currentList != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media counts too, since the checks only need to see whether files
                // exist.
                boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean canPrefetch = PrefetchSettings.canPrefetch();

                if (activity.audioService != null) {
                    boolean inCurrentList = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem;
                    if (inCurrentList) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }

                    int listSize = activity.currentPlaylist.size();
                    // isCancelled is checked on each step, so the cancel in onStop ends the walk
                    // between items.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            boolean matchesActiveItem;
                            // URIs are normalised and compared ignoring case; a missing URI on
                            // either side means no match.
                            if (activeItem != null && playlistItem.uri != null && activeItem.uri != null) {
                                matchesActiveItem = AudioItem.normalizeUri(playlistItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(activeItem.uri));
                            } else {
                                matchesActiveItem = false;
                            }

                            // Items the cache has no entry for are skipped here; only existing
                            // entries are updated.
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // Unpin if the file no longer exists
                                    if (!(hasExternalStorage && activity.hasLocalFile(cacheItem.localFile))) {
                                        activity.cacheService.setPinned(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasExternalStorage && activity.hasLocalFile(cacheItem.localFile)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading only when prefetching is
                                // allowed and the item is remote and not a live stream.
                                if (canPrefetch && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!inCurrentList || !matchesActiveItem)) {
                                    // No longer the active item
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The active item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other player state it is
                            // left unchanged.
                            if (inCurrentList && matchesActiveItem) {
                                CacheItem.CacheState activeState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activeState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        activeState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activeState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, activeState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, an entry that is pinned with its file present, or neither
                    // pinned nor downloaded, is skipped without a write; every other existing
                    // entry is updated.
                    int listSize = activity.currentPlaylist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (hasExternalStorage && activity.hasLocalFile(cacheItem.localFile)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasExternalStorage && activity.hasLocalFile(cacheItem.localFile)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. The list is redrawn only when the task was not cancelled and
         * changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
