/*
 * Tests the menu actions of Audio470568 that set a track as a sound, share a track or show its
 * info. Each test launches the screen with the fromNotification extra and picks an action through
 * onContextItemSelected. The menu item's group chooses the action and its item id chooses the
 * track index. The test then settles the host before it checks the results. It reads those results
 * from SetRingtoneService broadcasts, RingtoneManager defaults, the MediaStore audio table, toasts
 * and the latest dialog. Some tests save a replacement playlist before launching, so that the new
 * screen loads only those tracks.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SetAsSoundTest {
    /**
     * Broadcast actions are this prefix followed by RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    /**
     * Used only to make the package manager shadow report that a rationale should be shown for
     * this permission.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets a fresh host.
     */
    private final AndroidHost host = new AndroidHost();

    /**
     * Every call builds a new activity, so a playlist saved just before the call is the one that
     * screen sees.
     */
    private Audio470568 launch() {
        return host.launch(new Intent(Intent.ACTION_MAIN).setClassName(host.app, Audio470568.class.getName())
                .putExtra("fromNotification", true)).get();
    }

    /**
     * Group 1 is ringtone, 2 is notification, 3 is alarm, 4 is share and 6 is track info; the
     * track argument is the item id. For example, context(activity, 2, 1) sets track 1, wren.wav,
     * as the notification sound. Settling afterwards lets the work started by the selection finish
     * before the test asserts.
     */
    private void context(Audio470568 activity, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    /**
     * Writes a one-track playlist under the id and file name the screen loads, so in the next
     * launch track index 0 is this track.
     */
    private void savePlaylist(String uri, String title, String type) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio470568/playlist_0";
        new Playlist.Loader(builder.withTrackItems(new String[]{uri}, new String[]{title},
                new String[]{"About it"}, new String[]{type}).build()).save(host.app, "Audio470568_playlist.json");
    }

    /**
     * Try-with-resources closes the stream even if reading fails.
     */
    private byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /**
     * Reads from whichever dialog was shown most recently, so it must be called right after the
     * info dialog appears.
     */
    private static String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Robin, wren and owl go to ringtone, notification and alarm in that order. For each type, the
     * default URI must point to a stored copy whose bytes match the asset and whose row has the
     * matching IS_ flag set to 1.
     */
    @Test
    public void eachSoundTypeIsCopiedRegisteredAndMadeTheDefault() throws IOException {
        host.grantStorage(true);
        // The list fills as matching broadcasts arrive, so an ERROR in place of RINGTONE_SET fails
        // the action check below.
        List<Intent> results = host.broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        Audio470568 activity = launch();
        context(activity, 1, 0);
        context(activity, 2, 1);
        context(activity, 3, 2);

        assertEquals(3, results.size());
        String[] files = {"robin.wav", "wren.wav", "owl.wav"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", results.get(i).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            assertArrayEquals(read(activity.getAssets().open("audio/" + files[i])),
                    read(activity.getContentResolver().openInputStream(sound)));
            try (Cursor row = activity.getContentResolver().query(sound, new String[]{kinds[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
            }
        }
    }

    /**
     * Setting wren twice must leave a single row in the external audio table, and that row must
     * hold wren's bytes. A playlist whose only track, lost.wav, is not an asset then gives one
     * ERROR broadcast while the row count stays at 1.
     */
    @Test
    public void settingASoundAgainKeepsOneCopyAndAFailedCopyLeavesNone() throws IOException {
        host.grantStorage(true);
        List<Intent> errors = host.broadcasts(PREFIX + "ERROR");
        Audio470568 activity = launch();
        context(activity, 2, 1);
        context(activity, 2, 1);
        assertEquals(1, soundRows(activity));
        assertArrayEquals(read(activity.getAssets().open("audio/wren.wav")), read(activity.getContentResolver()
                .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION))));

        savePlaylist("lost.wav", "Lost", "FILE");
        // A fresh launch is needed so that the screen reads the playlist saved just above, where
        // index 0 is lost.wav.
        context(launch(), 2, 0);
        assertEquals(1, errors.size());
        assertEquals(1, soundRows(activity));
    }

    /**
     * Counts every row in the external audio table, with no selection, so any stray copy is
     * counted.
     */
    private static int soundRows(Audio470568 activity) {
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    /**
     * This playlist puts a live stream at index 0 and robin.wav at index 1. Index 7 lies outside
     * it, so that request is refused as a missing track.
     */
    @Test
    public void eachRefusalShowsItsToast() throws IOException {
        host.grantStorage(true);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio470568/playlist_0";
        new Playlist.Loader(builder.withTrackItems(new String[]{"http://127.0.0.1:1/live", "robin.wav"},
                new String[]{"Live", "Robin"}, new String[0], new String[]{"LIVE_STREAM", "FILE"}).build())
                .save(host.app, "Audio470568_playlist.json");
        Audio470568 activity = launch();
        context(activity, 2, 7);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        context(activity, 2, 0);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With no phone type reported, even a valid file track is refused as a ringtone.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        context(activity, 1, 1);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // Read-only external storage counts as no storage, so the alarm copy is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        context(activity, 3, 1);
        assertEquals("No storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());
        // None of the refusals above may have set any default sound.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        }
    }

    /**
     * With write-settings access refused, an alarm request shows a dialog. Pressing negative and
     * then receiving result 50 while access is still refused leaves the alarm unset. Pressing
     * positive opens MANAGE_WRITE_SETTINGS with request code 50. Once access is allowed,
     * delivering that result repeats the pending request without another menu selection.
     */
    @Test
    public void writeSettingsAccessIsAskedForAndItsResultRepeatsTheRequest() {
        host.grantStorage(true);
        host.allowWriteSettings(false);
        Audio470568 activity = launch();
        context(activity, 3, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        // Result code 0 is RESULT_CANCELED in both halves, so the outcome depends on the access
        // state and not on the result code.
        activity.onActivityResult(50, 0, null);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        context(activity, 3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        host.allowWriteSettings(true);
        activity.onActivityResult(50, 0, null);
        host.settle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
    }

    /**
     * Without storage permission, the notification request asks for the permission with request
     * code 2, and a denial leaves the sound unset. When a rationale is due, its dialog comes
     * first, and pressing positive asks again with code 2. Granting the permission then applies
     * the pending request for track 1.
     */
    @Test
    public void theStoragePermissionIsRequestedWithItsRationaleAndItsResultIsApplied() {
        host.grantStorage(false);
        Audio470568 activity = launch();
        context(activity, 2, 0);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        host.answerPermissions(activity, false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        context(activity, 2, 1);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage access is needed to save the sound.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        host.answerPermissions(activity, true);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    /**
     * The share action sends ACTION_SEND with the text "Listening to" followed by the track title.
     * The options-menu share uses the track last clicked in the list, which here is index 2, Owl.
     */
    @Test
    public void shareSendsTheTrackDescription() {
        Audio470568 activity = launch();
        context(activity, 4, 1);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Wren", shared.getStringExtra(Intent.EXTRA_TEXT));

        activity.onItemClick(2);
        host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Owl", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsProgressThenTheTracksInfoAndCancellingStopsIt() {
        Audio470568 activity = launch();
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        // Selecting without settling keeps the progress dialog on screen long enough to cancel it.
        activity.onContextItemSelected(info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        host.settle();
        assertFalse(activity.showingTrackInfo);

        // A request that is allowed to settle replaces the progress dialog with the info dialog.
        context(activity, 6, 1);
        assertTrue(activity.showingTrackInfo);
        assertEquals("Wren", infoText(R.id.title_text));
        assertEquals("A middle tone", infoText(R.id.description_text));
    }

    @Test
    public void aFilesTagsAndALiveStreamsStatusPageFillTheTrackInfoAndAnUnreadablePageIsNotFetchedAgain() throws IOException {
        // The retriever shadow returns this title for the path, and the info title joins the
        // playlist title and the tag title with a blank line.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/tagged.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn chorus");
        savePlaylist("/sdcard/tagged.wav", "Tagged", "FILE");
        context(launch(), 6, 0);
        assertEquals("Tagged\n\nDawn chorus", infoText(R.id.title_text));

        // Port 0 lets the system choose a free port for the live-stream status server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda, which needs an effectively final variable,
        // see the page change later. The numbers map to the text below: 12 listeners, 30 peak, 100
        // maximum, 9 unique and 128 kbps. The rest of the line, comma included, is the song title.
        String[] status = {"<html><body>12,1,30,100,9,128,Blackbird, live</body></html>"};
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] page = status[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            // The status page is fetched from /7.html on the stream's host and port. The server
            // has no other context, so the request count shows each fetch.
            savePlaylist("http://127.0.0.1:" + port + "/stream", "Live", "LIVE_STREAM");
            context(launch(), 6, 0);
            assertEquals("Live\n\nBlackbird, live", infoText(R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                    infoText(R.id.shoutcast_text));

            // The first screen made one request, this screen's first info request makes the
            // second, and the repeat on the same screen makes none. An unreadable page leaves only
            // the playlist title.
            status[0] = "Server down";
            Audio470568 activity = launch();
            context(activity, 6, 0);
            assertEquals("Live", infoText(R.id.title_text));
            context(activity, 6, 0);
            assertEquals("Live", infoText(R.id.title_text));
            assertEquals(2, requests.get());
        } finally {
            // The server is stopped in a finally block, so its port is released even when an
            // assertion fails.
            server.stop(0);
        }
    }
}
