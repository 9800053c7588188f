/*
 * Drives the player activities end to end under Robolectric, with the test acting as the Android
 * host: each player is set up, the service intents it starts are taken one by one from the shadow
 * application and run by hand, and the test waits until the results show in the views. One
 * download cache service is created per test and bound through the shadow application, so each
 * player opened in that test and the test itself use the same cache instance. Waiting polls the
 * main looper, because manager, loader and cache results arrive asynchronously and reach the UI
 * through posted messages. After each test the opened activities and the cache are destroyed, and
 * the current playlists of the managers used here are reset, since that state is held on the
 * manager classes and would otherwise carry over into the next test.
 */
package com.bradavik.avengedsevenfold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by bindCache and still null until then, which open checks so the cache is created and
     * bound at most once per test.
     */
    private AudioCacheService cache;
    private ServiceController<AudioCacheService> cacheController;
    /**
     * Activities opened through open, destroyed in tearDown; the first test destroys its own
     * activity directly because it never adds it here.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: what registered with it is destroyed.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        if (cacheController != null) {
            cacheController.destroy();
        }
        // The current playlist is set through static calls on each manager class, so clearing it
        // stops a playlist built in one test from being found by the next.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1602308278_f13e959c45_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1602313848_182696f13f_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 seconds), idling the main looper on each pass
     * so posted callbacks run; if the condition still fails, the final assert fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next service intent for cls the app started, waiting for it; others are passed over. */
    private Intent started(Class<?> cls) throws InterruptedException {
        // A one-slot array lets the lambda store the match, since a lambda can only capture
        // effectively final locals.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Drains the started-service queue until a match is found: intents for other classes
            // or without an action are consumed and lost, and the found[0] check stops draining
            // right after the match so later intents stay queued for the next call.
            while (found[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(cls.getName()) && i.getAction() != null) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The host's part: runs the next intent the app started for cls. */
    private void run(Class<? extends Service> cls) throws InterruptedException {
        // Builds the service with that intent and delivers it as start id 1, as the system would
        // after startService.
        Robolectric.buildService(cls, started(cls)).create().startCommand(0, 1);
    }

    /** The host's part of the players' bind: creates the download cache and hands its binder over. */
    private void bindCache() {
        final Intent bind = new Intent(app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // From here on, any bindService for this intent receives this instance's binder, so the
        // players and the test talk to the same cache object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bind));
    }

    /** Opens a player as the app does and runs its manager: LOAD, and EXPAND when nothing was saved. */
    private <T extends AudioplayerActivity> T open(Class<T> player, Class<? extends Service> manager, boolean saved)
            throws InterruptedException {
        if (cacheController == null) {
            bindCache();
        }
        // setup runs the activity through create, start and resume, during which the player starts
        // its manager with the intents that run then takes.
        final ActivityController<T> controller = Robolectric.buildActivity(player).setup();
        opened.add(controller);
        final T activity = controller.get();
        run(manager);
        if (!saved) {
            run(manager);
        }
        // The tracks list gets an adapter only once the manager's result has reached the player,
        // and only then can items be tapped.
        waitFor(() -> tracks(activity).getAdapter() != null);
        return activity;
    }

    private static ListView tracks(AudioplayerActivity player) {
        return (ListView) player.findViewById(R.id.player_tracks);
    }

    private static String status(AudioplayerActivity player) {
        return ((TextView) player.findViewById(R.id.player_status)).getText().toString();
    }

    private static void tap(AudioplayerActivity player, int position) {
        // The id passed equals the position, and the clicked view is null.
        tracks(player).performItemClick(null, position, position);
    }

    private static void longPress(AudioplayerActivity player, int position) {
        final ListView list = tracks(player);
        // The long-click listener is called directly with a null view and an id equal to the
        // position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void openingBuildsAndSavesThePlaylistThenLoadsItBack() throws Exception {
        // The cache is bound by hand rather than through open, because this test checks the state
        // before the manager has run and pulls the EXPAND intent itself.
        bindCache();
        ActivityController<Audioplayer_1602308278_f13e959c45> first =
                Robolectric.buildActivity(Audioplayer_1602308278_f13e959c45.class).setup();
        final Audioplayer_1602308278_f13e959c45 player = first.get();
        assertEquals("Loading the playlist…", status(player));
        run(Audioplayer_1602308278_f13e959c45_PlaylistManager.class);
        // The first run handled LOAD; the follow-up EXPAND intent is taken by hand to check which
        // file array it names before it is run.
        final Intent expand = started(Audioplayer_1602308278_f13e959c45_PlaylistManager.class);
        assertEquals(R.array.Audioplayer_1602308278_f13e959c45_files,
                expand.getIntExtra("com.bradavik.avengedsevenfold.PlaylistManager.extra.FILES_RES_ID", 0));
        Robolectric.buildService(Audioplayer_1602308278_f13e959c45_PlaylistManager.class, expand).create().startCommand(0, 1);
        waitFor(() -> tracks(player).getAdapter() != null);

        assertEquals("Songs", ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        assertEquals(3, tracks(player).getAdapter().getCount());
        assertEquals("Groove Salad", tracks(player).getAdapter().getItem(2));
        assertEquals("Tap a track to play it, long-press it for its info.", status(player));
        // The manager's playlist and the one AudioService finds under the player's id are the same
        // object, not copies.
        assertSame(Audioplayer_1602308278_f13e959c45_PlaylistManager.getCurrentPlaylist(),
                AudioService.getPlaylist("Audioplayer_1602308278_f13e959c45"));
        // Saving finishes after the list is shown, so it gets its own wait.
        waitFor(() -> Audioplayer_1602308278_f13e959c45_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        // The cover comes through Glide.
        waitFor(() -> ((ImageView) player.findViewById(R.id.player_cover)).getDrawable() != null);
        first.pause().stop().destroy();

        // Clearing the playlist held in memory makes the second opening read it back from the
        // saved file.
        Audioplayer_1602308278_f13e959c45_PlaylistManager.setCurrentPlaylist(null);
        final Audioplayer_1602308278_f13e959c45 again = open(Audioplayer_1602308278_f13e959c45.class,
                Audioplayer_1602308278_f13e959c45_PlaylistManager.class, true);
        assertEquals(3, tracks(again).getAdapter().getCount());
        assertEquals("Song 1", tracks(again).getAdapter().getItem(0));
    }

    /**
     * The -1 default for the track index means a missing extra fails the check instead of passing
     * as track 0.
     */
    private static void assertPlay(Intent play, String playlistId, int index, String uri) {
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(playlistId, play.getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
        assertEquals(index, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(uri, play.getStringExtra(AudioService.EXTRA_URI));
    }

    @Test
    public void tappingAnAudioTrackDownloadsWithAutoplayOrPlaysTheCachedFile() throws Exception {
        final Audioplayer_1602311363_f027702d91 player =
                open(Audioplayer_1602311363_f027702d91.class, AudioplayerPlaylistManager.class, false);
        final Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
        final String location = playlist.tracks.get(0).location;
        // The path where the cache keeps location's download; every play intent carries this path,
        // not the remote location.
        final String path = cache.getFilePath(location);

        // No file is cached yet, so the tap starts a download with autoplay, whose pending intent
        // already holds the play request for the cached path.
        tap(player, 0);
        final Intent download = started(AudioCacheService.class);
        assertEquals("com.bradavik.avengedsevenfold.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(location, download.getStringExtra("com.bradavik.avengedsevenfold.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.bradavik.avengedsevenfold.extra.AUTOPLAY", false));
        final PendingIntent autoplay = download.getParcelableExtra("com.bradavik.avengedsevenfold.extra.AUTOPLAY_INTENT");
        assertTrue(shadowOf(autoplay).isServiceIntent());
        assertPlay(shadowOf(autoplay).getSavedIntent(), playlist.id, 0, path);
        assertEquals("Downloading", status(player));

        // Once the cache holds the file, a tap plays it.
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        // The file and the pin are in place before the second tap, which is the point where the
        // player asks the cache.
        cache.setPinned(location, true);
        tap(player, 0);
        // Registers the path with ShadowMediaPlayer as a 1000 ms clip that prepares with no delay;
        // this must happen before AudioService is built on the next lines.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final Intent play = started(AudioService.class);
        assertPlay(play, playlist.id, 0, path);
        // "Playing Live track" below uses track 0's title, which shows only once this service has
        // started playback.
        final AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        waitFor(() -> status(player).equals("Playing Live track"));

        player.findViewById(R.id.player_stop).performClick();
        // The stop button's intent goes to the same service instance as start id 2, so it stops
        // the player that is playing.
        service.onStartCommand(started(AudioService.class), 0, 2);
        waitFor(() -> status(player).equals("Stopped"));
    }

    @Test
    public void tappingAStreamListPlaysItsFirstStreamOrShowsWhyNot() throws Exception {
        // The m3u list served here holds two streams; only the first one is expected to play.
        final HttpServer server = serve("/ok.m3u", "#EXTM3U\nhttp://s/first\nhttp://s/second\n");
        try {
            final Audioplayer_1602313848_182696f13f player = open(Audioplayer_1602313848_182696f13f.class,
                    Audioplayer_1602313848_182696f13f_PlaylistManager.class, false);
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Replaced after the player opened: the play intent names "lists", so a tap resolves
            // against the manager's current playlist at tap time.
            Audioplayer_1602313848_182696f13f_PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistBuilder("lists", "Lists").addTracks(
                            new String[] {base + "/ok.m3u", base + "/gone.pls"}, new String[] {"Ok", "Gone"},
                            new String[] {"", ""}, new String[] {"playlist", "playlist"}).build());

            tap(player, 0);
            // A track of type playlist is fetched and parsed, and its first stream, not the .m3u
            // URL, goes to AudioService.
            assertPlay(started(AudioService.class), "lists", 0, "http://s/first");

            // gone.pls is not served, so the loader gets a 404 and the player shows an error.
            tap(player, 1);
            waitFor(() -> player.errorMessage != null);
            assertEquals("Unable to read the stream list " + base + "/gone.pls.", status(player));
            assertEquals(status(player), player.errorMessage);
        } finally {
            server.stop(0);
        }
    }

    /** A server on 127.0.0.1 answering path with body, and anything else with 404. */
    static HttpServer serve(String... pathsAndBodies) throws Exception {
        // Port 0 lets the system choose a free port, read back with getAddress().getPort().
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = null;
            // Arguments come in path, body pairs; the loop never breaks, so if a path is repeated
            // its last body wins.
            for (int i = 0; i < pathsAndBodies.length; i += 2) {
                if (pathsAndBodies[i].equals(exchange.getRequestURI().getPath())) {
                    body = pathsAndBodies[i + 1];
                }
            }
            final byte[] bytes = body != null ? body.getBytes("UTF-8") : new byte[0];
            // A length of -1 tells HttpServer that no body follows, whereas 0 would mean chunked
            // encoding; so 404 replies and empty bodies send no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** What the loader answers for url: the streams, or the code and message. */
    private String load(String url) throws InterruptedException {
        final String[] answer = new String[1];
        new PlaylistLoader(app, url, new PlaylistLoader.PlaylistListener() {
            @Override
            public void onLoaded(PlaylistData data) {
                answer[0] = data.streams.toString();
            }

            @Override
            public void onError(String message, int code) {
                answer[0] = code + " " + message;
            }
        }).load();
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void streamListsGiveTheirStreamsInOrderOrCodeMinus3() throws Exception {
        // a.pls lists File2 before File1, b.m3u uses CRLF endings with an EXTINF line, a blank
        // line and padded spaces, and empty.pls declares no entries.
        final HttpServer server = serve(
                "/a.pls", "[playlist]\nNumberOfEntries=2\nFile2=http://s/two\nTitle1=One\nFile1=http://s/one\nLength1=-1\n",
                "/b.m3u", "#EXTM3U\r\n#EXTINF:-1,One\r\nhttp://s/m1\r\n\r\n  http://s/m2  \r\n",
                "/empty.pls", "[playlist]\nNumberOfEntries=0\n");
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Streams come out in entry-number order, not in the order they appear in the file.
            assertEquals("[http://s/one, http://s/two]", load(base + "/a.pls"));
            // The comment line and the blank line are skipped and the spaces around the second URL
            // are trimmed.
            assertEquals("[http://s/m1, http://s/m2]", load(base + "/b.m3u"));
            assertEquals("-3 The stream list " + base + "/empty.pls holds no stream.", load(base + "/empty.pls"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachPlayerUsesItsOwnListenersOrTheShared() {
        final AudioItem item = new AudioItem("t", "d", "http://h/a.mp3", "audio");
        // The activities are built with new and never created, so these factory methods are
        // checked without any lifecycle.
        final AudioplayerActivity[] players = {new Audioplayer_1602308278_f13e959c45(), new Audioplayer_1602311363_f027702d91(),
                new Audioplayer_1602312660_4a5a1edddc(), new Audioplayer_1602313848_182696f13f()};
        // Two players have their own classes, named with the player's class name and an
        // underscore; the other two use the shared Audioplayer classes.
        final String[] owners = {"Audioplayer", "Audioplayer_1602311363_f027702d91_",
                "Audioplayer", "Audioplayer_1602313848_182696f13f_"};
        for (int i = 0; i < players.length; i++) {
            final String prefix = "com.bradavik.avengedsevenfold." + owners[i];
            assertEquals(prefix + "PlaylistListener", players[i].createPlaylistListener(item).getClass().getName());
            assertEquals(prefix + "TrackInfoListener", players[i].createTrackInfoListener(item).getClass().getName());
            assertEquals(prefix + "ItemInfo", players[i].createItemInfo(item).getClass().getName());
            assertEquals(prefix + "InfoTimeout", players[i].createInfoTimeout().getClass().getName());
        }
    }

    private static String infoMessage() {
        // The cast throws if the latest dialog is still the progress dialog, so callers wait or
        // idle first.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void longPressShowsTrackInfoFromTagsOrItemOrGivesUp() throws Exception {
        final Audioplayer_1602313848_182696f13f player = open(Audioplayer_1602313848_182696f13f.class,
                Audioplayer_1602313848_182696f13f_PlaylistManager.class, false);
        final Playlist playlist = Audioplayer_1602313848_182696f13f_PlaylistManager.getCurrentPlaylist();
        final String audio = playlist.tracks.get(0).location;
        final DataSource source = DataSource.toDataSource(audio);
        // Metadata is keyed by the data source of track 0's location, the same one the player's
        // retriever reads.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Demo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");

        longPress(player, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> player.infoLoaded);
        assertNull(shadowOf(player).getDialogById(AudioplayerActivity.DIALOG_READING_INFO));
        // The title comes from the item, since no title tag was added; artist, album and genre
        // come from the tags; the location comes last.
        assertEquals("Title: Interview\nArtist: The Band\nAlbum: Demo\nGenre: Rock\nLocation: " + audio, infoMessage());
        // The answer came in time: no toast later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(ShadowToast.getLatestToast());

        // A stream list has no tags: its info is the item's.
        longPress(player, 1);
        // The item's own fields are enough here and no tags are read, so one idle shows the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title: Lush\nLocation: " + playlist.tracks.get(1).location, infoMessage());

        // No answer in time: dialog 3 closes and a toast tells so.
        longPress(player, 0);
        // After this call the reply to the pending request is not shown, so after
        // INFO_TIMEOUT_MILLIS of looper time only the timeout acts.
        AudioplayerActivity.forgetInfoRequest(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.INFO_TIMEOUT_MILLIS));
        assertNull(shadowOf(player).getDialogById(AudioplayerActivity.DIALOG_READING_INFO));
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }
}
