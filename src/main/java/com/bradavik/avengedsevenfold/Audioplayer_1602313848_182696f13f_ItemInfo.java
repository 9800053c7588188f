/*
 * Shows the info dialog for a track from its playlist entry alone: title and location come from
 * the item, while artist, album, genre and comment are left empty.
 */
package com.bradavik.avengedsevenfold;

final class Audioplayer_1602313848_182696f13f_ItemInfo implements Runnable {
	final Audioplayer_1602313848_182696f13f owner;
	final AudioItem item;
	Audioplayer_1602313848_182696f13f_ItemInfo(Audioplayer_1602313848_182696f13f activity, AudioItem item) { 
		this.owner = activity;	this.item = item;	
	}
	@Override
	public final void run() {
		// The reading-info dialog is removed before any field is filled, in the same order as the
		// track info listener uses.
		this.owner.removeDialog(AudioplayerActivity.DIALOG_READING_INFO);
		Audioplayer_1602313848_182696f13f.cancelInfoTimeout(this.owner);
		Audioplayer_1602313848_182696f13f.forgetInfoRequest(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoLocation = this.item.location;
		Audioplayer_1602313848_182696f13f.resetInfoDialog(this.owner);
		this.owner.infoLoaded = true;
		this.owner.showDialog(AudioplayerActivity.DIALOG_INFO);
	}
}
