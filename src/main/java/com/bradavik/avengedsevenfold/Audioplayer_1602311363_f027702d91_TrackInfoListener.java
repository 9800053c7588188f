package com.bradavik.avengedsevenfold;

final class Audioplayer_1602311363_f027702d91_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1602311363_f027702d91 owner;
	final AudioItem item;

	Audioplayer_1602311363_f027702d91_TrackInfoListener(
			Audioplayer_1602311363_f027702d91 outer,
			AudioItem audioItem
			) {
		this.owner = outer;
		this.item = audioItem;
	}

	/**
	 * Dialog 3 is removed before the info fields are filled. infoLoaded is set only after every
	 * field is written, and dialog 2 is shown last. Comment is always cleared; description always
	 * comes from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(AudioplayerActivity.DIALOG_READING_INFO);
		Audioplayer_1602311363_f027702d91.cancelInfoTimeout(this.owner);
		this.owner.infoFileName = this.item.fileName;

		// Without track info, the fields are cleared.
		if ( trackInfo != null ) {
			this.owner.infoTitle = trackInfo.title;
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
		} else {
			this.owner.infoTitle = "";
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
		}

		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		Audioplayer_1602311363_f027702d91.resetInfoDialog(this.owner);
		this.owner.infoLoaded = true;
		Audioplayer_1602311363_f027702d91.forgetInfoRequest(this.owner);
		this.owner.showDialog(AudioplayerActivity.DIALOG_INFO);
	}
}
