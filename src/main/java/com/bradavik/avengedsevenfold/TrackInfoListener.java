package com.bradavik.avengedsevenfold;

/**
 * Told on the main thread of the tags read for a track; info is null when none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
