/*
 * Fetches a stream list over HTTP and posts exactly one main-thread callback per load() call:
 * onLoaded with the parsed streams, or onError with a message and code. Fetching and parsing both
 * run on a new worker thread, and a load cannot be cancelled.
 */
package com.bradavik.avengedsevenfold;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a .pls or .m3u stream list from its URL on a worker thread and answers on the main thread.
 */
public class PlaylistLoader {

    /**
     * load() delivers both methods through a main-looper Handler, so listeners may touch views.
     */
    public interface PlaylistListener {
        void onLoaded(PlaylistData data);

        /**
         * code is ERROR_UNREADABLE when fetching failed and ERROR_NO_STREAMS when parsing found
         * nothing.
         */
        void onError(String message, int code);
    }

    /** The list could not be read. */
    static final int ERROR_UNREADABLE = -1;

    /** The list was read but names no stream. */
    static final int ERROR_NO_STREAMS = -3;

    /**
     * Case-insensitive, and at most nine digits, so Integer.valueOf never overflows (999999999 is
     * below Integer.MAX_VALUE).
     */
    private static final Pattern PLS_ENTRY = Pattern.compile("(?i)^File(\\d{1,9})=(.+)$");

    private final Context context;
    private final String url;
    private final PlaylistListener listener;

    PlaylistLoader(Context context, String url, PlaylistListener listener) {
        // The application context is kept so the worker thread does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.url = url;
        this.listener = listener;
    }

    void load() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String text;
            try {
                // Timeouts, bad URLs and non-200 statuses all arrive here as IOException.
                text = fetch(url);
            } catch (IOException e) {
                final String message = context.getString(R.string.unable_to_read_playlist, url);
                mainHandler.post(() -> listener.onError(message, ERROR_UNREADABLE));
                return;
            }
            final List<String> streams = parse(text);
            if (streams.isEmpty()) {
                final String message = context.getString(R.string.playlist_has_no_streams, url);
                mainHandler.post(() -> listener.onError(message, ERROR_NO_STREAMS));
            } else {
                mainHandler.post(() -> listener.onLoaded(new PlaylistData(streams)));
            }
        }).start();
    }

    private static String fetch(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both connecting and reading give up after 15 seconds with a SocketTimeoutException,
        // which is reported as unreadable.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return AudioCacheLoader.readFile(connection.getInputStream());
        } finally {
            // Runs whether reading succeeded or threw.
            connection.disconnect();
        }
    }

    /**
     * A list opening with "[playlist]" is a .pls: its FileN= entries in the order of N. Any other
     * list is an .m3u: every line that is neither empty nor a # comment.
     */
    static List<String> parse(String text) {
        final List<String> streams = new ArrayList<>();
        // Accepts CRLF, LF or lone CR line ends.
        final String[] lines = text.split("\r?\n|\r");
        if (text.trim().toLowerCase().startsWith("[playlist]")) {
            // Orders entries by N numerically: File10 after File9, and File2=b before File1=a
            // still gives [a, b]. A repeated N keeps its last value.
            final Map<Integer, String> entries = new TreeMap<>();
            for (String line : lines) {
                final Matcher m = PLS_ENTRY.matcher(line.trim());
                if (m.matches()) {
                    entries.put(Integer.valueOf(m.group(1)), m.group(2).trim());
                }
            }
            // A .pls with no FileN= lines yields an empty list and so ERROR_NO_STREAMS.
            streams.addAll(entries.values());
        } else {
            for (String line : lines) {
                line = line.trim();
                // Example: "#EXTM3U" and "#EXTINF:-1,Name" lines are skipped and the URL line
                // after them is kept.
                if (line.length() > 0 && !line.startsWith("#")) {
                    streams.add(line);
                }
            }
        }
        return streams;
    }
}
