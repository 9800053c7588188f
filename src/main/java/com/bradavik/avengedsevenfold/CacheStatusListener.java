package com.bradavik.avengedsevenfold;

/**
 * Holds the listener type that is told of status changes in the audio cache.
 */
public interface CacheStatusListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
