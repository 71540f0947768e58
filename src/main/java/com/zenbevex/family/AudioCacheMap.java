/*
 * Keeps one CacheItem per track URI in an access-ordered LinkedHashMap, so it works as a
 * least-recently-used cache. Adding an entry beyond maxSize evicts the oldest one, deletes that
 * entry's file from the static directory shared by every map, and tells mapListener. Public
 * accessors lock on the map instance; setStatus tells statusListener after releasing the lock.
 * writeFile and readFile move the whole map to and from JSON in the app's file storage, and merge
 * copies another map's entries in.
 */
package com.zenbevex.family;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks, keyed by URI, at most maxSize of them: adding one more drops the least
 * recently used, and deletes its file. Its files lie in one directory of the app's storage.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onFileDeleted(String key, String file, boolean deleted);
    }

    /**
     * With maxSize 0, any entry put here makes the size 1, which is over 0, so it is evicted at
     * once and the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** the directory of the downloaded files, set by AudioCacheService */
    private static String directory = "";

    /**
     * Both listeners are volatile and copied to a local before use, so a listener cleared on
     * another thread between the null check and the call is still called safely with the copy.
     */
    public volatile StatusListener statusListener;
    public volatile CacheMapListener mapListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, CacheMapListener mapListener) {
        this.maxSize = maxSize;
        this.mapListener = mapListener;
        // The third argument true selects access order: each get or put moves the entry to the
        // end, so the eldest entry is the least recently used; containsKey does not reorder.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put that adds a key; e.g. with maxSize 3, the fourth distinct
                // key makes size 4, so the eldest entry is evicted, one entry per put.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                // Runs inside put, so when called from a synchronized method the file is deleted
                // and mapListener is called while this map's lock is held.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Static, so every map, EMPTY included, resolves file names against the same directory.
     */
    static void setDirectory(File dir) {
        directory = dir.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    private void evict(String key, CacheItem item) {
        // An empty file name means no file is recorded; the listener hears only about files that
        // existed, with whether the delete succeeded.
        if (item.fileName.length() > 0) {
            File file = new File(directory, item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                CacheMapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /**
     * Callers hold the lock; the get counts as a use, and a newly created item can push the least
     * recently used entry out.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key yields CacheItem.empty() without adding an entry, unlike obtain.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The change is made under the lock, but the listener is called after it is released, and only
     * when the status actually differed; an unknown key gets an entry.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).flagged = flag;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * Takes the lock twice, once for each step, so the two updates are not one atomic change.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /** A track is downloaded once its file has been found on disk. */
    public synchronized boolean isDownloaded(String key) {
        // Reports the flagged mark, which setFlag and the updater set; it does not check the disk
        // itself.
        return getItem(key).flagged;
    }

    /** The full path of a track's file, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        String name = getItem(key).fileName;
        // E.g. file name "1a2b.mp3" gives directory + "/1a2b.mp3".
        return (name.length() > 0) ? new File(directory, name).getAbsolutePath() : "";
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last path component is kept, e.g. "/any/dir/1a2b.mp3" becomes "1a2b.mp3", so
        // the file is always looked up in the shared directory.
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** A path in the cache's directory for a track's file: its URI's hash and its extension. */
    public String createFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0) ? name.substring(dot) : "";
        return new File(directory, Integer.toHexString(key.hashCode()) + extension).getAbsolutePath();
    }

    /** Takes in the other map's items that this one lacks, and the other's downloads. */
    public void merge(AudioCacheMap other) {
        // The other map is snapshotted under its own lock, which is released before this map's
        // lock is taken, so two maps merging into each other never hold both locks at once.
        LinkedHashMap<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // The copy holds the same CacheItem objects, so after the put both maps share
                // them; each put can evict from this map.
                if (mine == null || (!mine.flagged && entry.getValue().flagged)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the map to a file of the app's storage, through a temporary file. */
    void writeFile(Context context, String name) throws IOException {
        // The JSON is built under the lock; the file is written after the lock is released.
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                json.put("maxSize", maxSize);
                JSONArray array = new JSONArray();
                // Iterating the entry set does not reorder entries; items are written from least
                // to most recently used, and readFile's puts rebuild that order.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("status", item.status.name())
                            .put("flagged", item.flagged)
                            .put("size", item.size));
                }
                json.put("items", array);
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
        File temp = context.getFileStreamPath(name + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        // The rename happens only after a complete write, so a failed write throws before the
        // previous file is touched; a failed rename throws too.
        if (!temp.renameTo(context.getFileStreamPath(name))) {
            throw new IOException("unable to write " + name);
        }
    }

    /** Reads a map from a file of the app's storage; FileNotFoundException when there is none. */
    static AudioCacheMap readFile(Context context, String name) throws IOException {
        // openFileInput's FileNotFoundException passes through untouched, because the catch below
        // handles only JSON and argument errors.
        try (InputStream in = context.openFileInput(name)) {
            JSONObject json = new JSONObject(Playlist.readText(in));
            // maxSize is read first, so if the file holds more items than that, the earliest items
            // read are evicted and their files deleted.
            AudioCacheMap map = new AudioCacheMap(json.getInt("maxSize"), null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject saved = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = saved.getString("fileName");
                // An unknown status name makes valueOf throw IllegalArgumentException, which the
                // catch turns into an IOException.
                item.status = CacheItem.Status.valueOf(saved.getString("status"));
                item.flagged = saved.getBoolean("flagged");
                item.size = saved.getInt("size");
                // Items are put without locking because the new map is not yet visible to other
                // threads.
                map.items.put(saved.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
