/*
 * Keeps per-URI download records for the audio cache in insertion order and persists them as a
 * JSON array. Setters create an entry on demand through entry(), which may evict first. They
 * change the entry under the map's lock and notify statusListener only after the lock is released.
 * Entries store only a file name, and getPath rebuilds the full path under a fixed folder of
 * external storage. read and write move a map to and from a JSON file, and mergeFrom folds one map
 * into another.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track URI. Each change is reported to statusListener. Past
 * its capacity the oldest entry that is not pinned is dropped and its file deleted, which is
 * reported to deleteListener.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every new key evicts the oldest unpinned entry before it is added, so this
     * map keeps its pinned entries plus at most one other.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once per change, after the lock is released; it may be null.
     */
    PendingTask.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    /**
     * The order is insertion order, not access order: updating a key keeps its place, so the
     * oldest entry is the one added first.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /** A downloaded copy is kept for the key. */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A pinned entry counts as cached whatever its state.
        return item != null && (item.pinned || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets an empty item, which is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        changed(key);
    }

    void setPinned(String key, boolean pinned) {
        synchronized (this) {
            entry(key).pinned = pinned;
        }
        changed(key);
    }

    void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        changed(key);
    }

    void setProgressState(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.state = state;
        }
        changed(key);
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Example: localFile "a.mp3" gives <directory>/a.mp3; no entry, or an empty name, gives
        // "".
        return item == null || item.localFile.isEmpty() ? "" : new File(getDirectory(), item.localFile).getPath();
    }

    void setPath(String key, String path) {
        synchronized (this) {
            // Only the last path component is kept, so "/x/y/a.mp3" is stored as "a.mp3" and later
            // rebuilt under getDirectory().
            entry(key).localFile = new File(path).getName();
        }
        changed(key);
    }

    /** A path in the cache directory for the key's download, named after the URI's last segment. */
    String allocatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones/files/audio_cache").getPath();
    }

    synchronized String getName(String key) {
        return getItem(key).localFile;
    }

    /** Takes every entry of the other map, replacing its own for the same key. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock and merged under this one, so the two
            // locks are never held together. Merged entries skip the capacity check, fire no
            // listener, and keep sharing their CacheItem objects with the other map.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // If every entry is pinned, nothing is evicted and the map grows past its capacity.
            if (items.size() >= capacity) {
                evictOldest();
            }
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void evictOldest() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            if (!oldest.getValue().pinned) {
                iterator.remove();
                // Evicting an entry that has no file is not reported.
                if (!oldest.getValue().localFile.isEmpty()) {
                    File file = new File(getDirectory(), oldest.getValue().localFile);
                    // A file that is already gone counts as deleted.
                    boolean deleted = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(oldest.getKey(), file.getPath(), deleted);
                    }
                }
                return;
            }
        }
    }

    private void changed(String key) {
        PendingTask.StatusListener listener = statusListener;
        if (listener != null) {
            // getState takes the lock again, so it may report a state set after this change.
            listener.onStatusChanged(key, getState(key));
        }
    }

    /** Writes every entry: key, state, pinned, local file and progress. */
    synchronized void write(File file) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                        .put("pinned", item.pinned).put("localFile", item.localFile).put("progress", item.progress));
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
        try {
            JSONArray entries = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // Rows go through entry(). A file with more rows than the capacity therefore loses
                // its earliest unpinned rows while being read, and their files in the cache
                // directory are deleted.
                CacheItem item = map.entry(entry.getString("key"));
                // An unknown state name throws IllegalArgumentException and a missing field throws
                // JSONException; both become IOException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("pinned");
                item.localFile = entry.getString("localFile");
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
        return map;
    }
}
