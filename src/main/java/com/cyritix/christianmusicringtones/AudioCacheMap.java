package com.cyritix.christianmusicringtones;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by key, at most capacity of them: when a new item goes over the
 * capacity, the least recently used one is dropped, and its file deleted if it is cached. The
 * service, the saver, the loader and the updater use maps from their own threads, so every access
 * holds the map's lock. A map is stored as one JSON object a line, one line an item.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String filepath, boolean deleted);
    }

    /**
     * The shared empty placeholder. It holds no item: anything set on it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    FileDeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order (the true argument): each get or put moves its key to the end, so the eldest
     * entry is the least recently used. getItem, isCached and getPath count as uses; contains does
     * not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put that adds a key. With capacity 2, the third new key drops the
            // eldest. With capacity 0, as in EMPTY, the new item itself is dropped.
            if (size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only a cached item with a path has a file to delete; the listener learns whether the
            // delete succeeded.
            if (item.cached && item.path.length() > 0) {
                boolean deleted = new File(item.path).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(item.key, item.path, deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Creating is a put, so it can evict the eldest item. On EMPTY the new item is dropped right
     * after the put but still returned, so whatever the caller sets on it is lost.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    /**
     * Creates a missing item; a new item or another status is reported to the status listener.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        // Checked before item(), which would create the key.
        boolean isNew = !items.containsKey(key);
        CacheItem item = item(key);
        if (isNew || item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setStatusWithProgress(String key, int progress, CacheItem.Status status) {
        setStatus(key, status);
        item(key).progress = progress;
    }

    /**
     * Like setPath and setCached, creates a missing item without telling the status listener.
     */
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Empty string, not null, for an unknown key.
        return item != null ? item.path : "";
    }

    public synchronized String getFileName(String key) {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A known key returns the stored item itself, so changes to it change the map. An unknown
        // key gets a new detached item, and nothing is added.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Copies the other map's items into this one; where both hold a key, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies under the other map's lock and then puts under this one, so the two locks are
        // never held together. The item objects are shared, not copied.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Each put counts as a use and can evict this map's least recently used items,
            // deleting their files.
            items.putAll(copy);
        }
    }

    /**
     * The shared Ringtones folder, which needs no Context.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    /**
     * A file in the cache directory named after the URL's last path segment; when that file exists,
     * a number is added to the name.
     */
    public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a name such as ".mp3" whole as the base, with no extension. "one.mp3"
        // splits into one and .mp3, giving one-1.mp3, one-2.mp3 and so on.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Only names that exist now are skipped; nothing is created, so two calls made before
        // either file exists return the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        try {
            // Written least recently used first, and read puts them back in file order, so the
            // order survives a round trip.
            for (CacheItem item : items.values()) {
                JSONObject json = new JSONObject();
                json.put("key", item.key);
                json.put("path", item.path);
                json.put("status", item.status.name());
                json.put("progress", item.progress);
                json.put("cached", item.cached);
                writer.write(json.toString());
                writer.write('\n');
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Flushes but does not close; the caller owns the stream.
        writer.flush();
    }

    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        // No delete listener here, but if the file holds more items than capacity, the eldest are
        // still dropped and their cached files deleted.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            // A blank line makes new JSONObject throw, which fails the whole read. The stream is
            // not closed here.
            for (String line; (line = reader.readLine()) != null; ) {
                JSONObject json = new JSONObject(line);
                CacheItem item = new CacheItem();
                item.key = json.getString("key");
                item.path = json.getString("path");
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // caught below with the JSON errors.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                item.cached = json.getBoolean("cached");
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
