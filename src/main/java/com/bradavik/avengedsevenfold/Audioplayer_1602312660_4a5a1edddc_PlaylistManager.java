/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, keeping the
 * result in a static current playlist that survives the service instance and is read by callers
 * through the static getter. onHandleIntent dispatches on the intent's action, reports each
 * outcome as a local broadcast and records a status in shared preferences, which other components
 * poll through the static status readers. Cancellation arrives through onStartCommand on the main
 * thread: it marks the running loader or expander cancelled and sets a flag that the worker checks
 * after each long step. Expansion builds tracks from four string-array resources and can chain
 * straight into a save.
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

public class Audioplayer_1602312660_4a5a1edddc_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string begins with this prefix, while the extra keys use a
	 * different one.
	 */
	private static final String ACTION_PREFIX = "com.bradavik.avengedsevenfold.Audioplayer_1602312660_4a5a1edddc.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.bradavik.avengedsevenfold.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradavik.avengedsevenfold.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradavik.avengedsevenfold.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String PREFS_NAME = "com.bradavik.avengedsevenfold.Audioplayer_1602312660_4a5a1edddc.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_STATUS = "com.bradavik.avengedsevenfold.PlaylistManager.extra.STATUS";
	/**
	 * Replaced only after a successful load or expansion, and read by expand and save, so one
	 * request can build on an earlier one even after the service has been recreated.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set, the flag stays true for the rest of this instance, and each later load or expand
	 * that checks it ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1602312660_4a5a1edddc_PlaylistManager() {
		super(Audioplayer_1602312660_4a5a1edddc_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1602312660_4a5a1edddc_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a write in progress is not marked cancelled,
		// while a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the current job; super still queues it, and onHandleIntent
		// then does nothing with it.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms is 24 hours, that is 24 × 60 × 60 × 1000;
			// createLoadIntent passes 0 instead, which turns the age check off.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// This check runs after loading because a cancel may have arrived while loadPlaylist
			// was blocked; an expander left from an earlier expand in this instance also counts.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before sending, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Callers must supply all four array IDs: 0 names no resource, and getStringArray
			// throws Resources.NotFoundException for an ID it cannot find.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving whatever the flag says; a null filename passes
			// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(saveAfterExpandingFilename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder takes the id and title; the next lines copy the remaining
					// metadata, and addTracks pairs up the four arrays into tracks.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.imageUri = playlist.imageUri;
						expander.author = playlist.author;
						expander.notes = playlist.notes;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during addTracks or build is caught here, before anything is
			// published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving goes through savePlaylist, so after the EXPANDED broadcast the status
				// moves to SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Whatever currentPlaylist holds is written; with no playlist or an empty or null
			// filename, the result is an ERROR_SAVING broadcast.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when the file is read, neither cancelled nor failed, and young
	 * enough; every other path returns null after setting a status. For example, with a limit of
	 * 86400000 and a file stamped 2 hours ago, age is 7200000, so the result is FRESH; a timestamp
	 * in the future gives a negative age and counts as STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// the measured age.
				long current = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = current - loader.timestamp;
					if (maxAgeMillisecs <= 0L || (age >= 0 && age <= maxAgeMillisecs)) {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fileNotFoundEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new file object replaces loader, so onDestroy's SAVING check applies to it.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioex) {
				// An I/O failure drops out of the if block into the shared error path below.
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is kept both in memory, for error broadcasts, and in preferences, for the static
	 * readers; commit writes synchronously, so the stored status is already updated when the
	 * following broadcast goes out.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		persistStatus(PREF_STATUS, playlistStatus);
	}

	private void persistStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, playlistStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name does not match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == Audioplayer_1602312660_4a5a1edddc_PlaylistManager.readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = Audioplayer_1602312660_4a5a1edddc_PlaylistManager.readStatus(context);
		return (PlaylistStatus.LOADING == s || PlaylistStatus.EXPANDING == s);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = Audioplayer_1602312660_4a5a1edddc_PlaylistManager.readStatus(context);
		return (PlaylistStatus.SAVING == s || PlaylistStatus.EXPANDING == s);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept any file it reads successfully, however old its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602312660_4a5a1edddc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name goes into the broadcast so receivers can tell which step failed; the
	 * filename and playlist id are added only when present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets other components build action strings and broadcast filters that match the ones defined
	 * here.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
