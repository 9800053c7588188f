/*
 * Tests FileDownloader, AudioCacheService, AudioCacheMap and DownloadUtils against a local HTTP
 * server. setUp starts a server on a free loopback port that answers with canned bodies, and
 * registers receiver for the FileDownloader and AudioCache broadcast actions so every broadcast
 * lands in got. Started services are only recorded by Robolectric, so tests run them explicitly
 * through run or runStarted, then poll with await or count, which idle the main looper so posted
 * broadcasts arrive. tearDown opens gate, destroys every controller in running, unregisters
 * receiver and stops the server.
 */
package com.bradavik.avengedsevenfold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes for actions and extras: X + "FROM_URI" is the URI extra, FD + "ERROR" a
     * FileDownloader broadcast, AC + "SAVED" an AudioCache broadcast.
     */
    static final String P = "com.bradavik.avengedsevenfold.", X = P + "extra.",
            FD = P + "FileDownloader.broadcast.", AC = P + "AudioCache.broadcast.";
    /**
     * 5 << 20 is 5,242,880, so BIG is 5,242,885 zero bytes. Just over 5 MiB gives five 1 MiB
     * progress reports, or two (at 2 and 4 MiB) with a 2 MiB step.
     */
    static final byte[] BIG = new byte[(5 << 20) + 5];

    Application app;
    HttpServer server;
    String base;
    /**
     * Holds /slow responses after their first three bytes; counted down in the cancel test and
     * again in tearDown so no handler thread waits out its 10 seconds.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    final List<Intent> got = new ArrayList<>();
    /**
     * Every controller created here is destroyed in tearDown.
     */
    final List<ServiceController<?>> running = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks for any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // /big paths get BIG; every other path gets "data:" plus the path, e.g.
            // "data:/dl/song.mp3".
            byte[] body = path.startsWith("/big") ? BIG : ("data:" + path).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full body length is declared before the body is written in two pieces.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            OutputStream out = ex.getResponseBody();
            // The first three bytes are flushed before any wait, so a /slow client has already
            // received headers and is reading when the stall begins.
            out.write(body, 0, 3);
            out.flush();
            try {
                if (path.startsWith("/slow")) {
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            out.write(body, 3, body.length - 3);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : Arrays.asList("DOWNLOADING", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR")) {
            filter.addAction(FD + a);
        }
        for (String a : Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE")) {
            filter.addAction(AC + a);
        }
        // Adding the default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        gate.countDown();
        for (ServiceController<?> c : running) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> run(Intent intent) throws Exception {
        // The service class comes from the intent's component, so only explicit intents can be run
        // this way.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> c = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        running.add(c);
        return c;
    }

    /** Does the host's part: runs each service the app has started. */
    int runStarted() throws Exception {
        int n = 0;
        // Pops recorded starts in order until none remain, running each one; a service started
        // while this loop runs is picked up in the same call. n counts them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; n++) {
            run(i);
        }
        return n;
    }

    Intent await(String action, String uri) throws Exception {
        // Polls every 5 ms for up to 10 seconds; a null uri matches any broadcast of that action.
        // Broadcasts already in got count too, so tests clear got when an earlier match would
        // confuse them.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : got) {
                if (i.getAction().equals(action) && (uri == null || uri.equals(i.getStringExtra(X + "FROM_URI")))) {
                    return i;
                }
            }
        }
        throw new AssertionError("no " + action + " " + uri);
    }

    int count(String action) {
        // Idles once and counts what has arrived; unlike await it does not wait for worker
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (Intent i : got) {
            n += i.getAction().equals(action) ? 1 : 0;
        }
        return n;
    }

    Intent download(String uri, String toPath) {
        // A timestamp of 1000 is what the cancel test compares against: a cancel carrying 900
        // leaves the download running and one carrying 1200 stops it.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", toPath)
                .putExtra(X + "TIMESTAMP", 1000L).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    AudioCacheService cacheService(String file) throws Exception {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        running.add(c);
        // onBind returns a ServiceBinder, which hands back the service instance for direct calls.
        AudioCacheService s = ((ServiceBinder<AudioCacheService>) c.get().onBind(null)).getService();
        s.switchToFile(file);
        // Runs whatever switchToFile started, so later runStarted counts cover only the test's own
        // actions.
        runStarted();
        return s;
    }

    void start(AudioCacheService s, String action, String uri) {
        // ONLY_IF_CHANGED is true on every command sent through here; the SAVE_CACHE checks below
        // depend on it.
        s.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "FILENAME", "").putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void fileDownloaderDownloadsAndReports() throws Exception {
        File dir = new File(app.getCacheDir(), "dl");
        dir.mkdirs();
        run(download(base + "/big.mp3", dir.getPath()));
        Intent done = await(FD + "DOWNLOADED", null);
        File big = new File(dir, "big.mp3");
        assertEquals(big.getPath(), done.getStringExtra(X + "TO_PATH"));
        assertEquals(BIG.length, big.length());
        // A single DOWNLOADING broadcast is expected, however many progress reports follow.
        assertEquals(1, count(FD + "DOWNLOADING"));
        // the 2 MiB floor gives a report at 2 and 4 MiB
        assertEquals(2, count(FD + "PROGRESS"));

        got.clear();
        File kept = new File(dir, "kept.mp3");
        Files.write(kept.toPath(), "old".getBytes());
        // With OVERWRITE false and the target present, DOWNLOADED is still broadcast but the old
        // content remains and no DOWNLOADING is sent.
        run(download(base + "/x/kept.mp3", kept.getPath()).putExtra(X + "OVERWRITE", false));
        await(FD + "DOWNLOADED", base + "/x/kept.mp3");
        assertEquals("old", read(kept));
        assertEquals(0, count(FD + "DOWNLOADING"));

        // The .html answer is refused through UNACCEPTABLE_MIME_TYPES and /missing answers 404;
        // both must report an error and leave no partial file behind.
        for (String uri : Arrays.asList(base + "/page.html", base + "/missing.mp3")) {
            run(download(uri, new File(dir, "e.mp3").getPath()));
            assertNotNull(await(FD + "ERROR", uri).getStringExtra(X + "ERROR_MESSAGE"));
            assertFalse(new File(dir, "e.mp3").exists());
        }
        // A null TO_PATH must fail with the invalid-parameters message.
        run(download("http://h/p.mp3", null));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                await(FD + "ERROR", "http://h/p.mp3").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void cacheServiceDownloadsIntoCache() throws Exception {
        AudioCacheService s = cacheService("dl.json");
        String uri = base + "/dl/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with a PendingIntent: after the download, test.AUTOPLAY must be the first
        // broadcast recorded on the application.
        s.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 2);
        runStarted();
        assertEquals(s.getFilePath(uri), await(AC + "DOWNLOADED", uri).getStringExtra(X + "TO_PATH"));
        assertEquals("data:/dl/song.mp3", read(new File(s.getFilePath(uri))));
        assertTrue(s.isStored(uri));
        List<String> statuses = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().equals(AC + "STATUS_CHANGE")) {
                statuses.add(i.getStringExtra(X + "STATUS"));
            }
        }
        // QUEUED, DOWNLOADING and DOWNLOADED must be reported in exactly this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Once the only download ends, the service leaves the foreground and its notification is
        // removed.
        assertTrue(shadowOf(s).isForegroundStopped() && shadowOf(s).getNotificationShouldRemoved());
        // the last download ended, so the cache was saved
        runStarted();
        await(AC + "SAVED", null);
        assertTrue(AudioCacheMap.fromJson(new JSONObject(read(app.getFileStreamPath("dl.json")))).isStored(uri));

        start(s, "DOWNLOAD", uri);
        await(AC + "ALREADY_IN_CACHE", uri);
        // no download starts (a save of the cache may), and the notification ends again
        runStarted();
        assertFalse(s.isPending(uri));
        assertTrue(shadowOf(s).isForegroundStopped());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtils reports not connected; the download command must
        // start no service and add no item.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(s, "DOWNLOAD", base + "/dl/other.mp3");
        assertEquals(0, runStarted());
        assertFalse(s.hasItem(base + "/dl/other.mp3"));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        AudioCacheService s = cacheService("up1.json");
        String uri = base + "/up/song.mp3";
        start(s, "DOWNLOAD", uri);
        // Switches files while the download is still pending.
        s.switchToFile("up2.json");
        // the downloader, the saver of up1.json and the loader of up2.json
        runStarted();
        await(AC + "SAVED", null);
        await(FD + "DOWNLOADED", uri);
        // The current map now belongs to up2.json, so the finished download is not in it; the test
        // expects up1.json to receive it instead.
        assertFalse(s.hasItem(uri));
        // the updater
        runStarted();
        await(AC + "DOWNLOADED", uri);
        assertTrue(AudioCacheMap.fromJson(new JSONObject(read(app.getFileStreamPath("up1.json")))).isStored(uri));
    }

    @Test
    public void cacheServiceDeletesSavesAndLoads() throws Exception {
        AudioCacheService s = cacheService("keep.json");
        String uri = "http://h/keep/a.mp3";
        // Pinned and DOWNLOADED together make the entry count as stored.
        s.setPinned(uri, true);
        s.setStatus(uri, CacheItem.Status.DOWNLOADED);
        start(s, "SAVE_CACHE", null);
        // The first save starts exactly one service.
        assertEquals(1, runStarted());
        await(AC + "SAVED", null);
        // nothing changed since
        start(s, "SAVE_CACHE", null);
        // Nothing changed after the save, so with ONLY_IF_CHANGED the second request starts
        // nothing.
        assertEquals(0, runStarted());

        // a new process: the map is read back from the file
        running.remove(0).destroy();
        // Clears the map held for keep.json, so the LOADED awaited next has to come from the file.
        AudioCacheService.putCacheMap("keep.json", null);
        got.clear();
        s = cacheService("keep.json");
        await(AC + "LOADED", null);
        assertTrue(s.isStored(uri));

        File file = new File(s.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        start(s, "DELETE", uri);
        await(AC + "DELETED", uri);
        assertFalse(file.exists());
        assertFalse(s.isStored(uri));
        // After DELETE the entry stays in the map, reset to READY, while its file is gone.
        assertEquals(CacheItem.Status.READY, s.getItem(uri).status);

        // another cache file is merged in and deleted; missing files are remembered
        got.clear();
        File other = app.getFileStreamPath("other.json");
        // A minimal cache file: a maxSize and items with key, status, progress, pinned and
        // tempPath.
        Files.write(other.toPath(), ("{\"maxSize\":9,\"items\":[{\"key\":\"http://h/b.mp3\",\"status\":\"DOWNLOADED\","
                + "\"progress\":0,\"pinned\":true,\"tempPath\":\"\"}]}").getBytes());
        s.loadIfNotMissing("other.json");
        s.loadIfNotMissing("absent.json");
        // One loader each for other.json and absent.json.
        assertEquals(2, runStarted());
        await(AC + "LOADED", null);
        assertTrue(s.isStored("http://h/b.mp3") && s.hasItem(uri));
        // Waits up to about 5 seconds for the merged file to be deleted.
        for (int i = 0; i < 1000 && other.exists(); i++) {
            Thread.sleep(5);
        }
        assertFalse(other.exists());
        // The main looper is idled inside the loop, so the notfound_ preference can be written
        // while the test waits.
        for (int i = 0; i < 1000 && !app.getSharedPreferences("AudioCacheService", 0).contains("notfound_absent.json"); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        s.loadIfNotMissing("other.json");
        s.loadIfNotMissing("absent.json");
        // After the merge and the recorded miss, neither name starts a loader.
        assertEquals(0, runStarted());
    }

    @Test
    public void cancelMatchesUriAndTimestamp() throws Exception {
        String uri = base + "/slow.mp3";
        FileDownloader d = this.<FileDownloader>run(download(uri, new File(app.getCacheDir(), "s.mp3").getPath())).get();
        // Waiting for DOWNLOADING makes sure the download is in progress and stalled at gate
        // before the cancels arrive.
        await(FD + "DOWNLOADING", uri);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // A different URI with 2000, then the right URI with 900, must both leave the download
        // running.
        d.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", base + "/other.mp3").putExtra(X + "TIMESTAMP", 2000L), 0, 2);
        d.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 900L), 0, 3);
        assertEquals(0, count(FD + "CANCELLED"));
        // The right URI with 1200, later than the request's 1000, cancels it.
        d.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 1200L), 0, 4);
        assertEquals(uri, await(FD + "CANCELLED", uri).getStringExtra(X + "FROM_URI"));
        // Lets the stalled transfer finish so its thread can return after the cancel.
        gate.countDown();
        // the queued cancels are not download requests: no error before the next request's
        d.onStartCommand(download("http://h/next.mp3", null), 0, 5);
        await(FD + "ERROR", "http://h/next.mp3");
        assertEquals(1, count(FD + "ERROR"));
        assertEquals(0, count(FD + "DOWNLOADED"));
        // the cancelled download was reported once, not again when it returned
        assertEquals(1, count(FD + "CANCELLED"));
        // a cancel with no extras at all stops whatever runs
        d.onStartCommand(new Intent(cancel), 0, 6);
        // The second cancel brings the total to two.
        assertEquals(2, count(FD + "CANCELLED"));
    }

    @Test
    public void progressEveryStepAndStop() throws Exception {
        // ProgressReporter is an inner class, so it needs a FileDownloader to be created from.
        FileDownloader.ProgressReporter reporter = new FileDownloader().new ProgressReporter("u", new Intent());
        reporter.setTotalBytes(100L << 20);
        // For a total of 100 MiB the step is 5 MiB, one twentieth here.
        assertEquals(5 << 20, reporter.getProgressStep());

        List<Long> reports = new ArrayList<>();
        File target = new File(app.getCacheDir(), "big");
        for (boolean stop : new boolean[] {false, true}) {
            reports.clear();
            // onProgress returns stop, so in the second pass the first report must end the
            // transfer.
            DownloadUtils.download(base + "/big", target, null, null, new DownloadUtils.ProgressListener() {
                public int getProgressStep() {
                    return 1 << 20;
                }
                public void setTotalBytes(long totalBytes) {
                    assertEquals(BIG.length, totalBytes);
                }
                public boolean onProgress(long current) {
                    reports.add(current);
                    return stop;
                }
            });
            // A 1 MiB step over 5 MiB plus 5 bytes gives 5 reports, or only 1 when the first
            // report stops the transfer.
            assertEquals(stop ? 1 : 5, reports.size());
            for (int i = 0; i < reports.size(); i++) {
                // Report i is at least (i+1) MiB and less than 64 KiB past that, e.g. the third is
                // between 3 MiB and 3 MiB plus 65,535.
                assertTrue(reports.get(i) >= (i + 1L) << 20 && reports.get(i) < ((i + 1L) << 20) + 65536);
            }
            // A stopped download must leave no target file.
            assertEquals(!stop, target.exists());
        }
    }

    @Test
    public void cacheMapDropsLeastRecentlyUsedUnpinned() throws Exception {
        List<String> removed = new ArrayList<>();
        // The map holds at most 3 entries; the listener records key, path and whether a file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, deleted) -> removed.add(key + " " + path + " " + deleted));
        File c = new File(map.getFilePath("http://h/c.mp3"));
        c.getParentFile().mkdirs();
        // c needs a real file, so the removal can be shown to delete it.
        c.createNewFile();
        map.setStatus("http://h/a.mp3", CacheItem.Status.READY);
        map.setPinned("http://h/b.mp3", true);
        map.setStatus("http://h/c.mp3", CacheItem.Status.ERROR);
        // Reading a marks it most recently used, which leaves c as the oldest unpinned entry.
        map.getItem("http://h/a.mp3");
        // d is the fourth entry: b is pinned and a was just used, so c is dropped, its file
        // deleted and true reported.
        map.setStatus("http://h/d.mp3", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("http://h/c.mp3 " + c.getPath() + " true"), removed);
        assertFalse(c.exists() || map.hasItem("http://h/c.mp3"));
        assertTrue(map.hasItem("http://h/a.mp3") && map.isStored("http://h/b.mp3") && map.hasItem("http://h/d.mp3"));
    }

    @Test
    public void pendingDownloadsAndTheLastOneEnding() throws Exception {
        // No cache file: the session starts without one.
        AudioCacheService s = cacheService("");
        String one = base + "/p/one.mp3", missing = base + "/missing/two.mp3";
        // The repeated URI is also accepted, but the test expects only two services to start.
        assertTrue(s.queueDownload(one) && s.queueDownload(one) && s.queueDownload(missing));
        Intent first = shadowOf(app).getNextStartedService(), second = shadowOf(app).getNextStartedService();
        // a pending URI is not downloaded twice
        assertEquals(missing, second.getStringExtra(X + "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        run(first);
        await(AC + "DOWNLOADED", one);
        // The second download is still pending, so the service stays in the foreground.
        assertFalse(shadowOf(s).isForegroundStopped());
        run(second);
        await(AC + "ERROR", null);
        assertEquals(CacheItem.Status.ERROR, s.getItem(missing).status);
        // The last pending download ended with an error and the foreground stops.
        assertTrue(shadowOf(s).isForegroundStopped());

        // the entries of the session without a file join the first file it switches to
        s.switchToFile("pending.json");
        assertEquals(CacheItem.Status.ERROR, s.getItem(missing).status);
    }
}
