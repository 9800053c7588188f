/*
 * Runnable that opens the info dialog using only the item's own title and description. It removes
 * the reading-info dialog, calls the activity's cancelInfoTimeout and forgetInfoRequest, blanks
 * the remaining fields, resets the dialog and sets infoLoaded before showing it.
 */
package com.bradavik.avengedsevenfold;

final class AudioplayerItemInfo implements Runnable {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    AudioplayerItemInfo(final AudioplayerActivity audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_READING_INFO);
        AudioplayerActivity.cancelInfoTimeout(this.audioplayer);
        AudioplayerActivity.forgetInfoRequest(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // Empty strings, not null, are stored for the fields the item cannot supply.
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoGenre = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoDescription = this.item.description;
        AudioplayerActivity.resetInfoDialog(this.audioplayer);
        this.audioplayer.infoLoaded = true;
        this.audioplayer.showDialog(AudioplayerActivity.DIALOG_INFO);
    }
}
