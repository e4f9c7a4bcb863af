/*
 * Maps each track key to a CacheItem in a LinkedHashMap, whose insertion order makes the first
 * entries the oldest. Every method that creates an entry goes through entry(), which evicts past
 * the capacity. Eviction deletes the evicted entry's file and reports the result to
 * deleteListener. Access is guarded by the map's own monitor. statusListener is called outside
 * that monitor. read() and write() turn the whole map into one JSON object and back, keyed by
 * track key, with one field per CacheItem field.
 */
package com.mivorio.dev711371.app906305;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.StatusListener;

/**
 * The audio cache's records, by key (the track's URL): status, whether the download is kept, the
 * file in the cache folder and the stored playback position. The loader, the saver and the
 * updater keep a map in a private file of the app. Past its capacity the map forgets its oldest
 * entries and deletes their files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean okay);
    }

    /**
     * Stands for "no map"; compared by reference.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called during eviction, under the map's monitor, once for each evicted entry that had a file
     * name.
     */
    public DeleteListener deleteListener;
    /**
     * Notified by setStatus after the lock is released; maps made by read() start with none.
     */
    public StatusListener.Callback statusListener;
    /**
     * The largest number of entries kept; EMPTY has 0, so any entry added to it is evicted at
     * once.
     */
    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's entries into this one; where both have a key, this entry keeps what
     * it knows of the file (cached, file name) and takes the other's newer status and progress.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map's entries are copied under its own lock, then merged from the copy, so
        // later changes to other do not reach this loop.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item == null) {
                // New keys take the other map's CacheItem object itself, not a copy, so both maps
                // then share that entry.
                items.put(entry.getKey(), entry.getValue());
            } else {
                item.status = entry.getValue().status;
                item.progress = entry.getValue().progress;
            }
        }
        // Merging can push the map past its capacity; the oldest entries, which may be this map's
        // own, are evicted.
        evict();
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * The key's download is kept in the cache: whether its file is still there is the caller's
     * to check.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached && !item.fileName.isEmpty();
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        // The listener runs after the monitor is released, so a slow listener does not block other
        // threads using the map.
        if (statusListener != null) statusListener.setStatus(key, status);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        entry(key).cached = pinned;
    }

    /**
     * The path of the key's file, or "" when it has none. A bare file name, as CacheItem.fileName
     * holds, gives that file's path in the cache folder.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // With no entry, the key itself is tried as a file name. A URL key contains "/", so it
        // gives "", while a bare name such as "a.mp3" gives <cacheDir>/audio/a.mp3.
        String name = item != null ? item.fileName : key;
        if (name == null || name.isEmpty() || (item == null && name.contains("/"))) return "";
        return new File(getCacheDir(), name).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last path segment is stored, so "/x/y/audio/ab-12.mp3" is kept as "ab-12.mp3"
        // and resolved against the current cache folder later.
        entry(key).fileName = new File(path).getName();
    }

    /**
     * A new file path in the cache folder for the URL's download, with the URL's file extension.
     */
    public synchronized String newTempPath(String url) {
        // Everything after the last '/', or the whole URL when it has none.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The extension keeps only dots, letters and digits. For example, "ep.mp3?v=2" gives
        // ".mp3v2", and a name without a dot gives no extension.
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        String path = new File(getCacheDir(), Integer.toHexString(url.hashCode()) + "-"
                + System.nanoTime() + extension).getPath();
        // Creating the entry here can evict older ones.
        entry(url).tempPath = path;
        return path;
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    public String getCacheDir() {
        return new File(MivorioApplication.getContext().getCacheDir(), "audio").getPath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() rather than null.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Stores the key's playback position.
     */
    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            // The progress is set under the lock; setStatus then takes the lock again and notifies
            // the listener outside it.
            entry(key).progress = progress;
        }
        setStatus(key, status);
    }

    /**
     * Callers must hold the monitor, because this reads and changes items.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // A new entry is the newest in insertion order, so eviction removes older ones first
            // and never the one just made, unless the capacity is 0.
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Removes from the oldest end until size <= capacity. For example, with capacity 2 and
        // entries A, B, C, only A is removed.
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String name = entry.getValue().fileName;
            if (!name.isEmpty()) {
                File file = new File(getCacheDir(), name);
                // A file that is already gone counts as a successful delete.
                boolean okay = !file.exists() || file.delete();
                if (deleteListener != null) deleteListener.onDeleteResult(entry.getKey(), file.getPath(), okay);
            }
        }
    }

    /**
     * Reads a map from the app's private file. Throws FileNotFoundException when there is none,
     * and IOException when the file holds no map.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // The whole file is read into memory before parsing, since JSONObject needs the
            // complete text.
            for (int n; (n = in.read(buffer)) != -1; ) text.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                // Entries go through entry(), so a file with more entries than the default
                // capacity loses the first ones read, and their files are deleted.
                CacheItem item = map.entry(key);
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // reported below as an IOException.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.cached = entry.getBoolean("cached");
                item.fileName = entry.getString("fileName");
                item.tempPath = entry.getString("tempPath");
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file.
     */
    public void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Only building the JSON holds the lock; the file is written after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("status", item.status.name())
                            .put("cached", item.cached)
                            .put("fileName", item.fileName)
                            .put("tempPath", item.tempPath)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file's earlier contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
