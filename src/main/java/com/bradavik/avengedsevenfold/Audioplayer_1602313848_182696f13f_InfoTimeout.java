/*
 * Gives up waiting for track info: removes the reading-info dialog from the owner and shows a long
 * toast saying the info could not be got.
 */
package com.bradavik.avengedsevenfold;

import android.widget.Toast;

final class Audioplayer_1602313848_182696f13f_InfoTimeout implements Runnable {
	final Audioplayer_1602313848_182696f13f owner;
	Audioplayer_1602313848_182696f13f_InfoTimeout(Audioplayer_1602313848_182696f13f activity) {
		this.owner = activity;
	}
	@Override
	public final void run() {
		owner.removeDialog(AudioplayerActivity.DIALOG_READING_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
