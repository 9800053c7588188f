/*
 * Configures a player screen backed by Audioplayer_1602313848_182696f13f_PlaylistManager: resource
 * ids and names go to AudioplayerActivity, playlist hooks call the manager's static methods, and
 * the four factories return helpers bound to this activity. Those helpers take title and location
 * from the item, take artist, album and genre from track info when it is present, and always clear
 * the comment.
 */
package com.bradavik.avengedsevenfold;

import android.content.Context;
import android.content.Intent;

/**
 * The player whose playlist Audioplayer_1602313848_182696f13f_PlaylistManager keeps.
 */
public class Audioplayer_1602313848_182696f13f extends AudioplayerActivity {

    public Audioplayer_1602313848_182696f13f() {
        // Title string first, then the files, titles, descriptions and track-types arrays, then
        // the .playlist and .cache names.
        super(R.string.Audioplayer_1602313848_182696f13f_title,
                R.array.Audioplayer_1602313848_182696f13f_files,
                R.array.Audioplayer_1602313848_182696f13f_titles,
                R.array.Audioplayer_1602313848_182696f13f_descriptions,
                R.array.Audioplayer_1602313848_182696f13f_track_types,
                "Audioplayer_1602313848_182696f13f.playlist",
                "Audioplayer_1602313848_182696f13f.cache");
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1602313848_182696f13f_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1602313848_182696f13f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602313848_182696f13f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String actionPrefix() {
        // The prefix comes from the manager's getPrefix method.
        return Audioplayer_1602313848_182696f13f_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1602313848_182696f13f_PlaylistManager.class;
    }

    @Override
    PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
        return new Audioplayer_1602313848_182696f13f_PlaylistListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1602313848_182696f13f_TrackInfoListener(this, item);
    }

    @Override
    Runnable createItemInfo(AudioItem item) {
        return new Audioplayer_1602313848_182696f13f_ItemInfo(this, item);
    }

    /**
     * The timeout helper only closes dialog 3 and shows a toast; it leaves the info fields
     * untouched.
     */
    @Override
    Runnable createInfoTimeout() {
        return new Audioplayer_1602313848_182696f13f_InfoTimeout(this);
    }
}
