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

/**
 * An {@link IntentService} builds a {@link Playlist} instance from {@link android.content.res.Resources} or from storage.<br/>
 * Use {@link #createLoadIntent(Context, String)} to create properly initialized intents.
 *
 */
public class Audioplayer_1602313848_182696f13f_PlaylistManager extends IntentService {

    /**
     * Shared across service instances. It is replaced only after a successful load or expand, and
     * the callers read it through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist newCurrent) { currentPlaylist = newCurrent; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread. A cancel request writes them while a job reads
     * them.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Action for loading a playlist file.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * Action for saving a playlist file.
     */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Action for cancelling the loading or saving operations.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Action for expanding a playlist built from existing files and a track ordering.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * The desired filename in case of loading and saving.
     * <br/>{@type String}
     */
    public static final String EXTRA_FILENAME = "com.bradavik.avengedsevenfold.PlaylistManager.extra.FILENAME";

    /**
     * The maximum manifest file age in millisecs in case of loading.
     * <br/>{@type Long}
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradavik.avengedsevenfold.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The resource file id that contains the file names in track order in case of expanding.
     * <br/>{@type Integer}
     */
    public static final String EXTRA_FILES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource file id that contains the track titles in case of expanding.
     * <br/>{@type Integer}
     */
    public static final String EXTRA_TITLES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource file id that contains the track descriptions in case of expanding.
     * <br/>{@type Integer}
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource file id that contains the track types in case of expanding.
     * <br/>{@type Integer}
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Whether to save the playlist after expanding it or not.
     * <br/>{@type boolean}
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradavik.avengedsevenfold.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The playlist id to include in a broadcast intent.
     * <br/>{@type String}
     */
    public static final String EXTRA_PLAYLIST_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The playlist status to include in a broadcast intent.
     * <br/>{@type String}
     */
    public static final String EXTRA_STATUS = "com.bradavik.avengedsevenfold.PlaylistManager.extra.STATUS";

    /**
     * The playlist loaded action to send as a broadcast.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * The playlist not loaded broadcast action to send when unable to load.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The playlist expanded broadcast action to send after having expanded a playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The playlist saved broadcast action to send after having saved a playlist.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The generic error broadcast action to send in case of errors.
     */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Preferences identifier.
     */
    private static final String PREFS = "com.bradavik.avengedsevenfold.Audioplayer_1602313848_182696f13f.PlaylistManager";

    /**
     * Preference key for storing the current status.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Creates an IntentService initialized with default values.
     */
    public Audioplayer_1602313848_182696f13f_PlaylistManager() {
        super("Audioplayer_1602313848_182696f13f_PlaylistManager");

        // The status starts as UNKNOWN until the first action calls setStatus, which also persists
        // it.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save reuses playlistLoader, so while saving the loader is left alone and the write can
        // finish. Loads and builds are cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED; // force cancel loading
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel(); // force cancel building
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, not in onHandleIntent, because the worker runs queued intents
        // one at a time. Waiting there would let the running job finish first.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED; // force cancel loading
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel(); // force cancel building
            }

            stopSelf();
        }

        // The cancel intent is still queued. When it reaches onHandleIntent it matches the empty
        // ACTION_CANCEL branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save actions and broadcasts their outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name never reaches the loader. It is reported as ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Cancellation wins over the result, so a playlist that finished loading is
                    // still dropped once cancel was requested.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is set before the broadcast so receivers can call
                        // getCurrentPlaylist() right away.
                        currentPlaylist = playlist; // Make the playlist available through getCurrentPlaylist()
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The shared playlist is read once, so the whole expand works on one base even if
                // currentPlaylist is replaced.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    final String playlistId = basePlaylist.id;

                    // 0 is not a valid resource id. If an extra is missing, getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean mustSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        final Resources ctxRes = getResources();
                        if (ctxRes != null) {
                            // The builder is stored in the field so onStartCommand and onDestroy
                            // can cancel it mid-build.
                            playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (playlistBuilder != null) {
                                final String[] trackFiles = ctxRes.getStringArray(filesResId);
                                final String[] trackTitles = ctxRes.getStringArray(titlesResId);
                                final String[] trackDescriptions = ctxRes.getStringArray(descriptionsResId);
                                final String[] trackTypes = ctxRes.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.description = basePlaylist.description;
                                builder.imageUri = basePlaylist.imageUri;
                                builder.author = basePlaylist.author;
                                builder.notes = basePlaylist.notes;
                                playlist = builder.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // The builder's cancel flag is checked before the result, so a cancelled build
                    // is reported as CANCELLED_EXPANDING.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is set before the broadcast so receivers see the expanded
                            // playlist through getCurrentPlaylist().
                            currentPlaylist = playlist; // Make the playlist available through getCurrentPlaylist()
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING, and then to SAVED or ERROR_SAVING.
                        if (mustSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // This saves whatever playlist is current. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Loads a {@link Playlist} instance from storage.
     *
     * @param filename The name of the manifest file.
     * @return A {@link Playlist} instance if the file is present and valid, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;

        // The loader is stored in the field so a cancel request can mark it CANCELLED.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long timeDelta = now - playlistLoader.timestamp;
                    // A timestamp in the future gives a negative delta and counts as stale.
                    // Example: with a one-day maximum, a file from 25 h ago gives 90000000 >
                    // 86400000, so STALE.
                    if (maxAgeInMillis > 0 && (timeDelta < 0 || timeDelta > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This must stay before the IOException catch, because FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a {@link Playlist} instance to storage.
     *
     * @param filename The name of the manifest file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // When called from expand the status is EXPANDED, so it is set to SAVING here.
        setStatus(PlaylistStatus.SAVING);

        // This replaces the load-time loader. onDestroy skips cancelling it while the status is
        // SAVING.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the internal status and persists it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is persisted so other components can query it with readStatus without a
        // reference to this service.
        status = newStatus;

        persistStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * Saves a property value to its appropriate default preferences file.
     */
    private void persistStatus(String key, PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so the stored status is already in place when the
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Reads the internal status from the persisted storage.
     *
     * @return The status if persisted, otherwise {@link PlaylistStatus#UNKNOWN}.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
            // constant.
            return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, defaultValue.name()));
        } else {
            return defaultValue;
        }
    }

    /**
     * These checks read the persisted value, which keeps its last state until the next setStatus,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, so any readable manifest is accepted whatever
     * its age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1602313848_182696f13f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is included so receivers can tell a cancel from an error, since both
        // use BROADCAST_ERROR.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * This is called from static field initializers. It must not read static fields, which may not
     * be set yet during class initialization.
     */
    public static String getPrefix() {
        return "com.bradavik.avengedsevenfold.Audioplayer_1602313848_182696f13f.PlaylistManager.";
    }
}
