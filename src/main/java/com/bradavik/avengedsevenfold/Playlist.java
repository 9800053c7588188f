package com.bradavik.avengedsevenfold;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A titled list of tracks. Playlists are made with a {@link PlaylistBuilder} and stored as JSON
 * with a {@link PlaylistFile}.
 */
public class Playlist {
    public String id;

    public String title;

    public String description;

    public String imageUri;

    public String author;

    public String notes;

    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Builds a playlist. cancel() may be called from another thread: adding tracks then stops and
     * build() returns null.
     */
    public static class PlaylistBuilder {
        public String description;

        public String imageUri;

        public String author;

        public String notes;

        private final String id;

        private final String title;

        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of files. A title, description or type missing from its array
         * is "".
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(PlaylistFile.State.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], entry(types, i)));
            }
            return this;
        }

        /**
         * Returns the playlist, or null if the builder was cancelled.
         */
        public Playlist build() {
            if (!moveTo(PlaylistFile.State.DONE)) {
                return null;
            }
            final Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.description = description;
            p.imageUri = imageUri;
            p.author = author;
            p.notes = notes;
            p.tracks.addAll(tracks);
            return p;
        }

        public synchronized void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        /**
         * Synchronized with cancel() so a cancel is never overwritten; false once cancelled.
         */
        private synchronized boolean moveTo(PlaylistFile.State next) {
            if (state == PlaylistFile.State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String entry(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }
    }

    /**
     * Reads and writes a playlist as a JSON file among the app's private files. The state is set
     * to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, CANCELLED, DONE, FAILED }

        public volatile State state = State.PENDING;

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file, unless cancelled first. A missing file throws FileNotFoundException,
         * one that is not a playlist an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONArray items = json.getJSONArray("tracks");
                final String[] files = new String[items.length()];
                final String[] titles = new String[files.length];
                final String[] descriptions = new String[files.length];
                final String[] types = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    final JSONObject item = items.getJSONObject(i);
                    files[i] = item.optString("location", null);
                    titles[i] = item.optString("title", null);
                    descriptions[i] = item.optString("description", null);
                    types[i] = item.optString("type", null);
                }
                final PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
                builder.description = json.optString("description", null);
                builder.imageUri = json.optString("imageUri", null);
                builder.author = json.optString("author", null);
                builder.notes = json.optString("notes", null);
                playlist = builder.addTracks(files, titles, descriptions, types).build();
                timestamp = json.getLong("timestamp");
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                final JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject()
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("location", track.location)
                            .put("type", track.type));
                }
                final JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imageUri", playlist.imageUri)
                        .put("author", playlist.author)
                        .put("notes", playlist.notes)
                        .put("tracks", items);
                out.write(json.toString().getBytes("UTF-8"));
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by load(), or the one given to the constructor.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * A cancel that came in meanwhile is kept.
         */
        private void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }
    }
}
