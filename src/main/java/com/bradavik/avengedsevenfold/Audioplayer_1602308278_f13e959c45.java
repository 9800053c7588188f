/*
 * Configures one player screen: the constructor hands fixed resource ids and two names to
 * AudioplayerActivity, and every playlist hook calls a static method of
 * Audioplayer_1602308278_f13e959c45_PlaylistManager, so that class, not an activity instance, is
 * where the current playlist is read and written.
 */
package com.bradavik.avengedsevenfold;

import android.content.Context;
import android.content.Intent;

/**
 * The player whose playlist Audioplayer_1602308278_f13e959c45_PlaylistManager keeps.
 */
public class Audioplayer_1602308278_f13e959c45 extends AudioplayerActivity {

    public Audioplayer_1602308278_f13e959c45() {
        // Arguments go in this order: title string, then the file, title, description and
        // track-type arrays, then the .playlist and .cache names.
        super(R.string.Audioplayer_1602308278_f13e959c45_title,
                R.array.Audioplayer_1602308278_f13e959c45_files,
                R.array.Audioplayer_1602308278_f13e959c45_titles,
                R.array.Audioplayer_1602308278_f13e959c45_descriptions,
                R.array.Audioplayer_1602308278_f13e959c45_track_types,
                "Audioplayer_1602308278_f13e959c45.playlist",
                "Audioplayer_1602308278_f13e959c45.cache");
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1602308278_f13e959c45_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1602308278_f13e959c45_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602308278_f13e959c45_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1602308278_f13e959c45_PlaylistManager.getActionPrefix();
    }

    /**
     * Returns the manager class object itself rather than an instance of it.
     */
    @Override
    Class<?> managerClass() {
        return Audioplayer_1602308278_f13e959c45_PlaylistManager.class;
    }
}
