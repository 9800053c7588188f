/*
 * Plays one track at a time as a started service. A PLAY request drops any current player and
 * finds its URI, either given directly or taken from a track of a playlist in the static registry.
 * It prepares a MediaPlayer asynchronously and broadcasts PLAYING once prepared. STOPPED is sent
 * when a track completes or a STOP request comes in, and ERROR when no URI is found or the player
 * fails. Every broadcast carries the title and URI of the last play request.
 */
package com.bradavik.avengedsevenfold;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays one track at a time with a MediaPlayer and tells the players, by local broadcasts, what
 * plays, that it stopped or that it failed.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.bradavik.avengedsevenfold.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.bradavik.avengedsevenfold.AudioService.action.STOP";

    static final String EXTRA_PLAYLIST_ID = "com.bradavik.avengedsevenfold.AudioService.extra.PLAYLIST_ID";
    static final String EXTRA_TRACK_INDEX = "com.bradavik.avengedsevenfold.AudioService.extra.TRACK_INDEX";
    static final String EXTRA_URI = "com.bradavik.avengedsevenfold.AudioService.extra.URI";
    static final String EXTRA_TITLE = "com.bradavik.avengedsevenfold.AudioService.extra.TITLE";

    static final String BROADCAST_PLAYING = "com.bradavik.avengedsevenfold.AudioService.broadcast.PLAYING";
    static final String BROADCAST_STOPPED = "com.bradavik.avengedsevenfold.AudioService.broadcast.STOPPED";
    static final String BROADCAST_ERROR = "com.bradavik.avengedsevenfold.AudioService.broadcast.ERROR";

    /**
     * The playlists the managers loaded and the players handed over, by id. The managers call in
     * from their worker threads.
     */
    private static final Map<String, Playlist> playlists = new HashMap<>();

    /**
     * Null whenever nothing is prepared or playing; releasePlayer relies on that.
     */
    private MediaPlayer player;
    /**
     * Kept after playback ends, so a STOPPED broadcast sent on completion still names the track.
     */
    private String title;
    private String uri;

    /**
     * Synchronized on the class, like getPlaylist and onPlaylistExpanded, because callers come
     * from worker threads. A playlist with an id already present replaces the old one; null is
     * ignored.
     */
    static synchronized void onPlaylistLoaded(Playlist p) {
        if (p != null) {
            playlists.put(p.id, p);
        }
    }

    /**
     * Removes whatever playlist is currently registered under that id, not only the given object.
     */
    static synchronized void onPlaylistExpanded(Playlist old) {
        if (old != null) {
            playlists.remove(old.id);
        }
    }

    static synchronized Playlist getPlaylist(String id) {
        return playlists.get(id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only PLAY and STOP are acted on. Any other intent, or a null one, leaves the service as
        // it is. A missing track index becomes -1, which matches no track.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PLAYLIST_ID), intent.getIntExtra(EXTRA_TRACK_INDEX, -1),
                    intent.getStringExtra(EXTRA_URI));
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            releasePlayer();
            broadcast(BROADCAST_STOPPED);
            // onDestroy will call releasePlayer again; that does nothing because player is already
            // null.
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // resume playback.
        return START_NOT_STICKY;
    }

    /**
     * Plays the given URI, or without one the location of the track; the title is the track's when
     * the playlist is known.
     */
    private void play(String playlistId, int trackIndex, String playUri) {
        releasePlayer();
        final Playlist playlist = getPlaylist(playlistId);
        AudioItem track = null;
        // The bounds check means a bad index only loses the track. For example, index 3 of a
        // 3-track playlist gives no track, and the given URI alone is played.
        if (playlist != null && trackIndex >= 0 && trackIndex < playlist.tracks.size()) {
            track = playlist.tracks.get(trackIndex);
        }
        // An empty URI counts as missing. With playUri "" and a track located at X, X is played
        // and the title is the track's. With a URI but no track, the URI is also the title.
        uri = playUri != null && playUri.length() > 0 ? playUri : (track != null ? track.location : null);
        title = track != null ? track.title : uri;
        if (uri == null) {
            broadcast(BROADCAST_ERROR);
            return;
        }

        player = new MediaPlayer();
        // Keeps the CPU awake while the player plays, which needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // prepareAsync returns at once; playback starts only in this callback.
        player.setOnPreparedListener(mp -> {
            mp.start();
            broadcast(BROADCAST_PLAYING);
        });
        player.setOnCompletionListener(mp -> {
            releasePlayer();
            broadcast(BROADCAST_STOPPED);
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and send a second broadcast.
        player.setOnErrorListener((mp, what, extra) -> {
            releasePlayer();
            broadcast(BROADCAST_ERROR);
            return true;
        });
        try {
            player.setDataSource(uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            broadcast(BROADCAST_ERROR);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Frees the native player; clearing the field makes later calls skip it.
            player.release();
            player = null;
        }
    }

    private void broadcast(String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URI, uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; callers only use startService.
        return null;
    }
}
