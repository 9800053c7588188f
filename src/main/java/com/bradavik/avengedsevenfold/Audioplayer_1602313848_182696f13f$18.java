package com.bradavik.avengedsevenfold;

final class Audioplayer_1602313848_182696f13f$18 implements Runnable {
	final Audioplayer_1602313848_182696f13f this$0;
	final AudioItem val$item;
	Audioplayer_1602313848_182696f13f$18(Audioplayer_1602313848_182696f13f activity, AudioItem item) { 
		this.this$0 = activity;	this.val$item = item;	
	}
	@Override
	public final void run() {
		// Same outcome as the listener path, except only title and location come from the item and
		// every other field is emptied.
		this.this$0.removeDialog(3);
		Audioplayer_1602313848_182696f13f.access$4500(this.this$0);
		Audioplayer_1602313848_182696f13f.access$4700(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$item.location;
		Audioplayer_1602313848_182696f13f.access$4300(this.this$0);
		this.this$0.infoLoaded = true;
		this.this$0.showDialog(2);
	}
}
