/*
 * Playlist-loader callback bound to one activity and item. A successful load passes the item and
 * playlist data to the activity's playFirstStream. An error only records its message, and only for
 * the no-streams and unreadable codes.
 */
package com.bradavik.avengedsevenfold;

final class AudioplayerPlaylistListener implements PlaylistLoader.PlaylistListener {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    AudioplayerPlaylistListener(final AudioplayerActivity audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final PlaylistData data) {
        AudioplayerActivity.playFirstStream(this.audioplayer, this.item, data);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Other error codes are dropped, so errorMessage keeps whatever value it had.
        if (code == PlaylistLoader.ERROR_NO_STREAMS || code == PlaylistLoader.ERROR_UNREADABLE) {
            this.audioplayer.errorMessage = message;
        }
    }
}
