package com.bradavik.avengedsevenfold;

final class Audioplayer_1602313848_182696f13f$16 implements PlaylistLoader.PlaylistListener {
	final Audioplayer_1602313848_182696f13f this$0;
	final AudioItem val$item;
	Audioplayer_1602313848_182696f13f$16(Audioplayer_1602313848_182696f13f activity, AudioItem item) { this.this$0 = activity;	this.val$item = item;	}
	@Override
	public final void onLoaded(PlaylistData parsedPlaylist) {
		Audioplayer_1602313848_182696f13f.access$2900(this.this$0, this.val$item, parsedPlaylist);
	}

	@Override
	public final void onError(String errorSummarySingle, int errorCode) {
		// Only codes -3 and -1 keep the error message; other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this.this$0.errorMessage = errorSummarySingle;
		default:
		}
	}
}
