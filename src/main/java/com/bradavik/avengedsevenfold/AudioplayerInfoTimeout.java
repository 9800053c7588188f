/*
 * Runnable that, when run, removes the activity's reading-info dialog and shows a long toast
 * saying the track info could not be obtained.
 */
package com.bradavik.avengedsevenfold;

import android.widget.Toast;

final class AudioplayerInfoTimeout implements Runnable {
    final AudioplayerActivity audioplayer;

    AudioplayerInfoTimeout(final AudioplayerActivity audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_READING_INFO);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
