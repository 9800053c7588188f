/*
 * Forwards one item's finished playlist load to Audioplayer_1602313848_182696f13f.playFirstStream
 * and keeps the error message for two error codes.
 */
package com.bradavik.avengedsevenfold;

final class Audioplayer_1602313848_182696f13f_PlaylistListener implements PlaylistLoader.PlaylistListener {
	final Audioplayer_1602313848_182696f13f owner;
	final AudioItem item;
	Audioplayer_1602313848_182696f13f_PlaylistListener(Audioplayer_1602313848_182696f13f activity, AudioItem item) { this.owner = activity;	this.item = item;	}
	@Override
	public final void onLoaded(PlaylistData parsedPlaylist) {
		Audioplayer_1602313848_182696f13f.playFirstStream(this.owner, this.item, parsedPlaylist);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 keep the error message; other codes are ignored.
		switch (errorCode) {
		case PlaylistLoader.ERROR_NO_STREAMS:
		// ERROR_NO_STREAMS falls through to this label, so both codes reach the assignment below.
		case PlaylistLoader.ERROR_UNREADABLE:
			this.owner.errorMessage = message;
		default:
		}
	}
}
