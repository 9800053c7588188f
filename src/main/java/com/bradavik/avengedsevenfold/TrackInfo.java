package com.bradavik.avengedsevenfold;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track, read with MediaMetadataRetriever.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the tags of a file path or URL on a worker thread and tells the listener on the main
     * thread.
     */
    static void read(final String source, final TrackInfoListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final TrackInfo info = readTags(source);
            mainHandler.post(() -> listener.onTrackInfo(info));
        }).start();
    }

    /**
     * Returns null when the source cannot be opened or holds none of the four tags.
     */
    static TrackInfo readTags(String source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A local file is opened by path, anything else as a URL.
            if (source.startsWith("/")) {
                retriever.setDataSource(source);
            } else {
                retriever.setDataSource(source, new HashMap<String, String>());
            }
            final TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (info.title == null && info.artist == null && info.album == null && info.genre == null) {
                return null;
            }
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
