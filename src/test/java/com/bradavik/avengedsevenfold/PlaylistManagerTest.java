/*
 * Exercises the playlist manager services on their own: LOAD, SAVE, EXPAND and CANCEL intents, the
 * local broadcasts each sends, the status each leaves behind, and the current playlist held on
 * each manager class. Intents are either started through the full service path, with a wait on the
 * main looper for the broadcasts, or passed straight to onHandleIntent on the test thread, after
 * which sent() collects what was queued. One receiver turns each broadcast into a short string, so
 * a test can compare the whole sequence in one assert. tearDown unregisters the receiver and
 * clears the managers' current playlists, so no state crosses from one test to the next.
 */
package com.bradavik.avengedsevenfold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names are shared by all managers; only the action prefix differs from one manager to
     * another.
     */
    private static final String EXTRA = "com.bradavik.avengedsevenfold.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each broadcast as its last action segment and its status, else playlist id, else file name. */
    private final List<String> got = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String s = i.getStringExtra(EXTRA + "STATUS");
            s = s != null ? s : i.getStringExtra(EXTRA + "PLAYLIST_ID");
            // The greedy pattern keeps only the text after the last dot, so a save broadcast
            // carrying FILENAME live.json and no status or id is recorded as "PLAYLIST_SAVED
            // live.json".
            got.add(i.getAction().replaceAll(".*\\.", "") + " " + (s != null ? s : i.getStringExtra(EXTRA + "FILENAME")));
        }
    };

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1602308278_f13e959c45_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1602312660_4a5a1edddc_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1602313848_182696f13f_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Matches only the five broadcasts under this manager's prefix, so broadcasts from other
     * managers are not recorded.
     */
    private void listen(String prefix) {
        final IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category;
        // intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Starts the service as Android would and waits for its worker thread's broadcasts. */
    private List<String> start(Class<? extends Service> cls, Intent intent, int count) throws InterruptedException {
        // Delivered as start id 1, so the service handles the intent as after a real startService.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        // Waits up to 500 × 10 ms (about 5 seconds) until count broadcasts have arrived; got is
        // returned live and keeps growing across calls, so count is a running total.
        for (int i = 0; i < 500 && got.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }

    /** Broadcasts sent since the last call, for jobs run on the test thread. */
    private List<String> sent() {
        // Idling delivers the broadcasts queued by jobs that already ran, and the copy is taken
        // before got is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> result = new ArrayList<>(got);
        got.clear();
        return result;
    }

    private static Playlist.PlaylistBuilder builder(String id) {
        // Every metadata field is filled in, so describe catches any field that a save, load or
        // expand drops.
        final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(id, "Title " + id);
        b.description = "about";
        b.imageUri = "file:///android_asset/cover.png";
        b.author = "band";
        b.notes = "notes";
        return b;
    }

    private static String describe(Playlist p) {
        // Joins every playlist and track field, so two playlists compare as one string and a field
        // that differs shows up in the assert message.
        final StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.description + "|" + p.imageUri + "|" + p.author + "|" + p.notes);
        for (AudioItem t : p.tracks) {
            s.append("|").append(t.title).append(",").append(t.description).append(",").append(t.location).append(",").append(t.fileName).append(",").append(t.type);
        }
        return s.toString();
    }

    private void write(String filename, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which writes or overwrites the file in the app's files
        // directory, where the managers look up file names.
        try (OutputStream out = app.openFileOutput(filename, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent expand(String prefix, Class<?> cls, String filename) {
        // Uses one player's resource arrays; SAVE_AFTER_EXPANDING makes the manager save to the
        // file name once the expand succeeds.
        return new Intent(prefix + "action.EXPAND", null, app, cls)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1602308278_f13e959c45_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1602308278_f13e959c45_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602308278_f13e959c45_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1602308278_f13e959c45_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        final String prefix = AudioplayerPlaylistManager.getActionPrefix();
        listen(prefix);
        // Only one title is given and descriptions are null, yet the loaded playlist must still
        // describe exactly like this built one.
        final Playlist p = builder("live").addTracks(new String[] {"http://h/a/one.mp3", "http://h/two.pls"},
                new String[] {"One"}, null, new String[] {"audio", "playlist"}).build();
        AudioplayerPlaylistManager.setCurrentPlaylist(p);
        start(AudioplayerPlaylistManager.class, new Intent(prefix + "action.SAVE", null, app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "live.json"), 1);
        // Cleared, so the LOAD below has to read the file instead of finding the playlist in
        // memory.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        // The count is 2 because got still holds the save broadcast from the first call.
        start(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.createLoadIntent(app, "live.json"), 2);
        assertEquals(Arrays.asList("PLAYLIST_SAVED live.json", "PLAYLIST_LOADED live"), got);
        final Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(describe(p), describe(loaded));
        // The file name is taken from the last path segment of the location.
        assertEquals("one.mp3", loaded.tracks.get(0).fileName);
        // Loading also makes the playlist known to AudioService under its id.
        assertSame(loaded, AudioService.getPlaylist("live"));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
    }

    @Test
    public void expandKeepsIdentityAndSavesWhenAsked() throws Exception {
        final String prefix = Audioplayer_1602308278_f13e959c45_PlaylistManager.getActionPrefix();
        listen(prefix);
        final Playlist base = builder("songs").build();
        Audioplayer_1602308278_f13e959c45_PlaylistManager.setCurrentPlaylist(base);
        // AudioService holds the unexpanded playlist, so the check further down shows what
        // expanding does to it.
        AudioService.onPlaylistLoaded(base);

        start(Audioplayer_1602308278_f13e959c45_PlaylistManager.class,
                expand(prefix, Audioplayer_1602308278_f13e959c45_PlaylistManager.class, "songs.json"), 2);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED songs", "PLAYLIST_SAVED songs.json"), got);
        final Playlist expanded = Audioplayer_1602308278_f13e959c45_PlaylistManager.getCurrentPlaylist();
        final String[] files = app.getResources().getStringArray(R.array.Audioplayer_1602308278_f13e959c45_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).location);
        // The base has no tracks, so its description is the metadata prefix, which expanding must
        // leave unchanged before the appended tracks.
        assertEquals(describe(base), describe(expanded).substring(0, describe(base).length()));
        // After expanding, AudioService no longer returns a playlist under this id.
        assertNull(AudioService.getPlaylist("songs"));
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Reads the saved file back independently of the manager, so what was written is checked,
        // not the copy in memory.
        file.load(app, "songs.json");
        assertEquals(describe(expanded), describe(file.toPlaylist(app)));
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        // setupService creates the service; onHandleIntent then runs each job on the test thread,
        // and sent() gathers the broadcasts.
        final Audioplayer_1602313848_182696f13f_PlaylistManager m = Robolectric.setupService(Audioplayer_1602313848_182696f13f_PlaylistManager.class);
        listen(Audioplayer_1602313848_182696f13f_PlaylistManager.getPrefix());
        // Nothing has run yet, so the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1602313848_182696f13f_PlaylistManager.readStatus(app));
        m.onHandleIntent(Audioplayer_1602313848_182696f13f_PlaylistManager.createLoadIntent(app, ""));
        m.onHandleIntent(Audioplayer_1602313848_182696f13f_PlaylistManager.createLoadIntent(app, "none.json"));
        write("bad.json", "{\"id\": ");
        m.onHandleIntent(Audioplayer_1602313848_182696f13f_PlaylistManager.createLoadIntent(app, "bad.json"));
        // An empty name sends a general ERROR, a missing file gives NOT_FOUND, and malformed JSON
        // gives ERROR_LOADING, in that order.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING"), sent());
        // The status reflects the last job, the malformed file.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1602313848_182696f13f_PlaylistManager.readStatus(app));
        assertNull(Audioplayer_1602313848_182696f13f_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void oldFileIsStaleOnlyWhenMaxAgeGiven() throws Exception {
        final Audioplayer_1602312660_4a5a1edddc_PlaylistManager m = Robolectric.setupService(Audioplayer_1602312660_4a5a1edddc_PlaylistManager.class);
        listen(Audioplayer_1602312660_4a5a1edddc_PlaylistManager.getActionPrefix());
        final long now = System.currentTimeMillis();
        // With a one-day limit, a file stamped two days ago is stale, one stamped an hour in the
        // future is stale too, and one stamped an hour ago loads.
        final long[] stamps = {now - 2 * 86400000L, now + 3600000L, now - 3600000L};
        for (int i = 0; i < stamps.length; i++) {
            write(i + ".json", "{\"id\": \"p" + i + "\", \"timestamp\": " + stamps[i] + ", \"tracks\": []}");
            m.onHandleIntent(Audioplayer_1602312660_4a5a1edddc_PlaylistManager.createLoadIntent(app, i + ".json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        }
        // Without MAX_AGE_MILLISECS, the same two-day-old file loads.
        m.onHandleIntent(Audioplayer_1602312660_4a5a1edddc_PlaylistManager.createLoadIntent(app, "0.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED p2", "PLAYLIST_LOADED p0"), sent());
    }

    @Test
    public void saveAfterExpandNeedsFileNameAndPlaylist() throws Exception {
        final Audioplayer_1602313848_182696f13f_PlaylistManager m = Robolectric.setupService(Audioplayer_1602313848_182696f13f_PlaylistManager.class);
        final String prefix = Audioplayer_1602313848_182696f13f_PlaylistManager.getPrefix();
        listen(prefix);
        // No current playlist is set, so EXPAND fails and nothing is saved.
        m.onHandleIntent(expand(prefix, m.getClass(), "x.json"));
        // The intent has no component; onHandleIntent reads only its action and extras, and SAVE
        // fails for lack of a playlist.
        m.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), sent());

        Audioplayer_1602313848_182696f13f_PlaylistManager.setCurrentPlaylist(builder("talk").build());
        // An empty file name expands without trying to save and without any error.
        m.onHandleIntent(expand(prefix, m.getClass(), ""));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED talk"), sent());
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1602313848_182696f13f_PlaylistManager.readStatus(app));
        // The flag is already false once onHandleIntent returns.
        assertFalse(Audioplayer_1602313848_182696f13f_PlaylistManager.isSavingOrExpanding(app));
        // A null file name, unlike an empty one, makes the save after expanding fail with
        // ERROR_SAVING.
        m.onHandleIntent(expand(prefix, m.getClass(), null));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED talk", "ERROR ERROR_SAVING"), sent());
        // None of the jobs above wrote the file.
        assertFalse(app.getFileStreamPath("x.json").exists());
    }

    @Test
    public void cancelWinsOverResult() throws Exception {
        final Audioplayer_1602312660_4a5a1edddc_PlaylistManager m = Robolectric.setupService(Audioplayer_1602312660_4a5a1edddc_PlaylistManager.class);
        final String prefix = Audioplayer_1602312660_4a5a1edddc_PlaylistManager.getActionPrefix();
        listen(prefix);
        new Playlist.PlaylistFile(builder("radio").build()).save(app, "radio.json");
        // CANCEL goes through onStartCommand, where it is acted on at once, before the queued LOAD
        // runs.
        m.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        m.onHandleIntent(Audioplayer_1602312660_4a5a1edddc_PlaylistManager.createLoadIntent(app, "radio.json"));
        // The load job reports only the cancel, and the current playlist stays null.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), sent());
        assertNull(Audioplayer_1602312660_4a5a1edddc_PlaylistManager.getCurrentPlaylist());

        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // A file already marked CANCELLED still loads, but toPlaylist then gives null.
        file.state = Playlist.PlaylistFile.State.CANCELLED;
        file.load(app, "radio.json");
        assertNull(file.toPlaylist(app));
        final Playlist.PlaylistBuilder b = builder("radio");
        // A cancelled builder gives null from build even after tracks are added.
        b.cancel();
        assertNull(b.addTracks(new String[] {"http://h/a.mp3"}, null, null, null).build());
    }
}
