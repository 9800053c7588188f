/*
 * Configures one player screen: fixed resource ids and two names go to AudioplayerActivity, and
 * each playlist hook calls a static method of Audioplayer_1602312660_4a5a1edddc_PlaylistManager,
 * so the current playlist is read and written through that class, not through the activity
 * instance.
 */
package com.bradavik.avengedsevenfold;

import android.content.Context;
import android.content.Intent;

/**
 * The player whose playlist Audioplayer_1602312660_4a5a1edddc_PlaylistManager keeps.
 */
public class Audioplayer_1602312660_4a5a1edddc extends AudioplayerActivity {

    public Audioplayer_1602312660_4a5a1edddc() {
        // Order matters: title string, then the files, titles, descriptions and track-types
        // arrays, then the .playlist and .cache names.
        super(R.string.Audioplayer_1602312660_4a5a1edddc_title,
                R.array.Audioplayer_1602312660_4a5a1edddc_files,
                R.array.Audioplayer_1602312660_4a5a1edddc_titles,
                R.array.Audioplayer_1602312660_4a5a1edddc_descriptions,
                R.array.Audioplayer_1602312660_4a5a1edddc_track_types,
                "Audioplayer_1602312660_4a5a1edddc.playlist",
                "Audioplayer_1602312660_4a5a1edddc.cache");
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_1602312660_4a5a1edddc_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1602312660_4a5a1edddc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602312660_4a5a1edddc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String actionPrefix() {
        // The action prefix is supplied by the manager, not built here.
        return Audioplayer_1602312660_4a5a1edddc_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1602312660_4a5a1edddc_PlaylistManager.class;
    }
}
