/*
 * Checks how the Audio470568 screen gets, keeps and walks its playlist.
 * Audio470568_PlaylistManager loads the saved JSON file or, when that fails, expands the track
 * resources, and it reports each outcome as a broadcast with a status extra that the tests collect
 * and compare by action suffix and status. Playlist.Loader saves and loads the file, and Playlist
 * works out next and previous indices from the repeat and shuffle modes, which the last test
 * checks with no screen at all. The file name and the id Audio470568/playlist_0 tie the saved
 * file, the manager and the service together.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Launches save to and load from this one file; rewrite() edits it between launches to tell a
     * load apart from a fresh expansion.
     */
    private static final String FILENAME = "Audio470568_playlist.json";
    private final AndroidHost host = new AndroidHost();

    /**
     * Titles come from the adapter, not from row views, so every row counts, including rows not
     * laid out.
     */
    static List<String> rows(Audio470568 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /**
     * Reads the screen's private currentPlaylist field by reflection, since the tests need its
     * index and modes.
     */
    static Playlist currentPlaylist(Audio470568 activity) {
        return ReflectionHelpers.getField(activity, "currentPlaylist");
    }

    /**
     * Only the text after the last dot is kept, so actions compare as short names such as
     * PLAYLIST_LOADED.
     */
    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(Audio470568_PlaylistManager.EXTRA_STATUS);
    }

    /**
     * Edits the saved file as plain text, so the search string must match the JSON exactly, quotes
     * included; the change shows only if the next launch loads the file.
     */
    private void rewrite(String from, String to) throws IOException {
        File file = host.app.getFileStreamPath(FILENAME);
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The returned list fills as the four broadcasts arrive, so tests take it before acting and
     * may clear it between steps.
     */
    private List<Intent> managerResults() {
        return host.broadcasts(Audio470568_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio470568_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio470568_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio470568_PlaylistManager.BROADCAST_ERROR);
    }

    @Test
    public void launchExpandsTheTracksThroughTheManagerAndASecondLaunchLoadsTheSavedFile() throws IOException {
        // Taken before the launch so the first broadcasts are caught.
        List<Intent> results = managerResults();
        ActivityController<Audio470568> controller = host.launch();

        assertEquals(Arrays.asList("Robin", "Wren", "Owl"), rows(controller.get()));
        // No file exists yet, so the load reports NOT_FOUND and the manager then expands the
        // resources.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), actions(results));
        assertEquals("NOT_FOUND", status(results.get(0)));

        controller.pause().stop().destroy();
        host.settle();
        // Leaving the screen saved the file, and renaming Wren in it proves the second launch
        // reads that file, with a single LOADED broadcast.
        rewrite("\"Wren\"", "\"Saved wren\"");
        results.clear();

        assertEquals(Arrays.asList("Robin", "Saved wren", "Owl"), rows(host.launch().get()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(results));
    }

    @Test
    public void aSavedPlaylistLoadsBackWhole() throws IOException {
        // Every builder field is filled, and the two tracks have different types, one with
        // contributors, with current index 1, so the round trip covers all of them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "list";
        builder.name = "Birds";
        builder.ownerClassName = Audio470568.class.getName();
        builder.playType = Playlist.PlaylistAutomatic.AUTOMATIC;
        builder.sourceType = Playlist.PlaylistBuilder.BuilderSourceType.RESOURCES;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.metadata = "m";
        builder.extras = "e";
        Playlist saved = builder.withTrackItems(new String[]{"a.wav", "http://host/b.mp3"},
                new String[]{"A", "B"}, new String[]{"first", "second"}, new String[]{"FILE", "LIVE_STREAM"}).build();
        saved.items.get(1).contributors = "Jay";
        saved.setCurrentIndex(1);
        // Taken before the save so the stored timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.Loader(saved).save(host.app, "list.json");

        Playlist.Loader loader = new Playlist.Loader();
        loader.load(host.app, "list.json");
        // The compared playlist is built from the loader, not taken from it directly.
        Playlist loaded = new Playlist(loader, host.app);

        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // Compares each field by reflection, so a field the file drops fails with its own name as
        // the message.
        for (String field : new String[]{"id", "name", "folder", "ownerClassName", "playType", "sourceType",
                "shuffleMode", "repeatMode", "createdTime", "items", "shuffleOrder", "state", "metadata",
                "settings", "options", "extras", "currentIndex"}) {
            assertEquals(field, (Object) ReflectionHelpers.getField(saved, field), ReflectionHelpers.getField(loaded, field));
        }
        // The LIVE_STREAM type string must come back as a type that reports a live stream.
        assertTrue(loaded.getItem(1).type.isLiveStream());
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
        // The screen is stopped without being destroyed, which leaves a saved file to tamper with.
        host.launch().pause().stop();
        host.settle();
        List<Intent> results = managerResults();
        // A maximum age of 86400000 ms, one day, applies to all three loads below.
        Intent load = Audio470568_PlaylistManager.newLoadIntent(host.app, FILENAME)
                .putExtra(Audio470568_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
        File file = host.app.getFileStreamPath(FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A timestamp two days old exceeds the one-day limit, so the first load reports STALE.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L)
                .toString().getBytes(StandardCharsets.UTF_8));
        host.start(load);
        // Truncated JSON cannot be parsed, which gives ERROR_LOADING; the deleted file then gives
        // NOT_FOUND.
        Files.write(file.toPath(), "{\"timestamp\": 1, \"playlist\": [".getBytes(StandardCharsets.UTF_8));
        host.start(load);
        file.delete();
        host.start(load);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), actions(results));
        assertEquals("STALE", status(results.get(0)));
        assertEquals("ERROR_LOADING", status(results.get(1)));
        assertEquals("NOT_FOUND", status(results.get(2)));

        // Called directly, Loader.load throws FileNotFoundException for the missing file, and the
        // test passes only by returning from that catch.
        Playlist.Loader loader = new Playlist.Loader();
        try {
            loader.load(host.app, FILENAME);
        } catch (FileNotFoundException expected) {
            return;
        }
        throw new AssertionError("a missing file loads");
    }

    @Test
    public void cancelStopsAQueuedExpansion() throws InterruptedException {
        List<Intent> results = managerResults();
        Audio470568_PlaylistManager manager = host.service(Audio470568_PlaylistManager.class);
        // The runnable posted here blocks the manager's worker looper on the latch, so the expand
        // request queues behind it and the cancel arrives before it can run.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        CountDownLatch expanding = new CountDownLatch(1);
        new Handler(worker).post(() -> {
            try {
                expanding.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // An empty playlist is set as the loaded one; assertSame at the end shows the cancelled
        // expansion left it in place.
        Playlist raw = new Playlist();
        raw.id = "Audio470568/playlist_0";
        Audio470568_PlaylistManager.setLoadedPlaylist(raw);
        // startId 1 for expand and 2 for cancel, both passed straight to onStartCommand rather
        // than started through the host.
        manager.onStartCommand(new Intent(Audio470568_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio470568_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio470568_track_files)
                .putExtra(Audio470568_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio470568_track_titles)
                .putExtra(Audio470568_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio470568_track_descriptions)
                .putExtra(Audio470568_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio470568_track_types), 0, 1);
        manager.onStartCommand(new Intent(Audio470568_PlaylistManager.ACTION_CANCEL), 0, 2);
        // Releasing the latch and idling the worker lets the queued expansion take its turn before
        // the broadcasts are read.
        expanding.countDown();
        shadowOf(worker).idle();
        host.settle();

        // The cancelled expansion is reported, then that it built nothing.
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions(results));
        assertEquals("CANCELLED_EXPANDING", status(results.get(0)));
        assertEquals("ERROR_EXPANDING", status(results.get(1)));
        assertSame(raw, Audio470568_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void refreshShowsItsProgressUntilTheListIsExpandedAgain() {
        ActivityController<Audio470568> controller = host.launch();
        Audio470568 activity = controller.get();
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshItem");
        assertNotNull(refresh);
        List<Intent> results = managerResults();

        // The refresh item's action view expands as soon as the item is chosen and collapses only
        // after the manager's expansion finishes.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), actions(results));
        // A finished expansion leaves the SAVED status.
        assertEquals(PlaylistStatus.SAVED, Audio470568_PlaylistManager.readStatus(activity));

        // The screen is left while the manager expands: the playing service gets the expanded list.
        activity.onOptionsItemSelected(refresh);
        // The manager request is delivered by hand and its worker idled while the screen is still
        // up, then the screen is stopped; the service ends with all three tracks.
        Audio470568_PlaylistManager manager = host.service(Audio470568_PlaylistManager.class);
        manager.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        controller.pause().stop();
        host.settle();
        assertEquals(3, host.service(AudioService.class).getPlaylist().size());
    }

    @Test
    public void leavingSavesThePlaylistAndComingBackReloadsIt() throws IOException {
        ActivityController<Audio470568> controller = host.launch();
        // Stopping saves the file; the Owl rename comes after that save.
        controller.pause().stop();
        host.settle();
        rewrite("\"Owl\"", "\"Saved owl\"");
        List<Intent> results = managerResults();

        // Restarting the same screen instance reloads from the file, with one LOADED broadcast and
        // the renamed title.
        controller.restart().resume();
        host.settle();

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(results));
        assertEquals(Arrays.asList("Robin", "Wren", "Saved owl"), rows(controller.get()));
    }

    @Test
    public void aTappedRowPlaysAndALongPressedRowsMenuChoiceReachesTheScreen() {
        Audio470568 activity = host.launch(new Intent(Intent.ACTION_MAIN)
                .setClassName(host.app, Audio470568.class.getName()).putExtra("fromNotification", true)).get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Child 2 is the third row; the fromNotification launch left playback stopped, so the tap
        // itself starts it.
        recycler.getChildAt(2).performClick();
        host.settle();
        assertEquals(2, currentPlaylist(activity).getCurrentIndex());
        assertTrue(host.service(AudioService.class).isPlaying());

        // performLongClick returns true only if the long press was handled, which here opens a
        // dialog menu whose entry at index 4 is Share.
        assertTrue(recycler.getChildAt(1).performLongClick());
        host.settle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Share", menu.getAdapter().getItem(4).toString());
        shadowOf(menu).performItemClick(4);
        host.settle();
        // Share starts an activity whose text names the long-pressed row's track, Wren.
        assertEquals("Listening to Wren", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void prevAndNextMoveTheCurrentTrackWithoutPlayback() {
        Audio470568 activity = host.launch(new Intent(Intent.ACTION_MAIN)
                .setClassName(host.app, Audio470568.class.getName()).putExtra("fromNotification", true)).get();
        // The first next lands on 0 rather than 1, and prev from index 0 wraps to the last index,
        // 2, while the service stays stopped throughout.
        int[] expected = {0, 1, 0, 2};
        int[] buttons = {R.id.next, R.id.next, R.id.prev, R.id.prev};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            host.settle();
            assertEquals(expected[i], currentPlaylist(activity).getCurrentIndex());
        }
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesWithTheirToastsAndIconsAndTheModesAreKept() {
        ActivityController<Audio470568> controller = host.launch();
        Audio470568 activity = controller.get();
        // Shuffle toggles between two states, each with its own toast.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, currentPlaylist(activity).shuffleMode);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // Repeat cycles ONE_TRACK, ALL_TRACKS, OFF; after each click the screen's playlist and the
        // service must agree, and OFF uses the same icon as ALL_TRACKS.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], currentPlaylist(activity).repeatMode);
            assertEquals(modes[i], host.service(AudioService.class).getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // The menu items set the modes directly, and a full teardown and relaunch must bring them
        // back from the saved file.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        controller.pause().stop().destroy();
        host.settle();
        Playlist relaunched = currentPlaylist(host.launch().get());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, relaunched.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, relaunched.repeatMode);
    }

    @Test
    public void playOrderFollowsTheRepeatModeAndTheShuffleOrder() {
        // Empty description and type arrays are accepted for three files.
        Playlist playlist = new Playlist.PlaylistBuilder(host.app).withTrackItems(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[0], new String[0]).build();
        // The first automatic step of a fresh playlist gives 0; after the last track it returns
        // -1, and the current index stays at 2.
        int[] automatic = {0, 1, 2, -1};
        for (int index : automatic) {
            assertEquals(index, playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        }
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next wraps from 2 to 0, and previous wraps from 0 back to 2.
        assertEquals(0, playlist.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(2, playlist.previous());

        // With single-track repeat an automatic advance stays on 2, but a manual next still moves
        // on to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.TrackAdvance.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // All-tracks repeat wraps an automatic advance from the last index to 0.
        assertEquals(0, playlist.next(Playlist.TrackAdvance.AUTOMATIC));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle walks positions in shuffleOrder, not indices. From index 2 (position 0) come 0,
        // then 1, then -1 at the order's end with repeat off, and previous steps back one position
        // from 1 to 0.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(-1, playlist.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.previous());
    }
}
