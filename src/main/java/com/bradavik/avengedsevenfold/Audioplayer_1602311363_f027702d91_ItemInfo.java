/*
 * Fills the owner's info fields from an audio item alone and opens the info dialog. It first
 * closes the reading dialog and calls the owner's helpers that cancel the info timeout and forget
 * the info request. It then blanks title, artist, album and comment, takes the file name and
 * description from the item, and sets infoLoaded just before the dialog is shown.
 */
package com.bradavik.avengedsevenfold;

final class Audioplayer_1602311363_f027702d91_ItemInfo implements Runnable {
	final Audioplayer_1602311363_f027702d91 owner;
	final AudioItem item;

	Audioplayer_1602311363_f027702d91_ItemInfo(
			Audioplayer_1602311363_f027702d91 outer,
			AudioItem audioItem
			) {
		this.owner = outer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(AudioplayerActivity.DIALOG_READING_INFO);
		Audioplayer_1602311363_f027702d91.cancelInfoTimeout(this.owner);
		Audioplayer_1602311363_f027702d91.forgetInfoRequest(this.owner);
		this.owner.infoFileName = this.item.fileName;
		this.owner.infoTitle = "";
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		Audioplayer_1602311363_f027702d91.resetInfoDialog(this.owner);
		this.owner.infoLoaded = true;
		this.owner.showDialog(AudioplayerActivity.DIALOG_INFO);
	}
}
