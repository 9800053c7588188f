/*
 * Callback that fills the activity's info fields when track info arrives, then shows the info
 * dialog. Title and description always come from the item, artist, album and genre come from the
 * info when it is non-null, and year is always blank.
 */
package com.bradavik.avengedsevenfold;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    AudioplayerTrackInfoListener(final AudioplayerActivity audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_READING_INFO);
        AudioplayerActivity.cancelInfoTimeout(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // A null info is treated as an empty result, so the dialog still opens with blank fields.
        if (info != null) {
            this.audioplayer.infoArtist = info.artist;
            this.audioplayer.infoAlbum = info.album;
            this.audioplayer.infoGenre = info.genre;
        } else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoGenre = "";
        }
        this.audioplayer.infoYear = "";
        this.audioplayer.infoDescription = this.item.description;
        AudioplayerActivity.resetInfoDialog(this.audioplayer);
        this.audioplayer.infoLoaded = true;
        AudioplayerActivity.forgetInfoRequest(this.audioplayer);
        this.audioplayer.showDialog(AudioplayerActivity.DIALOG_INFO);
    }
}
