/*
 * Background service that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. A load reads a
 * file through a Playlist.PlaylistFile and checks its age. An expand rebuilds the shared playlist
 * from four string-array resources through a Playlist.PlaylistBuilder. A save writes the shared
 * playlist to a named file. A loaded or expanded result is kept in a static field, so receivers
 * get only an id and fetch the playlist through getCurrentPlaylist(). Every status change is also
 * written to shared preferences, where the static readStatus helpers let other components poll it,
 * and a cancel intent is acted on in onStartCommand so it reaches work already running.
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

public class Audioplayer_1602308278_f13e959c45_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager.action.SAVE";
	/**
	 * Actions of the broadcasts sent back; all carry CATEGORY_DEFAULT, and NOT_LOADED and ERROR
	 * also carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_ACTION_LOADED = "com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_NOT_LOADED = "com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_EXPANDED = "com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_SAVED = "com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the actions, so getActionPrefix() does not match
	 * them.
	 */
	private static final String EXTRA_FILENAME = "com.bradavik.avengedsevenfold.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradavik.avengedsevenfold.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradavik.avengedsevenfold.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.bradavik.avengedsevenfold.PlaylistManager.extra.STATUS";
	// This holds the currently loaded Playlist.
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by loadPlaylist and savePlaylist; volatile because onStartCommand and onDestroy run on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never reset, so later load and expand requests handled by
	 * the same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the last setStatus value; onDestroy reads it to leave a save running, and
	 * broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Common prefix of every ACTION_ and BROADCAST_ACTION_ string above.
	 */
	public static String getActionPrefix() {
		return "com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager.";
	}

	/**
	 * Keep a pointer to a playlist so it can be retrieved/shared.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current shared playlist value.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1602308278_f13e959c45_PlaylistManager() {
		super("Audioplayer_1602308278_f13e959c45_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any onHandleIntent call, since every broadcast below goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless we're saving, cancel a loader that is still reading or writing.
		if ( this.status != PlaylistStatus.SAVING && this.loader != null && ( this.loader.isPending() || this.loader.isRunning() ) ) {
			this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		// If we're in the middle of expanding, stop it.
		if ( this.expander != null && ( this.expander.isRunning() || this.expander.isPending() ) ) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as the intent arrives, so a cancel can reach a load or expand
		// the worker thread is already running; the intent is still passed to super and then
		// ignored in onHandleIntent.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
			this.cancelled = true;

			if ( this.loader != null ) {
				this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}

			if ( this.expander != null ) {
				this.expander.cancel();
			}

			// Stopping the service runs onDestroy, which repeats the loader and expander
			// cancellation.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent sendIntent = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
				// passes 0, which loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				// An empty or missing name is reported as ERROR_LOADING without touching the file
				// system.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				// Let's try to load the playlist file.
				Playlist newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading because a cancel can arrive while loadPlaylist runs; the
				// expander check also catches a cancelled expander left from an earlier expand on
				// this instance.
				if ( this.cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) ) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				if ( newPlaylist != null ) {
					if (newPlaylist != null) {
						// The receiver gets the playlist ID; the playlist itself is shared statically.
						sendIntent = new Intent();
						sendIntent.setAction(BROADCAST_ACTION_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist() sees the new playlist.
						currentPlaylist = newPlaylist;
						sendIntent.putExtra(EXTRA_FILENAME, filename);
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						this.broadcastManager.sendBroadcast(sendIntent);
					}
				} else {
					// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING when the loader reported failure without throwing.
					sendIntent = new Intent();
					sendIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra(EXTRA_STATUS, this.status.name());
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(sendIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expands whichever playlist is currently shared, not one named by the intent.
				Playlist playlistToExpand = Audioplayer_1602308278_f13e959c45_PlaylistManager.currentPlaylist;

				if ( playlistToExpand == null ) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				String playlistId = playlistToExpand.id;

				// All four resource ids must be supplied: an absent extra reads as 0, which
				// getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag; a null filename passes this test, but savePlaylist then
				// rejects it and broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				// A cancel that arrived before this intent started ends the expand before any
				// resources are read.
				if ( this.cancelled ) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistToExpand.id);
					return;
				} else if ( playlistToExpand != null ) {
					final Resources res = this.getResources();

					if ( res != null ) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// addTracks or build runs.
						this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

						if ( this.expander != null ) {
							// Get data out of the resources.
							String[] dataFiles = res.getStringArray(filesResId);
							String[] dataTitles = res.getStringArray(titlesResId);
							String[] dataDescriptions = res.getStringArray(descriptionsResId);
							String[] dataTrackTypes = res.getStringArray(trackTypesResId);

							// Copy the basic metadata of the original playlist.
							this.expander.description = playlistToExpand.description;
							this.expander.imageUri = playlistToExpand.imageUri;
							this.expander.author = playlistToExpand.author;
							this.expander.notes = playlistToExpand.notes;

							// Add the files, titles, description, and types to this Playlist, then build it.
							Playlist.PlaylistBuilder expandedPlaylistBuilder = this.expander.addTracks(dataFiles, dataTitles, dataDescriptions, dataTrackTypes);
							expandedPlaylist = expandedPlaylistBuilder.build();
						}
					}
				}

				// A cancel during addTracks or build overrides any result build() returned.
				if ( this.expander != null && this.expander.isCancelled() ) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}

				if ( expandedPlaylist != null ) {
					this.setStatus(PlaylistStatus.EXPANDED);

					// Remove the old playlist from AudioService.
					AudioService.onPlaylistExpanded(playlistToExpand);

					if ( expandedPlaylist != null ) {
						sendIntent = new Intent();
						sendIntent.setAction(BROADCAST_ACTION_EXPANDED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers reading getCurrentPlaylist()
						// see the expanded version.
						currentPlaylist = expandedPlaylist;
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(sendIntent);
					}

					// Save the playlist to the provided file, if requested.
					if ( saveAfterExpanding ) {
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
						// then SAVED or ERROR.
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Reached when resources were unavailable or build() returned null.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				// Status is set to SAVING before savePlaylist checks its inputs, so a missing
				// playlist or filename still ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = Audioplayer_1602308278_f13e959c45_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlistToSave, filename);
			} else if ( ACTION_CANCEL.equals(action) ) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Loads a playlist file; returns null if it is missing, stale or unreadable.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		// Stored in the field before load(), so a cancel can reach it while the file is read.
		this.loader = new Playlist.PlaylistFile();

		if ( this.loader != null ) {
			try {
				// The time is taken before load(), so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				// A cancelled or failed load skips the age check and returns null, leaving the
				// status at LOADING.
				if ( !this.loader.isCancelled() && !this.loader.hasFailed() ) {
					long playlistMtime = this.loader.timestamp;

					// A negative age means the file's timestamp lies in the future; treat it as stale.
					final long playlistAge = now - playlistMtime;
					// A maxAgeMillisecs of 0 or less disables the check. Example: with a limit of
					// 86400000 and a file stamped 90000000 ms ago, the age 90000000 exceeds it, so
					// STALE; a stamp 1000 ms ahead gives -1000, also STALE.
					if ( maxAgeMillisecs > 0 && ( playlistAge < 0 || playlistAge > maxAgeMillisecs ) ) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// Add the new Playlist to AudioService.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to keep NOT_FOUND distinct from ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Writes the playlist to the file and broadcasts SAVED, or broadcasts ERROR with ERROR_SAVING
	 * when either argument is null, the name is empty, or the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this writer while the status is SAVING
			// and leaves it running.
			this.loader = new Playlist.PlaylistFile(playlist);

			if ( this.loader == null ) {
				return;
			}

			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// Returning here keeps the success path away from the error broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Every change is persisted at once with a synchronous commit(), so readStatus in other
	 * components sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putString(name, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored text must match a PlaylistStatus
	 * constant name; renaming a constant makes valueOf() throw IllegalArgumentException for older
	 * stored values.
	 */
	static PlaylistStatus readStatus(ContextWrapper androidComponent) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = androidComponent.getSharedPreferences("com.bradavik.avengedsevenfold.Audioplayer_1602308278_f13e959c45.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			String name = "STATUS";

			if ( prefs.contains(name) ) {
				String statusName = prefs.getString(name, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper androidComponent) {
		PlaylistStatus status = readStatus(androidComponent);

		if ( status == PlaylistStatus.EXPANDING ) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the persisted status, so a LOADING or EXPANDING value left by a process that died
	 * mid-work still reads as busy.
	 */
	static boolean isLoading(ContextWrapper androidComponent) {
		PlaylistStatus status = readStatus(androidComponent);

		switch ( status ) {
		case LOADING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper androidComponent) {
		PlaylistStatus status = readStatus(androidComponent);

		switch ( status ) {
		case SAVING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Creates an intent that loads the given file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1602308278_f13e959c45_PlaylistManager.ACTION_LOAD, null,
				context, Audioplayer_1602308278_f13e959c45_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Must be a long: getLongExtra treats an int extra as missing and would fall back to one
		// day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends ERROR with the current status name; filename and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

		if ( filename != null ) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if ( playlistId != null ) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
