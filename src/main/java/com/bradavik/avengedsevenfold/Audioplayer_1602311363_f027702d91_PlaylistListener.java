/*
 * Callback for a playlist load started for one audio item. A successful result goes to the owner's
 * playFirstStream along with that item. An error message is kept on the owner only for the
 * no-streams and unreadable codes; other errors are ignored.
 */
package com.bradavik.avengedsevenfold;

final class Audioplayer_1602311363_f027702d91_PlaylistListener implements PlaylistLoader.PlaylistListener {
	final Audioplayer_1602311363_f027702d91 owner;
	final AudioItem item;

	Audioplayer_1602311363_f027702d91_PlaylistListener(
			Audioplayer_1602311363_f027702d91 outer,
			AudioItem audioItem
			) {
		this.owner = outer;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(PlaylistData result) {
		Audioplayer_1602311363_f027702d91.playFirstStream(this.owner, this.item, result);
	}

	@Override
	public final void onError(String error, int errorCode) {
		if ( errorCode == PlaylistLoader.ERROR_NO_STREAMS || errorCode == PlaylistLoader.ERROR_UNREADABLE ) {
			this.owner.errorMessage = error;
		}
	}
}
