/*
 * Keeps entries in an access-ordered LinkedHashMap whose removeEldestEntry drops the least
 * recently used entry once the size passes maxSize, deleting its file if it was downloaded.
 * Readers give CacheItem.empty() for unknown URIs, while setters create entries on first use
 * through itemFor. All of them lock on the map. Status changes reach statusListener outside the
 * lock. toJson and readJson give the JSON form used to save, load and merge.
 */
package com.mivorio.dev936288.app1072780;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's index: URI to CacheItem, at most maxSize items, the least recently used
 * dropped first together with its downloaded file. Safe to use from any thread. Saved and loaded
 * as JSON by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {

    /** Told of each downloaded file the map deletes when it drops an item. */
    public interface CacheEventListener {
        /**
         * succeeded is File.delete's result, false when the file was already gone or could not be
         * removed.
         */
        void onFileDeleted(String fromUri, String toPath, boolean succeeded);
    }

    /**
     * With maxSize 0 every item put in is removed at once, along with any downloaded file it
     * names.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once into a local before use, so a change between the null check and the call does no
     * harm.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile CacheEventListener eventListener;
    private final Map<String, CacheItem> items;
    /**
     * Last number handed out by createFileName; it only grows.
     */
    private long lastFileNumber;

    public AudioCacheMap(final int maxSize, CacheEventListener eventListener) {
        this.eventListener = eventListener;
        // Access order true: get and put move an entry to the end, so the eldest is the least
        // recently used. 16 and 0.75 are the usual HashMap defaults.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put, and at most one entry is dropped per put. With maxSize
                // 2, putting a third URI drops the one used longest ago.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem dropped = eldest.getValue();
                // Only a downloaded item with a file name has a file to delete; other items are
                // dropped quietly.
                if (dropped.cached && dropped.fileName.length() > 0) {
                    String path = pathOf(dropped);
                    boolean deleted = new File(path).delete();
                    CacheEventListener listener = AudioCacheMap.this.eventListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // The entry is dropped even when its file could not be deleted.
                return true;
            }
        };
    }

    /** The shared folder downloaded tracks are kept in. */
    public String getDirectory() {
        // The external storage Podcasts folder plus a subfolder named by the package; the folder
        // is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "com.mivorio.dev936288.app1072780").getAbsolutePath();
    }

    private String pathOf(CacheItem item) {
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * The put counts as an access and can drop the eldest entry when the map is over maxSize.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The downloaded file of a URI in the screens' shared cache (audio_cache.dat), or "" when none. */
    static String sharedCachePath(String uri) {
        // When no map is registered under that name, the result is "".
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        return cache != null && cache.isDownloaded(uri) ? cache.getPath(uri) : "";
    }

    /**
     * Unknown URIs give CacheItem.empty() rather than null, and get marks a known URI as most
     * recently used.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * containsKey leaves the access order unchanged, unlike getItem.
     */
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** Full path of the item's file, or "" when it has none. */
    public synchronized String getPath(String uri) {
        CacheItem item = getItem(uri);
        // File name "audio_5.mp3" gives the directory path followed by "/audio_5.mp3".
        return item.fileName.length() > 0 ? pathOf(item) : "";
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /** Sets the status, adding the item when it is new, and tells the status listener. */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        // The listener is called after the lock is released, so it never runs while this map is
        // locked.
        synchronized (this) {
            itemFor(uri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** A new file name, different on every call, keeping the URI's extension. */
    public synchronized String createFileName(String uri) {
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 && last.length() - dot <= 5 ? last.substring(dot) : "";
        // The current time in ms, but at least one above the last number, so two calls in the same
        // millisecond differ: last 1000 and clock 1000 give 1001.
        lastFileNumber = Math.max(lastFileNumber + 1, System.currentTimeMillis());
        return "audio_" + lastFileNumber + extension;
    }

    public synchronized void setFileName(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).cached = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    /**
     * Two separate locks: another thread can act between setting the progress and setting the
     * status.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** Takes in the other map's items; where both hold a URI, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's JSON is taken before this map is locked, so both locks are never held at
        // once.
        JSONObject json = other.toJson();
        synchronized (this) {
            try {
                // Each item is put, replacing same URIs whole, and the puts can drop this map's
                // eldest entries past maxSize.
                readJson(json);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Iterating entrySet leaves the access order unchanged.
     */
    synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The status is saved by enum name and read back with valueOf, so renaming a
                // constant makes old files fail to load.
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("cached", item.cached)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Every field is required: a missing key throws JSONException, an unknown status
     * IllegalArgumentException. Items read before the failure stay in the map.
     */
    synchronized void readJson(JSONObject json) throws JSONException {
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject saved = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheStatus.valueOf(saved.getString("status"));
            item.cached = saved.getBoolean("cached");
            item.fileName = saved.getString("fileName");
            item.progress = saved.getInt("progress");
            // An existing item under the same URI is replaced whole, not merged field by field.
            items.put(uri, item);
        }
    }
}
