/*
 * Holds an ordered list of AudioItem tracks plus the current index, and works out which track
 * plays next from the shuffle and repeat modes. next and previous walk a play order that is either
 * plain index order or a stored permutation, redrawn when its size no longer matches the list.
 * PlaylistBuilder and Expander assemble a new playlist from parallel track arrays. Loader saves
 * and restores the whole object as JSON in the app's private files, and its volatile state lets
 * another thread cancel a read.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track, its play order (sequential or a shuffle order) and its
 * repeat mode.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistAutomatic {AUTOMATIC}

    /** MANUAL is a press of next; AUTOMATIC is the end of a track, which follows the repeat mode. */
    public enum TrackAdvance {MANUAL, AUTOMATIC}

    /** The assets folder that holds the bundled tracks. */
    static final String BUNDLED_FOLDER = "audio";

    String id;
    String name;
    String folder;
    String ownerClassName;
    PlaylistAutomatic playType;
    PlaylistBuilder.BuilderSourceType sourceType;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long createdTime;
    /**
     * Positions in this list are the indexes used by currentIndex, shuffleOrder and the adapter.
     */
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 under SHUFFLE; null until first needed or when read from JSON
     * without one.
     */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    String metadata;
    String settings;
    String options;
    String extras;
    /**
     * -1 means no current track; next() from -1 starts at the first entry of the play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that the loader has read. */
    Playlist(Loader loader, Context context) {
        // The loader must hold a playlist, set by its constructor or by a completed load, or this
        // throws.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        ownerClassName = loaded.ownerClassName;
        playType = loaded.playType;
        sourceType = loaded.sourceType;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        createdTime = loaded.createdTime;
        // The track list is copied, so later adds to either playlist do not reach the other, but
        // the AudioItem objects and the shuffleOrder list are shared.
        items = new ArrayList<>(loaded.items);
        shuffleOrder = loaded.shuffleOrder;
        state = loaded.state;
        metadata = loaded.metadata;
        settings = loaded.settings;
        options = loaded.options;
        extras = loaded.extras;
        currentIndex = loaded.currentIndex;
    }

    static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the value can differ by device configuration.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    int size() {
        // A null list counts as empty, which keeps every index check from throwing.
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        // The index must also be valid, so -1 is never current.
        return index == currentIndex && isValidIndex(index);
    }

    /** The same list: the same id. */
    boolean isSameAs(Playlist other) {
        // Two playlists without an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        // Each call draws a fresh random order, discarding the previous one.
        Collections.shuffle(shuffleOrder);
    }

    /** Track indexes in the order they play. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Tracks added or removed since the last shuffle leave the stored order the wrong
            // size, so a new order is drawn.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt on each call and never stored.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Makes the track after the current one current and returns its index. At a track's end one
     * track repeats under ONE_TRACK, and after the last one the list wraps under ALL_TRACKS and ends
     * (-1, the current track kept) under OFF; a manual advance always wraps.
     */
    int next(TrackAdvance advance) {
        if (size() == 0) {
            return -1;
        }
        // ONE_TRACK holds only for automatic advances; a manual next still moves on.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 for an index not in the order, so position becomes 0; with three tracks
        // in sequence and current 1, position is 2 and track 2 plays.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // With three sequential tracks and current 2, an automatic advance under OFF returns
            // -1 and keeps 2; under ALL_TRACKS, or on a manual advance, it wraps to 0.
            if (advance == TrackAdvance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Makes the track before the current one current, wrapping to the last, and returns it. */
    int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        // From the first entry, or from an index not in the order (indexOf -1 gives -2), the
        // position is negative and wraps to the last entry.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return currentIndex;
    }

    private static String string(JSONObject json, String key) throws JSONException {
        // isNull is true for a missing key as well as for JSON null, so absent fields come back as
        // null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    private JSONObject toJson() throws JSONException {
        JSONArray trackArray = new JSONArray();
        for (AudioItem item : items) {
            trackArray.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("contributors", item.contributors)
                    .put("producers", item.producers).put("authors", item.authors).put("type", name(item.type)));
        }
        // org.json drops a key whose value is put as null, so unset strings and enums are simply
        // absent from the file.
        return new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("ownerClassName", ownerClassName).put("playType", name(playType))
                .put("sourceType", name(sourceType)).put("shuffleMode", name(shuffleMode))
                .put("repeatMode", name(repeatMode)).put("createdTime", createdTime)
                .put("shuffleOrder", shuffleOrder == null ? null : new JSONArray(shuffleOrder))
                .put("state", name(state)).put("metadata", metadata).put("settings", settings)
                .put("options", options).put("extras", extras).put("currentIndex", currentIndex)
                .put("items", trackArray);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = string(json, "id");
        playlist.name = string(json, "name");
        playlist.folder = string(json, "folder");
        playlist.ownerClassName = string(json, "ownerClassName");
        playlist.playType = json.isNull("playType") ? null : PlaylistAutomatic.valueOf(json.getString("playType"));
        playlist.sourceType = json.isNull("sourceType") ? null
                : PlaylistBuilder.BuilderSourceType.valueOf(json.getString("sourceType"));
        // Unlike playType and sourceType, these three must be present and name a known constant:
        // getString throws JSONException and valueOf throws IllegalArgumentException, which load
        // turns into an IOException.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.createdTime = json.getLong("createdTime");
        if (!json.isNull("shuffleOrder")) {
            JSONArray order = json.getJSONArray("shuffleOrder");
            playlist.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
        }
        playlist.state = AudioService.PlaybackState.valueOf(json.getString("state"));
        playlist.metadata = string(json, "metadata");
        playlist.settings = string(json, "settings");
        playlist.options = string(json, "options");
        playlist.extras = string(json, "extras");
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray trackArray = json.getJSONArray("items");
        for (int i = 0; i < trackArray.length(); i++) {
            JSONObject track = trackArray.getJSONObject(i);
            // A track without a known type fails the whole read the same way.
            AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                    string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
            item.contributors = string(track, "contributors");
            item.producers = string(track, "producers");
            item.authors = string(track, "authors");
            playlist.items.add(item);
        }
        return playlist;
    }

    /** Builds a playlist; the track arrays are read in parallel, one track per file. */
    public static class PlaylistBuilder {
        public enum BuilderSourceType {RESOURCES}

        String id;
        String name;
        String ownerClassName;
        PlaylistAutomatic playType;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        BuilderSourceType sourceType;
        String metadata;
        String settings;
        String options;
        String extras;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(Context context) {
        }

        /**
         * The files array sets the track count; shorter parallel arrays leave titles and
         * descriptions null and the type FILE, so 3 files with 2 titles give a third track with a
         * null title.
         */
        PlaylistBuilder withTrackItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                addTrack(files, titles, descriptions, types, i);
            }
            return this;
        }

        private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // A type string that names no AudioItem.Type throws IllegalArgumentException.
            items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                    i < descriptions.length ? descriptions[i] : null,
                    i < types.length ? AudioItem.Type.valueOf(types[i]) : AudioItem.Type.FILE));
        }

        /**
         * The playlist gets its own copy of the tracks, the bundled folder and the current time as
         * createdTime; under SHUFFLE an order is drawn at once, and currentIndex stays -1.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = BUNDLED_FOLDER;
            playlist.ownerClassName = ownerClassName;
            playlist.playType = playType;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.createdTime = System.currentTimeMillis();
            playlist.items.addAll(items);
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Reads and writes a whole playlist as a file in the app's files folder. */
    public static class Loader {
        enum State {PENDING, RUNNING, COMPLETED, CANCELLED, FAILED}

        /**
         * Volatile so a CANCELLED set on another thread is seen by a running load.
         */
        volatile State state = State.PENDING;
        /** When the playlist read was saved. */
        long timestamp;
        private Playlist playlist;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the {"timestamp", "playlist"} object written by save. A missing file throws before
         * any state change, and a loader already cancelled returns without reading.
         */
        void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                // A cancel during parsing wins: the parsed playlist and timestamp are dropped and
                // the state stays CANCELLED.
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = State.COMPLETED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * Needs a playlist, from the constructor or a completed load; openFileOutput in private
         * mode replaces the file whole.
         */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString().getBytes(StandardCharsets.UTF_8));
                state = State.COMPLETED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist's tracks from the track arrays; cancel() stops it between two tracks. */
    public static class Expander {
        enum State {PENDING, RUNNING, COMPLETED, CANCELLED}

        volatile State state = State.PENDING;
        private final String id;
        private final String name;
        String metadata;
        String settings;
        String options;
        String extras;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Only sets the flag; expand sees it through the volatile state before each track.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Fills the builder with automatic, resource-sourced settings first. A cancel before the
         * call leaves the state CANCELLED and adds no tracks; a cancel midway stops before the
         * next track and returns the tracks added so far.
         */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.name = name;
            builder.playType = PlaylistAutomatic.AUTOMATIC;
            builder.sourceType = PlaylistBuilder.BuilderSourceType.RESOURCES;
            builder.metadata = metadata;
            builder.settings = settings;
            builder.options = options;
            builder.extras = extras;
            // Moving to RUNNING or COMPLETED only when not cancelled keeps a cancel seen here from
            // being overwritten.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                builder.addTrack(files, titles, descriptions, types, i);
            }
            if (!isCancelled()) {
                state = State.COMPLETED;
            }
            return builder;
        }
    }
}
