/*
 * Downloads one URL per request intent into a file, on the IntentService worker thread, and
 * reports each stage through local broadcasts. onHandleIntent reads the extras and calls
 * downloadFile, which resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * DownloadUtils.download with a ProgressReporter that turns progress callbacks into PROGRESS
 * broadcasts. Cancel intents are handled in onStartCommand on the main thread, which sets the
 * volatile cancelled flags on the service and on the current reporter. Every broadcast first
 * copies the extras of the intent that caused it, so receivers get back whatever the caller
 * attached.
 */
package com.bradavik.avengedsevenfold;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading and storing files.
 * <p/>
 * Holds a WifiLock while a download is running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.bradavik.avengedsevenfold.FileDownloader.action.CANCEL";

    /**
     * These keys serve both request intents and broadcasts; a broadcast copies the request extras
     * and then overwrites FROM_URI and TO_PATH with its own values.
     */
    private static final String EXTRA_FROM_URI = "com.bradavik.avengedsevenfold.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bradavik.avengedsevenfold.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.bradavik.avengedsevenfold.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.bradavik.avengedsevenfold.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bradavik.avengedsevenfold.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.bradavik.avengedsevenfold.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.bradavik.avengedsevenfold.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.bradavik.avengedsevenfold.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.bradavik.avengedsevenfold.extra.TIMESTAMP";

    /**
     * Sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String BROADCAST_DOWNLOADING = "com.bradavik.avengedsevenfold.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.bradavik.avengedsevenfold.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.bradavik.avengedsevenfold.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.bradavik.avengedsevenfold.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.bradavik.avengedsevenfold.FileDownloader.broadcast.ERROR";

    /**
     * Reporter of the latest download; replaced for each download and not cleared afterwards.
     */
    ProgressReporter progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * URL and timestamp of the current request, written on the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes the reporter's next onProgress return true and stop sending
        // progress broadcasts.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side means no timestamp and matches; otherwise a cancel only
                // applies if it is not older than the current request. With a current timestamp of
                // 1000, a cancel at 900 is ignored and one at 1000 matches.
                final boolean timestampMatches = timestamp == 0 || this.timestamp == 0 ||
                        timestamp >= this.timestamp;
                // && binds tighter than ||, so a cancel with no URL always applies, while one with
                // a URL must be non-empty, equal the current URL and pass the timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri)
                        && timestampMatches) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URL of the running download, not the cancel's own extra, which
                    // may be null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The superclass still queues the intent, including a cancel intent, which is why
        // onHandleIntent skips cancel actions.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // cancel requests were handled in onStartCommand; they are not download requests
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields so that onStartCommand can match later cancel requests against this
        // download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns null after an IOException, having already broadcast the error; an
        // IllegalArgumentException from name guessing propagates out of this method with no
        // broadcast.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence: a download that was cancelled is not reported as
        // downloaded. onStartCommand has already reported it as cancelled.
        if (cancelled) {
            return;
        }

        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Resolves the target file, skips the transfer if the file exists and overwrite is false,
     * otherwise downloads with the Wi-Fi lock held; returns the target file, or null if either
     * argument is null or an IOException occurred.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                                    Collection<String> unacceptableMimeTypes, boolean overwrite,
                                    Intent intent) {
        if (fromUri != null && toPath != null) {
            File target = new File(toPath);
            // A directory path gets a file name guessed from the URL by URLUtil, with no content
            // disposition or MIME type to help.
            if (target.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
                target = new File(target, fileName);
            }
            // The existing file is returned untouched, so onHandleIntent reports DOWNLOADED with
            // no DOWNLOADING broadcast before it.
            if (!overwrite && target.exists()) {
                // Nothing to do
                return target;
            }
            // WIFI_MODE_FULL asks the system to keep the Wi-Fi radio active for the length of the
            // transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block drops it
                    // whatever happened.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring fails the stack trace is printed and the download goes on
                        // without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, target.getAbsolutePath(), intent);
                // A new reporter per download, given a copy of the request intent whose extras its
                // progress broadcasts carry.
                progressListener = new ProgressReporter(fromUri, new Intent(intent));
                // Blocks this worker thread; the reporter receives the total size and the progress
                // callbacks.
                DownloadUtils.download(fromUri,
                        target, acceptHeader, unacceptableMimeTypes,
                        progressListener);
                return target;
            } catch (IOException e) {
                // Falls through to return null after the ERROR broadcast.
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Runs on every path out of the try, releasing the lock only if it is still held.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like the other broadcast helpers it builds a fresh intent, copies the request extras, then
     * puts its own values, which replace copied extras with the same keys.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * totalBytes is whatever the reporter last received through setTotalBytes.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                   Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from onStartCommand on the main thread while a download may still be running.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // a cancel intent may come with no extras at all
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        // The message may be null, for example when an IOException carried none.
        intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges DownloadUtils callbacks to PROGRESS broadcasts; its cancelled flag is written from
     * the main thread and read on the worker thread.
     */
    final class ProgressReporter implements DownloadUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        // report every 5% of the total, but at most once per 2 MiB
        @Override
        public final int getProgressStep() {
            // The step is never below 2 MiB: for a 100 MiB total 5% is 5 MiB and wins, for 10 MiB
            // it is 0.5 MiB so 2 MiB is used, and with a total of 0 it is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long current) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                broadcastProgress(fromUri, current, totalBytes, originalIntent);
            }
            // The return value tells the caller whether the download has been cancelled.
            return cancelled;
        }

    }
}
