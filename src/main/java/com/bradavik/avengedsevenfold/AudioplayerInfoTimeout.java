package com.bradavik.avengedsevenfold;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast in place of the info dialog.
 */
final class AudioplayerInfoTimeout implements Runnable {
    final AudioplayerActivity audioplayer;

    AudioplayerInfoTimeout(final AudioplayerActivity audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
