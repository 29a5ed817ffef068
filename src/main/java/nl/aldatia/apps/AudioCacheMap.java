/*
 * Keeps a download record per address, in insertion order, and stores the records as a JSON array
 * in the app's files. Setters create a record on first use through itemFor; getters never create
 * one and return defaults instead. setState and setFlag change the record under the lock, but they
 * call listeners and delete files only after releasing it. merge copies the other map through
 * JSON, so no items are shared. readFile and fromJSON build maps with no listeners, and callers
 * attach listeners afterwards.
 */
package nl.aldatia.apps;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's record: a CacheItem for each track address it knows. The audio cache
 * service and the screens change it from the main thread and background tasks, so every access
 * is synchronized. Status changes go to statusListener; a cached file given up is deleted and
 * the result goes to mapListener.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleteResult(String filename, String cachePath, boolean result);
    }

    /** A map that stands for "no cache yet". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told whether a file that setFlag gave up was deleted; when null, nobody is told.
     */
    MapListener mapListener;
    /**
     * Told of every change that setState makes; it is read under the lock and called outside it.
     */
    AudioCacheController.Listener statusListener;

    /**
     * Keyed by the track's address. The LinkedHashMap keeps the order in which addresses were
     * first added, which is also the order toJSON writes.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * The folder downloads go to: the app's own folder in external storage, which needs no
     * storage permission.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/"
                + Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * A path in the download folder for an address: its hash, to keep names apart, and its last
     * part, to keep the file's extension.
     */
    String createCachePath(String url) {
        // The query and fragment are cut first, then everything up to the last slash. Characters
        // other than letters, digits, dot, underscore and dash become underscores. Example: an
        // address ending in "/ep 1.mp3?t=5" gives "<hex of its hashCode>-ep_1.mp3"; an address
        // ending in a slash gives only the hash and a dash.
        String last = url.replaceFirst("[?#].*$", "");
        last = last.substring(last.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "-" + last).getPath();
    }

    /**
     * Every caller holds the lock. An unknown address gets a new, empty record that is stored at
     * once.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /** The item, or an empty one when the address is not in the cache. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The empty item is not stored, so asking never adds an address.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        // An unknown address reports NONE without being added.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    /** Where the address's file is, or "". */
    public synchronized String getCachePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String url, String path) {
        itemFor(url).path = path;
    }

    public synchronized void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    public void setState(String url, CacheItem.CacheState state) {
        AudioCacheController.Listener listener;
        synchronized (this) {
            CacheItem item = itemFor(url);
            // Setting the same state again changes nothing and notifies no one, so the listener
            // sees each change once.
            if (item.state == state) {
                return;
            }
            item.state = state;
            // The listener is copied under the lock and called after the lock is released, so its
            // code never runs while this map is locked.
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    /**
     * Marks the address's file as cached or not. A cached file that is given up while it is
     * still on disk is deleted.
     */
    public void setFlag(String url, boolean cached) {
        String path;
        synchronized (this) {
            CacheItem item = itemFor(url);
            // Only a change from true to false gives the file up; setting true, or setting false
            // again, deletes nothing.
            boolean giveUp = item.cached && !cached;
            item.cached = cached;
            path = giveUp ? item.path : null;
        }
        // The delete and the listener call happen outside the lock. Example: an item cached at
        // path p and then set to false deletes p and reports (url, p, true). With no file at p,
        // nothing is deleted or reported.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            if (mapListener != null) {
                mapListener.onDeleteResult(url, path, deleted);
            }
        }
    }

    /**
     * Takes in another map's items: those this map lacks, and cached ones where this map's item
     * is not cached.
     */
    public void merge(AudioCacheMap other) {
        JSONArray theirs;
        // The other map is copied to JSON under its own lock, and that lock is released before
        // this map's lock is taken, so the two are never held together.
        synchronized (other) {
            theirs = other.toJSON();
        }
        synchronized (this) {
            for (int i = 0; i < theirs.length(); i++) {
                // Items are rebuilt from JSON, so this map never shares an item object with the
                // other map.
                CacheItem item = fromJSON(theirs.optJSONObject(i));
                CacheItem mine = items.get(item.fileName);
                // Example: when mine is not cached and theirs is, theirs replaces mine whole, with
                // its path, state and progress. When both are cached, or theirs is not, mine
                // stays.
                if (mine == null || (item.cached && !mine.cached)) {
                    items.put(item.fileName, item);
                }
            }
        }
    }

    /** The items, for the cache file. */
    synchronized JSONArray toJSON() {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                JSONObject json = new JSONObject();
                json.put("key", item.fileName);
                json.put("path", item.path);
                json.put("cached", item.cached);
                json.put("state", item.state.name());
                json.put("progress", item.progress);
                array.put(json);
            }
        } catch (JSONException e) {
            // Turned into an unchecked exception so that callers need not handle JSONException.
            throw new IllegalStateException(e);
        }
        return array;
    }

    /**
     * Reads a cache file in the app's files.
     *
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read or is no cache file
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        // The whole file is read into one array sized by its length. The loop repeats because a
        // read may return fewer bytes than asked, and it stops at the end of the stream.
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0; ) {
                read += n;
            }
        } finally {
            in.close();
        }
        try {
            // An unknown state name makes valueOf throw IllegalArgumentException, so such a file
            // also counts as not a cache file.
            return fromJSON(new String(bytes, "UTF-8"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }

    /** Writes the map to a cache file in the app's files. */
    void writeFile(Context context, String filename) throws IOException {
        // The JSON is built before the file is opened, so a failure there leaves the old file
        // untouched; opening the stream replaces the file's contents.
        byte[] bytes = toJSON().toString().getBytes("UTF-8");
        OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * A map of the items a cache file holds.
     *
     * @throws JSONException when the text is not a cache file's
     */
    static AudioCacheMap fromJSON(String text) throws JSONException {
        JSONArray array = new JSONArray(text);
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            CacheItem item = fromJSON(array.getJSONObject(i));
            // A key that appears twice keeps the later item.
            map.items.put(item.fileName, item);
        }
        return map;
    }

    private static CacheItem fromJSON(JSONObject json) {
        // Missing fields fall back to defaults: "" for key and path, false for cached, NONE for
        // state and 0 for progress.
        CacheItem item = new CacheItem(json.optString("key"));
        item.path = json.optString("path");
        item.cached = json.optBoolean("cached");
        item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
        item.progress = json.optInt("progress");
        return item;
    }
}
