package com.bradavik.avengedsevenfold;

/**
 * One entry of an {@link AudioCacheMap}: the state of a single cached URI.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.READY;

    // download progress in percent
    public int progress;

    // a pinned item has its file in the cache and is never dropped to make room
    public boolean pinned;

    // where the file is written while it downloads
    public String tempPath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.pinned = pinned;
        item.tempPath = tempPath;
        return item;
    }
}
