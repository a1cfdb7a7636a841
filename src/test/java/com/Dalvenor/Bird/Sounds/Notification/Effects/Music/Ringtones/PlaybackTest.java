/*
 * Drives the Audio470568 screen and AudioService together under Robolectric to check playback. It
 * covers how launch extras choose what starts, how the screen's rows, buttons, seek bar, menu and
 * context choices change the service, and how the service moves on when a track ends. Every test
 * goes through one AndroidHost, which launches the screen, settles or advances pending work and
 * hands back the running AudioService. Tracks are Robin, Wren and Owl at indices 0 to 2, and Wren
 * lasts 3000 ms, as the seek bar maximum and "0:03" show.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the service's extra keys; the last test appends TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT to it.
     */
    private static final String EXTRA = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.extra.";
    /**
     * service() asks this host for the live AudioService on every call instead of keeping a
     * reference.
     */
    private final AndroidHost host = new AndroidHost();

    /**
     * Explicit launch of the screen; callers add AutoPlayTrack or fromNotification to choose what
     * happens at start.
     */
    private Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).setClassName(host.app, Audio470568.class.getName());
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private static String text(Audio470568 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True only when pause is visible and play is gone, which is how the screen shows a playing
     * track; any other mix counts as false.
     */
    private static boolean showsPause(Audio470568 activity) {
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    /**
     * Every click is followed by host.settle(), the same step the tests take before reading the
     * service after any other action.
     */
    private void click(Audio470568 activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The item id carries the track and the group id picks the action, and the item goes straight
     * to the context handler, with no long press.
     */
    private void context(Audio470568 activity, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    @Test
    public void aFreshLaunchPlaysTheFirstTrackAutoPlayTrackItsTrackAndTheNotificationNothing() {
        // With no extras the launch plays index 0, Robin. Before each later launch the test stops
        // playback through the menu and tears the screen down, so every launch begins with a
        // stopped service.
        ActivityController<Audio470568> controller = host.launch(launchIntent());
        assertTrue(service().isPlaying());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals("Robin", text(controller.get(), R.id.track_title));

        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        controller.pause().stop().destroy();
        host.settle();
        // AutoPlayTrack 2 picks Owl instead of the first track.
        controller = host.launch(launchIntent().putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        assertEquals("Owl", service().getCurrentItem().title);

        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        controller.pause().stop().destroy();
        host.settle();
        // fromNotification keeps the service stopped, and the title reads "No track".
        controller = host.launch(launchIntent().putExtra("fromNotification", true));
        assertTrue(service().isStopped());
        assertEquals("No track", text(controller.get(), R.id.track_title));
    }

    @Test
    public void rowsAndControlsActOnTheServiceAndTheSeekBarFollowsTheTrack() {
        Audio470568 activity = host.launch(launchIntent().putExtra("fromNotification", true)).get();
        // Starting from a stopped service, tapping row 1 plays Wren and swaps the play button for
        // pause.
        activity.onItemClick(1);
        host.settle();
        assertEquals("Wren", service().getCurrentItem().title);
        assertTrue(showsPause(activity));
        assertEquals("0:03", text(activity, R.id.time_total));

        // The notification's content intent must reopen this screen with fromNotification set,
        // which, as the first test shows, launches without starting playback.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio470568.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // A user drag to 2000 ms must seek the service; the position check allows up to 100 ms of
        // play after the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertTrue(service().getCurrentPosition() >= 2000 && service().getCurrentPosition() < 2100);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(!showsPause(activity));
        // Resuming goes on from the seek point, not from zero.
        click(activity, R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(service().getCurrentPosition() >= 2000 && service().getCurrentPosition() < 2100);
        // From Wren, next gives Owl; two prevs then step back through Wren to Robin.
        click(activity, R.id.next);
        assertEquals("Owl", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Robin", service().getCurrentItem().title);
        click(activity, R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(!showsPause(activity));
    }

    @Test
    public void atATracksEndPlaybackMovesOnByTheRepeatModeAndTheShuffleOrder() {
        Audio470568 activity = host.launch(launchIntent().putExtra("AutoPlayTrack", 1)).get();
        // 3100 ms runs past Wren's 3000 ms end, so playback moves on to index 2; past Owl's end,
        // with repeat off, it stops.
        host.advance(3100);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        host.advance(3100);
        assertTrue(service().isStopped());

        // One click sets single-track repeat, so Owl replays and stays at index 2.
        click(activity, R.id.indicator_repeat);
        activity.onItemClick(2);
        host.advance(3100);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());

        // A second click moves to repeating all tracks, so the end of Owl wraps to index 0.
        click(activity, R.id.indicator_repeat);
        host.advance(3100);
        assertEquals(0, service().getPlaylist().getCurrentIndex());

        // Setting the shuffle order directly makes the next track known: after 0 in the order 0,
        // 2, 1 comes 2, Owl, and the title follows.
        service().getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service().getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        host.advance(3100);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals("Owl", text(activity, R.id.track_title));
    }

    @Test
    public void theMenuStopsPlaybackAndGoToCurrentTrackShowsItsToast() {
        Audio470568 activity = host.launch(launchIntent()).get();
        // Once playback is stopped there is no current track, so the go-to item only shows a
        // toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertTrue(service().isStopped());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextGroupsPlayPauseAndStopTheTrack() {
        Audio470568 activity = host.launch(launchIntent().putExtra("fromNotification", true)).get();
        // Group 14 with item 2 makes Owl current; the other groups are judged only by the play,
        // pause and stop states they leave.
        context(activity, 14, 2);
        assertEquals("Owl", service().getCurrentItem().title);
        context(activity, 16, 1);
        assertTrue(service().isPlaying());
        context(activity, 16, 2);
        assertTrue(service().isPaused());
        context(activity, 15, 2);
        assertTrue(service().isPlaying());
        context(activity, 17, 2);
        assertTrue(service().isStopped());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServiceErrorText() throws IOException {
        // A one-track playlist is written under the id and file name the screen uses, before
        // launch, so the launch loads it instead of the resource tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio470568/playlist_0";
        new Playlist.Loader(builder.withTrackItems(new String[]{"missing.wav"}, new String[]{"Lost"},
                new String[]{""}, new String[]{"FILE"}).build()).save(host.app, "Audio470568_playlist.json");

        Audio470568 activity = host.launch(launchIntent()).get();

        // The missing file makes playback fail, so the error text takes the title slot and the
        // service ends stopped.
        assertEquals("Unable to play Lost", text(activity, R.id.track_title));
        assertTrue(service().isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilThatPlaylistIsLoaded() {
        // A launch and teardown first leaves the saved playlist file behind; then the service is
        // switched to an unrelated playlist.
        host.launch(launchIntent()).pause().stop().destroy();
        host.settle();
        Playlist other = new Playlist();
        other.id = "other";
        service().setPlaylist(other);

        // The play request names a different playlist and carries a pending intent for the
        // manager's load. The asserts show the service took on the loaded playlist and played its
        // index 2, Owl.
        host.start(new Intent(service().getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio470568/playlist_0")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio470568_PlaylistManager.newLoadIntent(host.app, "Audio470568_playlist.json"), 0)));

        assertEquals("Audio470568/playlist_0", service().getPlaylist().id);
        assertEquals("Owl", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }
}
