/*
 * Exercises the audio cache end to end through a real local HTTP server, the main screen's track
 * context menu and the cache and audio services run by AndroidHost. Before each test a three-track
 * playlist is saved: a 40000-byte audio song, a page of the same size served as text/html, and the
 * bundled robin.wav. context() runs a menu action on a track and settles, then the tests check
 * cache states, files on disk, playback and the download notification.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * A new host per test resets the app's static state, so the tests do not affect one another.
     */
    private final AndroidHost host = new AndroidHost();
    private HttpServer server;
    private String song;
    private String page;

    @Before
    public void serveTracks() throws IOException {
        // Port 0 lets the system pick a free port; song and page are built from whichever port was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg");
        // Same size as the song but with an HTML content type, which the cache rejects as a
        // download (see aResponseOfARefusedTypeIsAnError).
        serve("/page.mp3", "text/html; charset=utf-8");
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.mp3";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio470568/playlist_0";
        // The playlist order makes track 0 the song, track 1 the page and track 2 robin.wav in the
        // context calls and AutoPlayTrack below.
        new Playlist.Loader(builder.withTrackItems(new String[]{song, page, "robin.wav"},
                new String[]{"Song", "Page", "Robin"}, new String[]{"", "", ""}, new String[]{"FILE", "FILE", "FILE"})
                .build()).save(host.app, "Audio470568_playlist.json");
    }

    private void serve(String path, String type) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A fixed length of 40000 is what the file-size and notification-progress assertions
            // compare against.
            exchange.sendResponseHeaders(200, 40000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[40000]);
            }
        });
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private ActivityController<Audio470568> launch() {
        return host.launch(new Intent(Intent.ACTION_MAIN).setClassName(host.app, Audio470568.class.getName())
                .putExtra("fromNotification", true));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * The group selects the menu action and the item id is the track index. As the tests use them:
     * 11 downloads and plays, 12 prefetches, 13 cancels, 18 resets the position and 19 deletes.
     */
    private void context(Audio470568 activity, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private File localFile(String uri) {
        // Resolves the track's cached file from the path its cache entry holds.
        return new File(cache().getLocalPath(cache().getItem(uri).localFile));
    }

    @Test
    public void downloadingPlaysTheTrackFromTheCacheAndTheNotificationFollowsIt() {
        Audio470568 activity = launch().get();
        context(activity, 11, 0);

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(song).state);
        assertTrue(cache().getItem(song).pinned);
        assertEquals(40000, localFile(song).length());
        AudioService audio = host.service(AudioService.class);
        assertEquals("Song", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        NotificationCompat.Builder builder = ReflectionHelpers.getField(cache(), "notificationBuilder");
        // The notification's progress maximum equals the body's Content-Length, which is 40000.
        assertEquals(40000, builder.build().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Once the download finishes, the cache service is no longer in the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void prefetchDeleteAndCancelAQueuedDownload() {
        Audio470568 activity = launch().get();
        context(activity, 12, 0);
        assertTrue(localFile(song).exists());
        // A prefetch downloads the song without starting playback.
        assertTrue(host.service(AudioService.class).isStopped());

        context(activity, 19, 0);
        assertFalse(localFile(song).exists());
        assertFalse(cache().getItem(song).pinned);
        assertEquals(CacheItem.CacheState.READY, cache().getItem(song).state);

        RoboMenuItem prefetch = new RoboMenuItem(0);
        prefetch.setGroupId(12);
        // Selected without settling, so the download is still QUEUED when cancel (13) runs and
        // nothing reaches the disk.
        activity.onContextItemSelected(prefetch);
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(song).state);
        context(activity, 13, 0);
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(song).state);
        assertFalse(localFile(song).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aTrackAlreadyInTheCacheLeavesNoDownloadNotificationBehind() {
        Audio470568 activity = launch().get();
        context(activity, 12, 0);
        // A second prefetch of a track already cached leaves it READY; no new download starts.
        context(activity, 12, 0);
        assertEquals(CacheItem.CacheState.READY, cache().getItem(song).state);

        // Even the refused page download ends with the service out of the foreground.
        context(activity, 12, 1);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aResponseOfARefusedTypeIsAnError() {
        // Listening starts before the launch so that the error broadcast is captured.
        List<Intent> errors = host.broadcasts(PREFIX + "AudioCache.broadcast.ERROR");
        context(launch().get(), 12, 1);

        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(page).state);
        assertFalse(localFile(page).exists());
        Intent error = errors.get(errors.size() - 1);
        // The error names the refused content type and the uri of the file.
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, error.getStringExtra(PREFIX + "extra.FILE"));
    }

    @Test
    public void resettingAPositionClearsItAndSeeksThePlayingTrackBack() {
        Audio470568 activity = launch().get();
        // Stores 5000 ms for the page; reset (18) on track 1 brings it back to 0.
        cache().setProgress(page, 5000);
        context(activity, 18, 1);
        assertEquals(0, cache().getItem(page).progress);

        activity.onItemClick(0);
        host.settle();
        AudioService audio = host.service(AudioService.class);
        audio.seekTo(2000);
        context(activity, 18, 0);
        // Resetting the track that is playing seeks it back near the start, from 2000 to under 100
        // ms.
        assertTrue(audio.getCurrentPosition() < 100);
    }

    @Test
    public void withoutTheBoundCacheServiceTheScreenSendsItsActions() {
        Audio470568 activity = launch().get();
        // With no bound service, the screen has to send intents instead; the results asserted are
        // the same as through the binder.
        ReflectionHelpers.setField(activity, "cacheService", null);
        context(activity, 11, 0);
        assertTrue(localFile(song).exists());
        assertEquals("Song", host.service(AudioService.class).getCurrentItem().title);

        context(activity, 19, 0);
        assertFalse(localFile(song).exists());
    }

    @Test
    public void theCacheIsSavedLoadedAndMergedThroughItsFiles() throws IOException {
        AudioCacheMap own = new AudioCacheMap(16, null);
        own.setState("http://old/a.mp3", CacheItem.CacheState.DOWNLOADED);
        // A cache written under the playlist's own file name is merged in at launch and the file
        // deleted, while the service records that this file was loaded.
        own.write(host.app.getFileStreamPath("Audio470568_cache.dat"));
        Audio470568 activity = launch().get();
        assertTrue(cache().hasEntry("http://old/a.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio470568_cache.dat").exists());
        assertTrue(AudioCacheService.isCacheFileLoaded(cache(), "Audio470568_cache.dat"));

        context(activity, 12, 0);
        File shared = host.app.getFileStreamPath("audio_cache.dat");
        assertTrue(shared.exists());
        shared.delete();
        // With ONLY_IF_CHANGED and nothing changed since the last save, the deleted shared file is
        // not written again.
        host.start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertFalse(shared.exists());
        host.start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        AudioCacheMap saved = AudioCacheMap.read(shared);
        assertTrue(saved.isCached(song));
        assertTrue(saved.hasEntry("http://old/a.mp3"));

        saved.setState("http://new/b.mp3", CacheItem.CacheState.DOWNLOADED);
        saved.write(shared);
        // LOAD_CACHE merges entries added to the shared file into the running cache.
        host.start(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        assertTrue(cache().isCached("http://new/b.mp3"));

        // A download given its own cache file name records the entry in that file only, leaving
        // the running cache's entries untouched.
        host.start(new Intent(host.app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", page)
                .putExtra(PREFIX + "extra.TO_PATH", new File(host.app.getCacheDir(), "page.mp3").getPath())
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("other.dat")).isCached(page));
        assertFalse(cache().hasEntry(page));

        // A second host resets the static fields as a new process would, and the song is found
        // again from the shared file.
        AndroidHost newProcess = new AndroidHost();
        newProcess.launch();
        assertTrue(newProcess.service(AudioCacheService.class).isCached(song));
    }

    @Test
    public void theSyncDropsLostDownloadsPinsKeptOnesAndShowsThePlayingTrack() throws IOException {
        ActivityController<Audio470568> controller = host.launch(new Intent(Intent.ACTION_MAIN)
                .setClassName(host.app, Audio470568.class.getName()).putExtra("AutoPlayTrack", 2));
        // Entries are set directly: the song as downloaded with a real file, the page as
        // downloaded with no file, and robin.wav, the track playing from AutoPlayTrack 2, in state
        // NONE.
        AudioCacheMap map = cache().cache;
        map.setState(song, CacheItem.CacheState.DOWNLOADED);
        map.setPath(song, map.allocatePath(song));
        new File(map.getDirectory()).mkdirs();
        new File(map.getPath(song)).createNewFile();
        map.setState(page, CacheItem.CacheState.DOWNLOADED);
        map.setPath(page, map.allocatePath(page));
        map.setState("robin.wav", CacheItem.CacheState.NONE);

        // Leaving the screen and coming back triggers the sync checked below.
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        assertTrue(cache().getItem(song).pinned);
        assertEquals(CacheItem.CacheState.NONE, cache().getItem(page).state);
        assertEquals(CacheItem.CacheState.PLAYING, cache().getItem("robin.wav").state);

        // Pausing, then the next leave-and-return, makes the sync report the playing track as
        // PAUSED.
        controller.get().findViewById(R.id.pause).performClick();
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        assertEquals(CacheItem.CacheState.PAUSED, cache().getItem("robin.wav").state);
    }
}
