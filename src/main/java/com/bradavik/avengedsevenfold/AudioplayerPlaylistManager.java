/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by local broadcast. A load reads a playlist file, returns no playlist when the file is
 * older than a maximum age, and on success stores the playlist in the static currentPlaylist. An
 * expand rebuilds currentPlaylist with tracks from four string-array resources and may then save
 * it; a save writes currentPlaylist to a file. Every phase change goes through setStatus, which
 * keeps the status in a field and in private SharedPreferences for readStatus. A CANCEL command is
 * acted on in onStartCommand on the main thread, by setting the volatile fields that the worker
 * checks.
 */
package com.bradavik.avengedsevenfold;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Shared by all action and broadcast names; getActionPrefix returns it so other code can build
     * matching names.
     */
    private static final String ACTION_PREFIX = "com.bradavik.avengedsevenfold.Audioplayer_1602311363_f027702d91.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Extras use a different prefix from the actions; the filename key is used both in incoming
     * requests and in outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.bradavik.avengedsevenfold.PlaylistManager.extra.FILENAME";

    /**
     * When this extra is absent, a load uses 86400000 ms (one day); createLoadIntent always sets
     * 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradavik.avengedsevenfold.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent by broadcastError for every failure and cancellation; its STATUS extra holds the status
     * name at send time.
     */
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.bradavik.avengedsevenfold.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradavik.avengedsevenfold.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = "com.bradavik.avengedsevenfold.Audioplayer_1602311363_f027702d91.PlaylistManager";

    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL command and never reset here, so every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the latest file reader or, during a save, the writer; that is why onDestroy leaves it
     * alone while the status is SAVING.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) {
        AudioplayerPlaylistManager.currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save in progress is left to finish; otherwise an unfinished load is cancelled by
        // writing its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs before super queues the intent, so a cancel takes effect at once instead of waiting
     * behind the work in progress; the CANCEL intent is still queued and onHandleIntent ignores
     * it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistFile.State.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public AudioplayerPlaylistManager() {
        // Names the worker thread.
        super("Audioplayer_1602311363_f027702d91_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of 0 or less skips the staleness test in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked only after the read has finished, so a cancel that arrives during it
                // discards the playlist even if loadPlaylist already set FRESH and notified
                // AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Only a loaded playlist becomes currentPlaylist; the broadcast carries the
                // filename and the playlist id, not the playlist.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;

                        resultIntent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
                        resultIntent.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // Reported as NOT_LOADED with whatever status loadPlaylist left: STALE,
                    // NOT_FOUND, ERROR_LOADING, or still LOADING when the reader failed without
                    // throwing.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works from whatever currentPlaylist holds when this intent is handled; with none
                // it ends in ERROR_EXPANDING and an error broadcast carrying only the status.
                final Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    Playlist result = null;
                    Resources resources;

                    // Each id defaults to 0 when absent, yet all four go to getStringArray, so
                    // each must name an existing string-array resource.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if the flag is set, savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if ((resources = getResources()) != null) {
                        // Stored in the field before building, so a cancel arriving meanwhile
                        // reaches it through onStartCommand or onDestroy; it keeps the original id
                        // and title.
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            final String[] fileUris = resources.getStringArray(fileResId);
                            final String[] trackNames = resources.getStringArray(titleResId);
                            final String[] descrArr = resources.getStringArray(descrResId);
                            final String[] typesArr = resources.getStringArray(typesResId);
                            expander.description = originalPlaylist.description;
                            expander.imageUri = originalPlaylist.imageUri;
                            expander.author = originalPlaylist.author;
                            expander.notes = originalPlaylist.notes;
                            result = expander
                            .addTracks(fileUris, trackNames, descrArr, typesArr)
                            .build();
                        }
                    }

                    // A cancel during the build is caught here, and any result built is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    // AudioService is given the original playlist, not the expanded one, and is
                    // told before currentPlaylist is replaced and the broadcast is sent.
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (result != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, with a second
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(AudioplayerPlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the read was not cancelled, did not fail and passed the age
     * check. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * LOADING when the reader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistFile();
        Playlist p = null;

        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillisecs = now - loader.timestamp;

                    // With a maximum age of 86400000, a file stamped 90000000 ms ago is STALE
                    // because 90000000 > 86400000; a timestamp in the future gives a negative age
                    // and is also STALE.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent's cancel check, so it
                        // learns of the playlist even if the load is then reported as cancelled.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Writes p to filename through a new PlaylistFile and broadcasts SAVED on success. A null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The writer replaces loader, so onDestroy sees SAVING and lets it run.
            loader = new Playlist.PlaylistFile(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is written to preferences on every change, so readStatus from another context
     * sees the latest phase.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        persistStatus(PREFERENCES_KEY_STATUS, s);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks until the value is written, which stays off the main thread
                // because setStatus is only reached from onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was ever stored; a stored name goes back through valueOf, which
     * throws IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = ctxWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFERENCES_KEY_STATUS)) {
            String name = settings.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * These read the persisted value, so they report the last status written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus savedStatus = readStatus(ctxWrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus savedStatus = readStatus(ctxWrapper);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns the staleness check off, so a load started this way accepts a file of
     * any age.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        final Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Filename and id are each added only when non-null; the status is read at send time, and
     * every caller sets it just before calling.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { resultIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(resultIntent);
    }
}
