package com.bradavik.avengedsevenfold;

import android.widget.Toast;

final class Audioplayer_1602313848_182696f13f$19 implements Runnable {
	final Audioplayer_1602313848_182696f13f this$0;
	Audioplayer_1602313848_182696f13f$19(Audioplayer_1602313848_182696f13f activity) {
		this.this$0 = activity;
	}
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
