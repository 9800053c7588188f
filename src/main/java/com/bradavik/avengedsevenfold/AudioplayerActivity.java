/*
 * The player screen base, where each subclass supplies resource ids and file names through the
 * constructor and its playlist manager through the abstract methods. onCreate registers a receiver
 * for the manager's and AudioService's broadcasts, binds AudioCacheService and asks the manager to
 * load the saved playlist. A NOT_LOADED answer leads to an EXPAND request, and LOADED or EXPANDED
 * shows the tracks. A tap plays a track: stream lists go through PlaylistLoader, and other tracks
 * play from the cache file or are downloaded with a pending PLAY. A long tap reads the tags with a
 * timeout into the info fields the info dialog is built from. infoRequest and infoTimeout are
 * shared with the listener classes through the static helpers.
 */
package com.bradavik.avengedsevenfold;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen every Audioplayer_&lt;id&gt; shows. It loads the player's playlist through the
 * player's playlist manager (building it from the player's arrays when no saved one is found),
 * lists the tracks, plays them through the download cache and AudioService, and shows track info.
 */
public abstract class AudioplayerActivity extends Activity {

    /**
     * The manager finds these values only under these exact names, so they must stay equal to the
     * ones it reads.
     */
    private static final String EXTRA_FILENAME = "com.bradavik.avengedsevenfold.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradavik.avengedsevenfold.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradavik.avengedsevenfold.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The DOWNLOAD request and extras sent to AudioCacheService when a tapped track is not cached
     * yet.
     */
    private static final String ACTION_DOWNLOAD = "com.bradavik.avengedsevenfold.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_FROM_URI = "com.bradavik.avengedsevenfold.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.bradavik.avengedsevenfold.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.bradavik.avengedsevenfold.extra.AUTOPLAY_INTENT";

    /**
     * Ids handed to showDialog and onCreateDialog; removeDialog(DIALOG_INFO) forces a rebuild.
     */
    static final int DIALOG_INFO = 2;
    static final int DIALOG_READING_INFO = 3;

    /** How long the tags may take before the InfoTimeout gives up on them. */
    static final long INFO_TIMEOUT_MILLIS = 10000;

    /** Set by the PlaylistListener when a stream list could not be used; shown on the status line. */
    String errorMessage;

    /** The fields the info dialog shows, set by the TrackInfoListener and the ItemInfo. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoYear;
    String infoComment;
    String infoDescription;
    String infoFileName;
    String infoLocation;
    boolean infoLoaded;

    /**
     * Bound to the main looper, so the item info and the timeout run on the UI thread, where the
     * dialogs live.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the binding connects and again after a disconnect; cachedPath and playTrack check
     * for that.
     */
    AudioCacheService cacheService;
    /**
     * Compared by identity in the tag callback, so only the latest request's answer is delivered.
     */
    TrackInfoListener infoRequest;
    Runnable infoTimeout;

    private final int titleResId;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;
    private final String playlistFileName;
    private final String cacheFileName;

    private final Receiver receiver = new Receiver();
    private final CacheConnection cacheConnection = new CacheConnection();
    private ImageView coverView;
    private TextView titleView;
    private TextView statusView;
    private ListView trackList;

    /**
     * Android creates activities through a no-argument constructor, so each subclass needs one
     * that passes its own values here.
     */
    AudioplayerActivity(int titleResId, int filesResId, int titlesResId, int descriptionsResId,
            int trackTypesResId, String playlistFileName, String cacheFileName) {
        this.titleResId = titleResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
        this.playlistFileName = playlistFileName;
        this.cacheFileName = cacheFileName;
    }

    /** The player's playlist manager: its LOAD intent, its playlist, its action prefix, its class. */
    abstract Intent createLoadIntent(Context context, String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract String actionPrefix();

    abstract Class<?> managerClass();

    /** The players with listeners and runnables of their own override these four. */
    PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
        return new AudioplayerPlaylistListener(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioplayerTrackInfoListener(this, item);
    }

    Runnable createItemInfo(AudioItem item) {
        return new AudioplayerItemInfo(this, item);
    }

    Runnable createInfoTimeout() {
        return new AudioplayerInfoTimeout(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        coverView = (ImageView) findViewById(R.id.player_cover);
        titleView = (TextView) findViewById(R.id.player_title);
        statusView = (TextView) findViewById(R.id.player_status);
        trackList = (ListView) findViewById(R.id.player_tracks);
        titleView.setText(titleResId);
        // Positions in the list equal indices into the current playlist's tracks. Returning true
        // from the long click consumes it, so no tap follows.
        trackList.setOnItemClickListener((parent, view, position, id) -> playTrack(position));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(position);
            return true;
        });
        // Stopping goes through AudioService, which releases the player and broadcasts STOPPED.
        findViewById(R.id.player_stop).setOnClickListener(
                v -> startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class)));

        final String prefix = actionPrefix();
        final IntentFilter filter = new IntentFilter();
        // Manager actions are built from the subclass's prefix, so each player hears only its own
        // manager.
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addAction(AudioService.BROADCAST_PLAYING);
        filter.addAction(AudioService.BROADCAST_STOPPED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // The managers send their broadcasts in the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the LOAD request starts so the manager's answer cannot be missed;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Binding completes later, in CacheConnection; BIND_AUTO_CREATE creates the service if it
        // is not running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        setStatus(getString(R.string.status_loading_playlist));
        startService(createLoadIntent(this, playlistFileName));
    }

    @Override
    protected void onDestroy() {
        // A pending timeout is removed and the tag request forgotten, so neither reaches this
        // activity after it is destroyed.
        cancelInfoTimeout(this);
        forgetInfoRequest(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void setStatus(String text) {
        statusView.setText(text);
    }

    /**
     * No saved playlist: a base one with the player's id, title and cover is set, and the manager
     * adds the tracks from the player's arrays and saves the result.
     */
    void expandPlaylist() {
        // The playlist id is the concrete subclass's simple name, so each player keeps its own
        // entry in AudioService.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(getClass().getSimpleName(), getString(titleResId));
        builder.imageUri = "android.resource://" + getPackageName() + "/drawable/cover";
        setCurrentPlaylist(builder.build());

        // Sent explicitly to the manager class, with SAVE_AFTER_EXPANDING set so the expanded
        // playlist is written to the player's playlist file.
        final Intent intent = new Intent(actionPrefix() + "action.EXPAND", null, this, managerClass());
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    void showPlaylist() {
        final Playlist playlist = getCurrentPlaylist();
        // Expects a current playlist; it is called only after a LOADED or EXPANDED answer.
        titleView.setText(playlist.title);
        // Glide loads the cover asynchronously, including the android.resource URI that
        // expandPlaylist sets.
        Glide.with(this).load(playlist.imageUri).into(coverView);
        final List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, R.layout.audioplayer_track, titles));
        setStatus(getString(R.string.status_ready));
    }

    Intent createPlayIntent(String playlistId, int trackIndex, String uri) {
        final Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlistId);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_URI, uri);
        return intent;
    }

    /** The path of the cached file of a location, or null when the cache does not hold it. */
    String cachedPath(String location) {
        // The stored flag alone is not enough: the file must also exist on disk, or the track is
        // treated as not cached.
        if (cacheService != null && cacheService.isStored(location)) {
            final String path = cacheService.getFilePath(location);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    void playTrack(int position) {
        final Playlist playlist = getCurrentPlaylist();
        final AudioItem item = playlist.tracks.get(position);
        // Cleared so an error from an earlier stream list is not shown for this tap.
        errorMessage = null;
        if ("playlist".equals(item.type)) {
            setStatus(getString(R.string.status_reading_stream_list));
            new PlaylistLoader(this, item.location, new ErrorShowingListener(createPlaylistListener(item))).load();
            return;
        }

        final String path = cachedPath(item.location);
        if (path != null) {
            // The cached path is given as the URI, and AudioService prefers it over the track's
            // location.
            startService(createPlayIntent(playlist.id, position, path));
            return;
        }
        // The cache downloads the track and then sends the PLAY of the file it wrote.
        final Intent play = createPlayIntent(playlist.id, position,
                cacheService != null ? cacheService.getFilePath(item.location) : null);
        final Intent download = new Intent(ACTION_DOWNLOAD, null, this, AudioCacheService.class);
        download.putExtra(EXTRA_FROM_URI, item.location);
        download.putExtra(EXTRA_AUTOPLAY, true);
        // The request code differs per track: id "p" and position 3 give "p3".hashCode().
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same code.
        download.putExtra(EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(this,
                (playlist.id + position).hashCode(), play, PendingIntent.FLAG_UPDATE_CURRENT));
        startService(download);
        setStatus(getString(R.string.status_downloading));
    }

    /** Plays the first stream of a stream list the loader read for a track. */
    static void playFirstStream(AudioplayerActivity player, AudioItem item, PlaylistData data) {
        final Playlist playlist = player.getCurrentPlaylist();
        // Needs at least one stream. indexOf gives -1 when the item is not in the current
        // playlist, and AudioService then plays the stream URI with that URI as its title.
        player.startService(player.createPlayIntent(playlist.id, playlist.tracks.indexOf(item), data.streams.get(0)));
    }

    /**
     * The reading dialog shows while the tags are read; a stream list has none, so its info comes
     * from the item alone.
     */
    void showTrackInfo(int position) {
        final AudioItem item = getCurrentPlaylist().tracks.get(position);
        // A timeout left from an earlier request would otherwise fire during this one.
        cancelInfoTimeout(this);
        // With infoLoaded false, onCreateDialog does not build the info dialog from stale fields.
        infoLoaded = false;
        showDialog(DIALOG_READING_INFO);
        if ("playlist".equals(item.type)) {
            // Posted, so the item info runs after this method returns and the reading dialog is
            // already shown.
            handler.post(createItemInfo(item));
            return;
        }

        infoTimeout = createInfoTimeout();
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
        final TrackInfoListener listener = createTrackInfoListener(item);
        // Stored before the read starts so the callback's identity check sees this listener.
        infoRequest = listener;
        // A cached file is read instead of the network location when one exists.
        final String path = cachedPath(item.location);
        // A forgotten or replaced request gets no answer.
        TrackInfo.read(path != null ? path : item.location, info -> {
            if (infoRequest == listener) {
                listener.onTrackInfo(info);
            }
        });
    }

    /** The info dialog is built anew from the info fields the next time it is shown. */
    static void resetInfoDialog(AudioplayerActivity player) {
        player.removeDialog(DIALOG_INFO);
    }

    /** Drops the waiting InfoTimeout. */
    static void cancelInfoTimeout(AudioplayerActivity player) {
        if (player.infoTimeout != null) {
            player.handler.removeCallbacks(player.infoTimeout);
            player.infoTimeout = null;
        }
    }

    /** Forgets the pending track info request. */
    static void forgetInfoRequest(AudioplayerActivity player) {
        player.infoRequest = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_INFO) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // Until the tags or item info set infoLoaded, this falls through to the superclass, which
        // builds no dialog.
        if (id == DIALOG_INFO && infoLoaded) {
            final StringBuilder text = new StringBuilder();
            appendInfo(text, R.string.info_title, infoTitle);
            appendInfo(text, R.string.info_artist, infoArtist);
            appendInfo(text, R.string.info_album, infoAlbum);
            appendInfo(text, R.string.info_genre, infoGenre);
            appendInfo(text, R.string.info_year, infoYear);
            appendInfo(text, R.string.info_comment, infoComment);
            appendInfo(text, R.string.info_description, infoDescription);
            appendInfo(text, R.string.info_file_name, infoFileName);
            appendInfo(text, R.string.info_location, infoLocation);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(text.toString())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private void appendInfo(StringBuilder text, int labelResId, String value) {
        // Empty or null values are skipped, and a newline goes only between lines. Title "A", no
        // artist and album "B" give two lines, "Title: A" and "Album: B", with labels taken from
        // the string resources.
        if (value != null && value.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getString(labelResId)).append(": ").append(value);
        }
    }

    /** Passes the loader's answer on, then shows on the status line an error the PlaylistListener kept. */
    class ErrorShowingListener implements PlaylistLoader.PlaylistListener {
        /**
         * The wrapped listener gets every answer first; this class only adds the status line.
         */
        final PlaylistLoader.PlaylistListener listener;

        ErrorShowingListener(PlaylistLoader.PlaylistListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLoaded(PlaylistData data) {
            listener.onLoaded(data);
        }

        @Override
        public void onError(String message, int code) {
            listener.onError(message, code);
            // Checked after the wrapped listener runs, because that listener is what sets
            // errorMessage.
            if (errorMessage != null) {
                setStatus(errorMessage);
            }
        }
    }

    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String prefix = actionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
                showPlaylist();
            } else if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The manager dropped the base playlist from AudioService; the expanded one
                // takes its place.
                AudioService.onPlaylistLoaded(getCurrentPlaylist());
                showPlaylist();
            } else if ((prefix + "broadcast.ERROR").equals(action)) {
                setStatus(getString(R.string.status_playlist_error));
            } else if (AudioService.BROADCAST_PLAYING.equals(action)) {
                // The title comes from the broadcast, which AudioService fills from the playing
                // track or its URI.
                setStatus(getString(R.string.status_playing, intent.getStringExtra(AudioService.EXTRA_TITLE)));
            } else if (AudioService.BROADCAST_STOPPED.equals(action)) {
                setStatus(getString(R.string.status_stopped));
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                setStatus(getString(R.string.status_playback_error));
            }
        }
    }

    class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast unchecked to ServiceBinder, so AudioCacheService must return one
            // from its onBind.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Called on every connect, so the cache service works on this player's cache file.
            cacheService.switchToFile(cacheFileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service process goes away; a null field makes playback skip the cache
            // until it reconnects.
            cacheService = null;
        }
    }
}
