package com.bradavik.avengedsevenfold;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URI, in least recently used order. Once there are more than maxSize
 * entries, the least recently used unpinned ones are dropped and their files deleted. Methods are
 * synchronized, as the saver and updater read maps on their own threads.
 */
public class AudioCacheMap {

    public interface EntryRemovalListener {
        void onEntryRemoved(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public EntryRemovalListener removalListener;

    public CacheStatusListener.StatusListener statusListener;

    private final int maxSize;

    // access order: iteration starts at the least recently used entry
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, EntryRemovalListener removalListener) {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
    }

    /**
     * Copies every entry of other into this map; where both hold a key, other's entry wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            items.put(entry.getKey(), entry.getValue().copy());
        }
        trim();
    }

    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the entry, or an empty item when the key is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    /**
     * The folder cached files are kept in: the app's external music files folder.
     */
    public String getDirectory() {
        return MainApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The file name of a key: the last segment of its URI, or "" when it has none.
     */
    public String getFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : "";
    }

    public String getFilePath(String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    public String createTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("status", item.status.name());
            json.put("progress", item.progress);
            json.put("pinned", item.pinned);
            json.put("tempPath", item.tempPath);
            array.put(json);
        }
        JSONObject json = new JSONObject();
        json.put("maxSize", maxSize);
        json.put("items", array);
        return json;
    }

    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(json.getInt("maxSize"), null);
        JSONArray array = json.getJSONArray("items");
        // the entries were written least recently used first, so the order is kept
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.pinned = entry.getBoolean("pinned");
            item.tempPath = entry.getString("tempPath");
            map.items.put(entry.getString("key"), item);
        }
        return map;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        CacheStatusListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Drops the least recently used unpinned entries until the map is within maxSize, deleting
     * their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned) {
                iterator.remove();
                String key = entry.getKey();
                String path = getFilePath(key);
                File file = new File(path);
                // a missing file counts as deleted
                boolean deleted = !file.exists() || file.delete();
                EntryRemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onEntryRemoved(key, path, deleted);
                }
            }
        }
    }
}
