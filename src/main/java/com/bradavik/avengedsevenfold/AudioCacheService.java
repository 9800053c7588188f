/*
 * Runs an Android service that owns the current AudioCacheMap and drives downloads, loads, saves
 * and updates of it by starting other services, then turns their local broadcasts back into cache
 * state and into local broadcasts of its own. Requests arrive as onStartCommand actions or as
 * direct calls on the instance handed out by onBind. enqueueDownload starts a FileDownloader, and
 * its progress and outcome return to FileDownloaderReceiver; downloads made for another cache file
 * are handed on to AudioCacheUpdater. Saves and loads go to AudioCacheSaver and AudioCacheLoader,
 * and the static cacheMaps registry passes maps between them by file name. A counter of active
 * downloads keeps the service in the foreground until the last download finishes, at which point
 * unsaved changes are saved.
 */
package com.bradavik.avengedsevenfold;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onStartCommand, the lifecycle callbacks and the four receivers, which LocalBroadcastManager
 * calls on the main looper, all run on the main thread, so the plain fields below are read and
 * written without locking from those paths.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Process-wide registry from cache file name to map, shared by every instance of this class;
     * saveCache and setCurrentFile put maps here, and mergeAndDelete looks them up and removes
     * them by name. It is created lazily by putCacheMap, so it stays null until something is first
     * registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Empty means no cache file has been chosen yet; switchToFile treats that case specially, and
     * DOWNLOAD requests relay this name to the downloader as AUDIO_CACHE_FILENAME.
     */
    private String currentFilename = "";

    /**
     * Number of enqueueDownload calls not yet matched by finishDownload; while it is above zero
     * the service stays in the foreground.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight; the set is null rather than empty when nothing is pending,
     * so every reader must go through isPending.
     */
    private Set<String> pendingUrls;

    /**
     * Name of the save in flight, or empty when idle; saveCache refuses a second save of this same
     * name, and the saver receiver acts only on broadcasts for it.
     */
    private String savingFilename;
    /**
     * Name of the load started by startLoading, or empty when idle; loads started by
     * loadIfNotMissing do not set it.
     */
    private String loadingFilename;
    /**
     * A name to load once the current save completes; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and empty means nothing is queued.
     */
    private String pendingFilename = "";

    /**
     * Together with lastSaveTime this decides hasUnsavedChanges; both hold
     * System.currentTimeMillis values.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    // service receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // service broadcast manager
    LocalBroadcastManager broadcastManager;

    // notifications
    private NotificationManager notificationManager;
    /**
     * Created on first use by getNotificationBuilder and then reused, so progress updates change
     * the same builder that started the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    // listeners
    private AudioCacheMap.EntryRemovalListener deleteListener = (key, path, deleted) -> {
        // deleted reports whether the removed entry's file went away; success becomes a DELETED
        // broadcast carrying key and path, failure an ERROR broadcast whose message names the
        // path.
        if (deleted) {
            broadcastDeleted(key, path);
        }
        else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Must stay below deleteListener: field initializers run in source order, so moving it above
     * would hand the map a null listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Installed on every map this service adopts; each status change of any item counts as an
     * unsaved change and is announced as a STATUS_CHANGE broadcast carrying the status name and
     * the item key.
     */
    private CacheStatusListener.StatusListener statusListener = (key, status) -> {
        // Stamping the change time here makes hasUnsavedChanges true until a later save completes,
        // so finishDownload and onDestroy will save.
        lastChangeTime = System.currentTimeMillis();

        // broadcast a local status notification
        Intent intent = new Intent();
        intent.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.STATUS", status.name());
        intent.putExtra("com.bradavik.avengedsevenfold.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);

        // The broadcast above is always sent; the direct callback is only added when a listener
        // has been set.
        if (this.listener != null) {
            this.listener.onStatusChanged(key, status);
        }
    };

    /**
     * Optional direct receiver of status changes; while null only the local broadcast is sent.
     */
    private StatusListener listener;

    /**
     * Sets up the broadcast manager, the notification channel, the map's status listener and the
     * four receivers; the receiver fields are checked first so a repeated call registers nothing
     * twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before anything else runs, since statusListener and every broadcast helper send
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // notification channel for Android Oreo (API 26) and beyond
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance with no lights, vibration, badge or lockscreen content keeps the
            // persistent download notification quiet; the id "audio_cache" must match the one
            // getNotificationBuilder uses.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // use a default audioCacheMap if for some reason we cannot find one in the service
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // A fresh map replaces a null map or the shared EMPTY instance so that later calls
            // always have a real map to update.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // update the status listener
        cacheMap.statusListener = statusListener;

        // instantiate the file downloader receiver
        if (downloaderReceiver == null) {
            // Covers every outcome FileDownloader reports, so FileDownloaderReceiver sees the
            // whole life of a download.
            IntentFilter downloadIntentFilter = new IntentFilter("com.bradavik.avengedsevenfold.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.bradavik.avengedsevenfold.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.bradavik.avengedsevenfold.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.bradavik.avengedsevenfold.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.bradavik.avengedsevenfold.FileDownloader.broadcast.ERROR");
            // Every category of an intent must appear in the filter for a match; the broadcasts
            // this class sends all carry CATEGORY_DEFAULT, so the filters list it too.
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
            }
        }

        // instantiate the audio cache saver and receive saves
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.bradavik.avengedsevenfold.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.bradavik.avengedsevenfold.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.bradavik.avengedsevenfold.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starting with no save in flight lets the first saveCache call through and makes
                // the saver receiver ignore stray results.
                savingFilename = "";
            }
        }

        // instantiate the audio cache loader and receive loads
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Starting with no load in flight lets the first startLoading call through.
                loadingFilename = "";
            }
        }

        // instantiate the audio cache updater and receive its notifications
        if (updaterReceiver == null) {
            // The updater reports completion of a hand-off made by startUpdater; its results
            // finish the matching pending download.
            IntentFilter updaterIntentFilter = new IntentFilter("com.bradavik.avengedsevenfold.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.bradavik.avengedsevenfold.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.bradavik.avengedsevenfold.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action; the action must be non-null, since equals is called on it.
     * START_NOT_STICKY means the system does not recreate the service after killing it, so no null
     * intent arrives from a restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // startCommand for service
        String action = intent.getAction();
        if (action.equals("com.bradavik.avengedsevenfold.AudioCache.action.START")) {
        }
        else if (action.equals("com.bradavik.avengedsevenfold.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if that is empty too,
            // filename stays empty and saveCache or startLoading below do nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save happens only when a status change is newer than the
            // last completed save; without it the save is forced.
            boolean ifChanged = intent.getBooleanExtra("com.bradavik.avengedsevenfold.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges()) {
                // Still skipped when the same file is already being saved, because saveCache
                // checks savingFilename.
                saveCache(filename);
            }
        }
        else if (action.equals("com.bradavik.avengedsevenfold.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoading(filename);
        }
        else if (action.equals("com.bradavik.avengedsevenfold.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.bradavik.avengedsevenfold.AudioCache.action.DOWNLOAD")) {
            // An absent FROM_URI gives null, which enqueueDownload turns into a false return after
            // balancing its own notification count.
            String fromUri = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bradavik.avengedsevenfold.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bradavik.avengedsevenfold.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradavik.avengedsevenfold.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.bradavik.avengedsevenfold.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FROM_URI");
            // Its boolean result is dropped here; callers of this action learn the outcome only
            // from the DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }


    /**
     * Sets up a silent, ongoing, alert-once builder on the "audio_cache" channel created in
     * onCreate; setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call counts one more active download, even when the notification is already showing;
     * finishDownload must be called once for each call to bring the counter back to zero.
     */
    private void showForegroundNotification(Notification notification) {
        // show the download notification
        ++activeDownloads;
        // Repeated calls reuse the same id, so the visible notification is replaced rather than
        // added to.
        startForeground(R.id.audio_download_notification, notification);
    }


    private void saveCache(String filename) {
        saveCache(filename, cacheMap);
    }


    /**
     * Saves under the current file name only when something changed since the last completed save;
     * an empty current name makes saveCache do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename, cacheMap);
        }
    }


    /**
     * Ignores empty names, a null map, and the name already being saved. The map is registered in
     * cacheMaps under filename before the saver starts, so it can be found by that name through
     * getCacheMap. ContextCompat.startForegroundService uses startForegroundService on API 26 and
     * above and startService below.
     */
    private void saveCache(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(savingFilename) ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, audioCache);

            intent.putExtra("com.bradavik.avengedsevenfold.extra.FILENAME", filename);
            // Set before the saver starts so that a repeat request arriving before its SAVED
            // broadcast is refused; the saver receiver clears it.
            savingFilename = filename;

            // use startForeground services
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Starts the loader unless the name is empty or already loading; the result arrives at
     * AudioCacheLoaderReceiver, which clears loadingFilename for the current file and on CANCELLED
     * or ERROR.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bradavik.avengedsevenfold.extra.FILENAME", filename);

            loadingFilename = filename;
            // Unlike saveCache this uses a plain startService, so the loader is not started as a
            // foreground service.
            startService(intent);

            // The queued name is being loaded now, so it must not be started again after the next
            // save.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }


    /**
     * Handles loader results. Loads started by loadIfNotMissing come back with MERGE_AND_DELETE
     * set and are folded into the current map; loads started by startLoading are matched against
     * the current file or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Only a load of the current file is adopted here; a LOADED for any other name without
            // MERGE_AND_DELETE is ignored.
            if ("com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // update the cache
                String filename = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // if this is a background load, then just merge the loaded data into the current file
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bradavik.avengedsevenfold.extra.MERGE_AND_DELETE", false);
                    // mergeAndDelete returns false when no map was registered for the name or when
                    // the name is the current file; then nothing is broadcast.
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            // The merged map differs from what was last saved, so the change time
                            // is moved forward to let the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // Returns without touching loadingFilename, because background loads never
                        // set it.
                        return;
                    }

                    // otherwise, if this is the current file then set it as the current
                    if (filename.equals(currentFilename)) {
                        // The loader's map is found in cacheMaps by this name and the session's
                        // entries are merged into it; if none is registered, setCurrentFile starts
                        // a fresh map and its startLoading is skipped because this same name is
                        // still in loadingFilename.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // set the change time so we can save changes
                        lastChangeTime = System.currentTimeMillis();

                        // finally broadcast the loaded
                        broadcastLoaded(filename);

                        // and let start loads again
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    // and let start loads again
                    loadingFilename = "";
                }
            }
            else if ("com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FILENAME");

                // mark that this file does not exist so that we do not keep trying to reload it
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradavik.avengedsevenfold.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Background loads of a missing file are flagged so that loadIfNotMissing
                    // never asks for that name again.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    // A missing file for a foreground load is reported as a generic error without
                    // a key.
                    broadcastError();

                    // and let start loads again
                    loadingFilename = "";
                }
            }
            else if ("com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.bradavik.avengedsevenfold.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    // and let start loads again
                    loadingFilename = "";
                }
            }
        }
    }


    /**
     * Handles the outcome of saves started by saveCache; each branch acts only for the name in
     * savingFilename, then clears it and starts any queued load, so a load waits until the save
     * before it has ended either way.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.bradavik.avengedsevenfold.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a completed save moves lastSaveTime; cancelled or failed saves leave
                    // hasUnsavedChanges true.
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast a local save notification
                    Intent saved = new Intent();
                    saved.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.bradavik.avengedsevenfold.extra.FILENAME", filename);
                    // Lets local listeners know the file on disk now matches the map.
                    broadcastManager.sendBroadcast(saved);

                    // and mark that we are no longer saving
                    savingFilename = "";

                    // finally, see if we have a pending file to load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // startLoading already clears pendingFilename when the names match;
                        // clearing it again here also covers the case where startLoading refused
                        // the name.
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.bradavik.avengedsevenfold.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save is reported with the file name through the same CANCELLED
                // broadcast used for loads.
                String filename = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcast a local cancelled notification
                    broadcastCancelled(filename);

                    // and mark that we are no longer saving
                    savingFilename = "";

                    // finally, see if we have a pending file to load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.bradavik.avengedsevenfold.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save is reported through the generic ERROR broadcast, which carries no
                // file name.
                String filename = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcast a local error notification
                    broadcastError();

                    // and mark that we are no longer saving
                    savingFilename = "";

                    // finally, see if we have a pending file to load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Registers a map under a file name, or removes the entry when newMap is null; an empty or
     * null name is ignored. Passing null is the only way to drop an entry through this method.
     */
    public static void putCacheMap(String filename, AudioCacheMap newMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            // Always true here after the lazy creation above.
            if (cacheMaps != null) {
                if (newMap != null) {
                    cacheMaps.put(filename, newMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything was registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(filename) : null;
        }

        return null;
    }


    /**
     * Starts a background load of another cache file so its entries can be merged into the current
     * map; filename must be non-null. The load is skipped when the file was flagged missing
     * earlier or is the current file, and it does not set loadingFilename, so it never blocks
     * startLoading.
     */
    public final void loadIfNotMissing(String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // The flag key is "notfound_" followed by the file name, as written by
                // markNotFound.
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bradavik.avengedsevenfold.extra.FILENAME", filename);
                // Makes the loader's result take the mergeAndDelete path in
                // AudioCacheLoaderReceiver instead of replacing the current file.
                intent.putExtra("com.bradavik.avengedsevenfold.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }


    /**
     * Persists a per-file flag that makes loadIfNotMissing skip that name from then on; nothing in
     * this class clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk asynchronously; the in-memory preferences see the flag
                    // at once, so a following loadIfNotMissing already skips the name.
                    editor.apply();
                }
            }
        }
    }


    /**
     * Folds a background-loaded file into the current map. Example: current file "a" and
     * background file "b" with a registered map; b's map receives a's entries, becomes the live
     * map registered under "a", the file "b" is deleted from app storage, flagged missing and
     * removed from the registry. Returns true only when a map for "b" existed.
     */
    private boolean mergeAndDelete(String filename) {

        // The current file is excluded so the live map is never merged into itself and the current
        // file is never deleted.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

            // Relies on the loader having registered the loaded map under this name.
            AudioCacheMap backupCacheMap = getCacheMap(filename);
            if (backupCacheMap != null) {

                if (backupCacheMap != null) {
                    backupCacheMap.removalListener = deleteListener;
                    backupCacheMap.statusListener = statusListener;
                    // The identity check skips merging a map into itself; a null live map leaves
                    // the loaded one as it is.
                    if (backupCacheMap != cacheMap && cacheMap != null) {
                        backupCacheMap.mergeFrom(cacheMap);
                    }
                    // From here on the loaded map is the live one, with this service's listeners
                    // attached above.
                    cacheMap = backupCacheMap;

                    // save the merged cache into the cache map
                    putCacheMap(currentFilename, cacheMap);
                }

                // and delete the file
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory, so
                // the deleted file is the one with this name there.
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete runs asynchronously and its result is ignored; the missing flag
                    // below is set whether or not the delete succeeds.
                    new FileDeleter(new FileDeleter.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                        }
                    }).execute(path);
                }

                // then set the file as not found so that we do not try again
                markNotFound(this, filename);

                // and remove it from the cache maps
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    // Removes the backup name after its map was re-registered under the current
                    // file, so that map stays reachable only as the current one.
                    cacheMaps.remove(filename);
                }

                // The caller uses true to stamp a change time and broadcast LOADED.
                return true;
            }
        }

        return false;
    }


    /**
     * Makes filename the current file. A registered map for it is adopted, with this service's
     * listeners attached and, when mergeCurrent is set, the live entries merged in; the null case
     * is described below. currentFilename changes only at the end, so startLoading and putCacheMap
     * above still see the previous current name.
     */
    private void setCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap previousCacheMap = getCacheMap(filename);
        // No map is registered for this file yet, so a fresh one is registered now, holding the
        // session's entries when they are merged. A load is started to fill it, unless this very
        // file is already loading.
        if (previousCacheMap == null) {
            AudioCacheMap sessionCacheMap = cacheMap;
            // A new map replaces the live one so that the session map, still held in
            // sessionCacheMap, is only read from during the merge.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;

            // keep the entries cached so far this session when they are to be merged
            if (mergeCurrent && sessionCacheMap != null) {
                cacheMap.mergeFrom(sessionCacheMap);
            }

            putCacheMap(filename, cacheMap);

            // start loading the file into the cache
            startLoading(filename);
        }
        else {
            // An adopted map may have been created elsewhere, so both listeners are reattached
            // before any status change can occur.
            previousCacheMap.removalListener = deleteListener;
            previousCacheMap.statusListener = statusListener;

            // merge the current values into the previous values so that any cached within this session are added
            if (mergeCurrent && cacheMap != null && previousCacheMap != cacheMap) {
                // The identity check prevents merging the live map into itself when it is already
                // the registered one.
                previousCacheMap.mergeFrom(cacheMap);
            }

            // and associate this audioCacheMap with the current filename
            cacheMap = previousCacheMap;
        }

        currentFilename = filename;
    }


    /**
     * Switches the live cache to another file; filename must be non-null, an empty name does
     * nothing, and switching to the current file returns at once. A named current file is
     * registered and saved before switching, and its entries are not carried over; when no file
     * was named yet, the session's entries are kept by merging.
     */
    public final void switchToFile(String filename) {

        // save the current cache before switching
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0 ) {
                    // Registering first lets the saver find this map by name even after cacheMap
                    // is replaced below.
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
                else {
                    // With no current file, entries cached so far belong to no file, so they are
                    // merged into the new one instead of being dropped.
                    setCurrentFile(filename, true);
                    return;
                }
            }

            // Also reached when cacheMap is null, in which case there is nothing to save or merge.
            setCurrentFile(filename, false);
        }
    }


    /**
     * Example: a status change at 1500 after a save completed at 1200 gives true; a completed save
     * at 1800 makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Creates the set on first use; removePending sets it back to null when it empties.
     */
    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(key);
    }


    /**
     * Null-safe for both the set and the key, so callers need no checks of their own.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }


    /**
     * Plain download with no overwrite and no autoplay; returns what enqueueDownload returns.
     */
    public final boolean queueDownload(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }


    /**
     * Returns true when the key is already pending, already cached, or a download was started, and
     * false otherwise. Each call past the pending check adds one active download, which is
     * finished right away unless a FileDownloader was started; in that case the downloader
     * receiver or updater receiver finishes it later.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Returns early without touching the counter, so a repeat request for an in-flight key
        // neither adds a download nor needs finishing.
        if (isPending(fromUri)) {
            return true;
        }

        // This runs before the cache and network checks, so every call that gets past the pending
        // check increments activeDownloads; the paths that start no download finish it again.
        showForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());

        // A null map or an empty key falls through to the finishDownload below.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // first see if we have already downloaded this to the cache
            boolean isStored = !overwrite && cacheMap.isStored(fromUri);
            if (isStored) {
                String toPath = cacheMap.getFilePath(fromUri);

                File file = new File(toPath);
                if (file.exists()) {
                    // A stored entry whose file still exists needs no network; the status change
                    // here also stamps lastChangeTime through statusListener.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                    // and broadcast that this is already in the cache
                    broadcastAlreadyInCache(fromUri, toPath);
                    // Balances the increment made by showForegroundNotification above.
                    finishDownload();
                    return true;
                }
            }

            // Without a connection nothing is queued and the call ends as a failed request at the
            // bottom.
            if (NetworkUtils.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // create the directory so that we can write into it
                File file = new File(cacheMap.getDirectory());
                // Makes sure the cache directory exists before the downloader writes into it;
                // mkdirs simply returns false when it already exists.
                file.mkdirs();

                // create a temp path for the download
                String toPath = cacheMap.createTempPath(fromUri);
                // The map records a temp path for the key before the downloader starts; the intent
                // itself carries getFilePath for the key as TO_PATH.
                cacheMap.setTempPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bradavik.avengedsevenfold.extra.FROM_URI", fromUri);
                // The AUTOPLAY flag and intent are sent along so that the DOWNLOADED broadcast can
                // carry them back for the receiver to act on.
                intent.putExtra("com.bradavik.avengedsevenfold.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.bradavik.avengedsevenfold.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bradavik.avengedsevenfold.extra.AUTOPLAY", autoplay);

                // add the cache filename so that it is relayed back with the progress reports
                intent.putExtra("com.bradavik.avengedsevenfold.extra.AUDIO_CACHE_FILENAME", currentFilename);

                // add a timestamp
                intent.putExtra("com.bradavik.avengedsevenfold.extra.TIMESTAMP", System.currentTimeMillis());

                // and only add the autoplay intent if we in fact have one
                if (autoplayIntent != null) {
                    intent.putExtra("com.bradavik.avengedsevenfold.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite, whatever the caller passed;
                // overwrite only decided whether the cache check above was skipped.
                intent.putExtra("com.bradavik.avengedsevenfold.extra.OVERWRITE", false);

                // reject html responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // An HTML response usually means an error or landing page, so the downloader is
                // told to reject it rather than store it as audio.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.bradavik.avengedsevenfold.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // start the download intent
                startService(intent);

                // add the uri to the pending set
                addPending(fromUri);

                // The download now counts as active until a DOWNLOADED, CANCELLED or ERROR
                // broadcast for this key finishes it.
                return true;
            }
        }

        // Reached for a null map, empty key, no connection, or a stored entry whose file is gone
        // while offline.
        finishDownload();
        return false;
    }


    /**
     * Sends a CANCEL to the downloader only when the current map shows the item as QUEUED or
     * DOWNLOADING; the result comes back as a CANCELLED broadcast, which finishes the active
     * download.
     */
    public final void cancelDownload(String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // if this is currently pending, cancel it
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            // Other states have nothing to cancel, so no intent is sent for them.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

                // create an intent to cancel the download
                Intent intent = new Intent("com.bradavik.avengedsevenfold.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bradavik.avengedsevenfold.extra.FROM_URI", fromUri);

                // add a timestamp
                intent.putExtra("com.bradavik.avengedsevenfold.extra.TIMESTAMP", System.currentTimeMillis());

                // add the cache filename
                intent.putExtra("com.bradavik.avengedsevenfold.extra.AUDIO_CACHE_FILENAME", currentFilename);

                // start the intent
                startService(intent);
            }
        }
    }


    /**
     * Removes a stored item's file and resets the entry to unpinned and READY so it can be
     * downloaded again. It acts only while the network is connected. The return value is true as
     * soon as the item is stored, before the asynchronous delete finishes; the actual outcome
     * arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean deleted = false;

        // A null map, an empty key or no connection all return false with nothing changed.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isConnected()) {
            if (cacheMap.isStored(fromUri)) {
                // Set before the path checks, so a stored item with an empty path still returns
                // true.
                deleted = true;

                String toPath = cacheMap.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        // delete the file in an async task and update our audioCacheMap on success
                        new FileDeleter(new FileDeleter.DeleteResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // This callback touches cacheMap, which onDestroy sets to null, so
                                // the service must outlive the delete for the update to succeed.
                                if (result) {
                                    // unpin and set to ready for later re-download
                                    cacheMap.setPinned(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                    // and broadcast that we deleted
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        }).execute(toPath);
                    }
                    else {
                        // unpin and set to ready for later re-download
                        cacheMap.setPinned(fromUri, false);
                        // The file is already gone, so the entry is reset directly; no DELETED
                        // broadcast is sent for this case.
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
            }
        }

        // False also for items that are not stored.
        return deleted;
    }


    /**
     * Ends one active download. Example: two enqueued downloads put the counter at 2; the first
     * completion leaves 1 and the notification stays; the second brings it to 0, which saves
     * pending changes and removes the foreground notification.
     */
    private void finishDownload() {
        --activeDownloads;

        if (activeDownloads <= 0) {
            // Clamped so an extra call cannot drive the counter negative and delay the next stop.
            activeDownloads = 0;

            // Saving before leaving the foreground persists the statuses changed by the finished
            // downloads.
            saveIfChanged();
            stopForeground(true);
        }
    }


    /**
     * Hands a download made for another cache file to AudioCacheUpdater; all three strings must be
     * non-empty or nothing is started. Its SAVED, CANCELLED or ERROR broadcast comes back to
     * AudioCacheUpdaterReceiver.
     */
    void startUpdater(String fileName, String fromUri, String toPath, Intent fileDownloadedIntent) {
        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            // hand the downloaded file over to the updater of the given cache file
            Intent intent = new Intent("com.bradavik.avengedsevenfold.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (fileDownloadedIntent != null) {
                // Copies every extra of the DOWNLOADED broadcast, including AUTOPLAY and
                // AUTOPLAY_INTENT, so those reach the updater.
                intent.putExtras(fileDownloadedIntent.getExtras());
            }
            // Set after the copy so these three values override any extras of the same name from
            // the broadcast.
            intent.putExtra("com.bradavik.avengedsevenfold.extra.AUDIO_CACHE_FILENAME", fileName);
            intent.putExtra("com.bradavik.avengedsevenfold.extra.KEY", fromUri);
            intent.putExtra("com.bradavik.avengedsevenfold.extra.PATH", toPath);

            // use startForeground services
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Turns downloader broadcasts into map updates, local broadcasts and active-download
     * bookkeeping. A broadcast is applied to the live map when its AUDIO_CACHE_FILENAME matches
     * the current file or the live map already has the key; anything else is ignored, except that
     * a DOWNLOADED one is also passed on to startUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.AUDIO_CACHE_FILENAME");
            // A null or different file name means the download was requested while another cache
            // file was current.
            boolean isCurrentMap = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.bradavik.avengedsevenfold.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // An item already in the live map is updated even when it was requested under
                    // another cache file name.
                    boolean belongsToCurrentMap = isCurrentMap || cacheMap.hasItem(fromUri);
                    if (belongsToCurrentMap) {
                        // The pending set gets the key here as well, covering downloads requested
                        // while another map was current.
                        String toPath = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.TO_PATH");

                        // update the status which may result in a notify broadcast to the UI
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // add this fromUri to the pending set
                        addPending(fromUri);

                        // notify that we are downloading
                        Intent downloading = new Intent();
                        downloading.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.bradavik.avengedsevenfold.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.bradavik.avengedsevenfold.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.bradavik.avengedsevenfold.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // Same membership rule as for DOWNLOADING; the two blocks below are
                    // independent, so both can run for one broadcast.
                    boolean belongsToCurrentMap = isCurrentMap || cacheMap.hasItem(fromUri);
                    if (belongsToCurrentMap) {
                        String toPath = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.TO_PATH");

                        // mark as pinned and set its status to downloaded
                        cacheMap.setPinned(fromUri, true);
                        // Pinning marks the finished file as one the cache holds; the status
                        // change also stamps lastChangeTime.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // if this is an autoplay completion, then send the autoplay intent which was previously cached
                        boolean autoplay = intent.getBooleanExtra("com.bradavik.avengedsevenfold.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent throws CanceledException, which is ignored
                            // so the rest of the completion still runs.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.bradavik.avengedsevenfold.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Computed before removePending, because isPending becomes false right
                        // after. Example: a key pending under an older cache file gives true here,
                        // so this receiver finishes it and the updater's later SAVED finds nothing
                        // pending and does not finish it again.
                        boolean finishDownload = isCurrentMap || isPending(fromUri);

                        // remove this fromUri from the pending set
                        removePending(fromUri);

                        // notify the world of a downloaded
                        broadcastDownloaded(fromUri, toPath);

                        // finally see if we have finished downloading files or not
                        if (finishDownload) {
                            finishDownload();
                        }
                    }

                    // Downloads requested for another cache file also go to the updater, even when
                    // the live map shares the key.
                    if (!isCurrentMap) {
                        String toPath = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }

            else if ("com.bradavik.avengedsevenfold.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // get the fromUri for which to display the progress
                String fromUri = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // Progress is shown only for items in the live map or the current file.
                    boolean showProgress = isCurrentMap || cacheMap.hasItem(fromUri);
                    if (showProgress) {
                        // get the progress bytes and the target path
                        long progress = intent.getLongExtra("com.bradavik.avengedsevenfold.extra.PROGRESS_BYTES", 0);
                        // Missing extras default to 0; both values are narrowed to int for
                        // setProgress, and setProgress draws the notification bar from them.
                        long total = intent.getLongExtra("com.bradavik.avengedsevenfold.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.TO_PATH");

                        // Example: "/data/x/cache/track.mp3" gives "track.mp3" as the notification
                        // text.
                        String fileName = fileNameOf(path);

                        // set the download progress for the notification
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                        // show the notification
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.bradavik.avengedsevenfold.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // check whether or not the item belongs to the current cacheMap
                    boolean broadcastCancelledMessage = isCurrentMap || cacheMap.hasItem(fromUri);
                    // Other cache files' cancellations are ignored entirely here.
                    if (broadcastCancelledMessage) {
                        // update the status and broadcast
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Read before removePending so a key that was pending is finished exactly
                        // once.
                        boolean finishDownload = isCurrentMap || isPending(fromUri);

                        // remove this fromUri from the pending set
                        removePending(fromUri);

                        // finally see if we have finished downloading files or not
                        if (finishDownload) {
                            finishDownload();
                        }
                    }
                }
            }

            else if ("com.bradavik.avengedsevenfold.FileDownloader.broadcast.ERROR".equals(action)) {
                // get the fromUri that is on error
                String fromUri = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check whether or not the item belongs to the current cacheMap
                    boolean broadcastErrorMessage = isCurrentMap || cacheMap.hasItem(fromUri);
                    if (broadcastErrorMessage) {
                        // set the status to error
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // extract the error message if one is included
                        String errorMessage = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.ERROR_MESSAGE");

                        // Without a message the generic ERROR broadcast is sent with an empty
                        // FILE; with one, the message and key go out together.
                        if (errorMessage == null || errorMessage.length() == 0) {
                            // use a generic error message
                            broadcastError();
                        }
                        else {
                            // now broadcast the error message to the local subscribers
                            Intent notify = new Intent();
                            notify.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.ERROR");
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            notify.putExtra("com.bradavik.avengedsevenfold.extra.ERROR_MESSAGE", errorMessage);
                            notify.putExtra("com.bradavik.avengedsevenfold.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(notify);
                        }

                        // As with the other outcomes, checked before the key leaves the pending
                        // set.
                        boolean finishDownload = isCurrentMap || isPending(fromUri);

                        // remove this fromUri from the pending set
                        removePending(fromUri);

                        // finally see if we have finished downloading files or not
                        if (finishDownload) {
                            finishDownload();
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles the outcome of hand-offs started by startUpdater; each one finishes the active
     * download only when its key is still pending, so a download already finished by
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.bradavik.avengedsevenfold.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    // fetch the path of the downloaded file
                    String toPath = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.PATH");

                    // if this is an autoplay completion, then send the autoplay intent which was previously cached
                    boolean autoplay = intent.getBooleanExtra("com.bradavik.avengedsevenfold.extra.AUTOPLAY", false);
                    // The autoplay extras reach this receiver only if the updater's broadcast
                    // carries them.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.bradavik.avengedsevenfold.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only the bookkeeping depends on whether
                    // the key is still pending.
                    boolean finishDownload = isPending(fromUri);
                    if (finishDownload) {
                        // remove this fromUri from the pending set
                        removePending(fromUri);

                        // notify the world of a downloaded
                        broadcastDownloaded(fromUri, toPath);

                        // finally see if we have finished downloading files or not
                        finishDownload();
                    }
                    else {
                        // notify the world of a downloaded
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.bradavik.avengedsevenfold.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Nothing is broadcast for a cancelled update; only a pending key is finished.
                    boolean finishDownload = isPending(fromUri);
                    if (finishDownload) {
                        // remove this fromUri from the pending set
                        removePending(fromUri);

                        // finish the download
                        finishDownload();
                    }
                }
            }
            else if ("com.bradavik.avengedsevenfold.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // get the fromUri that is on error
                String fromUri = intent.getStringExtra("com.bradavik.avengedsevenfold.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Nothing is broadcast for a failed update; only a pending key is finished.
                    boolean finishDownload = isPending(fromUri);
                    if (finishDownload) {
                        // remove this fromUri from the pending set
                        removePending(fromUri);

                        // finish the download
                        finishDownload();
                    }
                }
            }
        }
    }


    /**
     * Reads and writes below are passed to the live map; after onDestroy nulls it, reads return an
     * empty item, false or "" and writes do nothing.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }


    public final boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }


    public final boolean isStored(String key) {
        return cacheMap != null ? cacheMap.isStored(key) : false;
    }


    /**
     * Calls made through the setters also fire statusListener when the map reports a change, so
     * they count as unsaved changes.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }


    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }


    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }


    public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }


    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }


    public final String getFileName(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }


    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }


    /**
     * Returns the part after the last forward slash, or after the last backslash only when there
     * is no forward slash; null gives "". Examples: "a/b/c.mp3" gives "c.mp3", "C:\\x\\y.mp3"
     * gives "y.mp3", and "dir\\sub/f" gives "f".
     */
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }

        int lastIndex = path.lastIndexOf('/');
        if (lastIndex < 0) {
            // Checked only as a fallback, so a path with both separators is split at its last
            // forward slash.
            lastIndex = path.lastIndexOf('\\');
        }

        if (lastIndex >= 0) {
            return path.substring(lastIndex + 1);
        }

        // No separator at all means the whole path is already a file name.
        return path;
    }


    /**
     * Size value passed to every AudioCacheMap this class creates; its meaning is defined by
     * AudioCacheMap.
     */
    static int defaultCacheSize() {
        return 1024;
    }


    /**
     * Removing an absent key is harmless; once the set empties it is dropped back to null.
     */
    private void removePending(String fromUri) {
        if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }


    /**
     * Sent both after direct downloads for the live map and after updater hand-offs, with the key
     * and the path of the stored file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {

        // broadcast a local DOWNLOADED notification
        Intent intent = new Intent();
        intent.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Tells listeners that enqueueDownload found the file already cached and started no download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // broadcast a local ALREADY_IN_CACHE notification
        Intent intent = new Intent();
        intent.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent for a current-file load and for a background merge, each time with the loaded file
     * name.
     */
    final void broadcastLoaded(String fileName) {
        // broadcast a local LOADED notification
        Intent intent = new Intent();
        intent.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Used for both cancelled loads and cancelled saves, so listeners cannot tell the two apart
     * from the broadcast.
     */
    final void broadcastCancelled(String fileName) {
        // broadcast a local CANCELLED notification
        Intent intent = new Intent();
        intent.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(String fromUri, String toPath) {
        // broadcast a local DELETED notification
        Intent intent = new Intent();
        intent.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Generic error with no message; FILE is empty because the failing operation has no single
     * item key.
     */
    final void broadcastError() {
        // broadcast a local ERROR notification
        Intent intent = new Intent();
        intent.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sends the same ERROR action as broadcastError, but with a message and the item key, so
     * listeners can tie it to one item.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        // broadcast a local ERROR notification with an error message
        Intent intent = new Intent();
        intent.setAction("com.bradavik.avengedsevenfold.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.avengedsevenfold.extra.ERROR_MESSAGE", errorMessage);

        // pass back the key the error belongs to
        intent.putExtra("com.bradavik.avengedsevenfold.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Unregisters the receivers first so no late broadcast touches state being torn down, then
     * saves, then detaches the map. The order matters: saveIfChanged needs cacheMap, so the map is
     * dropped only after it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any change since the last completed save is handed to the saver before the map goes
        // away.
        saveIfChanged();

        // The map may still be held in cacheMaps, so its listeners are cleared to stop it calling
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Each bind gets a new ServiceBinder wrapping this instance, which lets in-process clients
     * call the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

}
