/*
 * Timeout task for a track-info request: when run, it closes the owner's reading-info dialog and
 * shows a long toast saying the track info could not be read.
 */
package com.bradavik.avengedsevenfold;

import android.widget.Toast;

final class Audioplayer_1602311363_f027702d91_InfoTimeout implements Runnable {
	final Audioplayer_1602311363_f027702d91 owner;

	Audioplayer_1602311363_f027702d91_InfoTimeout(
			Audioplayer_1602311363_f027702d91 outer
			) {
		this.owner = outer;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(AudioplayerActivity.DIALOG_READING_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
