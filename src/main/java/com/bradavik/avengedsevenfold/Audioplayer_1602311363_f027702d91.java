/*
 * Configures a player screen backed by AudioplayerPlaylistManager, passing its resource ids and
 * names to AudioplayerActivity. Besides routing the playlist hooks to that manager's static
 * methods, it overrides four factories so that playlist results, track info, item info and the
 * info timeout are handled by helper objects bound to this activity.
 */
package com.bradavik.avengedsevenfold;

import android.content.Context;
import android.content.Intent;

/**
 * The player whose playlist AudioplayerPlaylistManager keeps.
 */
public class Audioplayer_1602311363_f027702d91 extends AudioplayerActivity {

    public Audioplayer_1602311363_f027702d91() {
        // Same argument order as the other players: title string, the four arrays, then the
        // .playlist and .cache names.
        super(R.string.Audioplayer_1602311363_f027702d91_title,
                R.array.Audioplayer_1602311363_f027702d91_files,
                R.array.Audioplayer_1602311363_f027702d91_titles,
                R.array.Audioplayer_1602311363_f027702d91_descriptions,
                R.array.Audioplayer_1602311363_f027702d91_track_types,
                "Audioplayer_1602311363_f027702d91.playlist",
                "Audioplayer_1602311363_f027702d91.cache");
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String actionPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return AudioplayerPlaylistManager.class;
    }

    @Override
    PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
        return new Audioplayer_1602311363_f027702d91_PlaylistListener(this, item);
    }

    /**
     * The track-info helper takes title, artist and album from the track info, while the item-info
     * helper clears them; both take file name and description from the item and clear the comment.
     */
    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1602311363_f027702d91_TrackInfoListener(this, item);
    }

    @Override
    Runnable createItemInfo(AudioItem item) {
        return new Audioplayer_1602311363_f027702d91_ItemInfo(this, item);
    }

    @Override
    Runnable createInfoTimeout() {
        return new Audioplayer_1602311363_f027702d91_InfoTimeout(this);
    }
}
