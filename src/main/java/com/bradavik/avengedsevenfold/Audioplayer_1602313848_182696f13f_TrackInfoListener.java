/*
 * Fills the owner's info fields from a track info answer, then shows the info dialog. Title and
 * location come from the item; artist, album and genre come from the track info, or are empty when
 * it is null.
 */
package com.bradavik.avengedsevenfold;

final class Audioplayer_1602313848_182696f13f_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1602313848_182696f13f owner;
	final AudioItem item;
	Audioplayer_1602313848_182696f13f_TrackInfoListener(Audioplayer_1602313848_182696f13f activity, AudioItem item) { 
		this.owner = activity;	this.item = item;	
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(AudioplayerActivity.DIALOG_READING_INFO);
		Audioplayer_1602313848_182696f13f.cancelInfoTimeout(this.owner);
		this.owner.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoGenre = trackInfo.genre;
		}
		else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoLocation = this.item.location;
		Audioplayer_1602313848_182696f13f.resetInfoDialog(this.owner);
		this.owner.infoLoaded = true;
		// Unlike the item-info runnable, the request is forgotten only after the fields are set.
		Audioplayer_1602313848_182696f13f.forgetInfoRequest(this.owner);
		this.owner.showDialog(AudioplayerActivity.DIALOG_INFO);
	}
}
