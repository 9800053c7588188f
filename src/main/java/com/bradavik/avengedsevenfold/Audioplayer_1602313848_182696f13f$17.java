package com.bradavik.avengedsevenfold;

final class Audioplayer_1602313848_182696f13f$17 implements TrackInfoListener {
	final Audioplayer_1602313848_182696f13f this$0;
	final AudioItem val$item;
	Audioplayer_1602313848_182696f13f$17(Audioplayer_1602313848_182696f13f activity, AudioItem item) { 
		this.this$0 = activity;	this.val$item = item;	
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audioplayer_1602313848_182696f13f.access$4500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		// Without track info, artist, album and genre become empty strings so values from an
		// earlier item do not linger.
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		}
		else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$item.location;
		Audioplayer_1602313848_182696f13f.access$4300(this.this$0);
		// Set before showDialog(2).
		this.this$0.infoLoaded = true;
		Audioplayer_1602313848_182696f13f.access$4700(this.this$0);
		this.this$0.showDialog(2);
	}
}
