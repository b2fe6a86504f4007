package com.mivorio.dev936288.app1072780;

/**
 * Same outcome as the null-TrackInfo path of Audio627909$17, except that finishTrackInfoRequest
 * runs before the fields are set.
 */
final class Audio627909$18 implements Runnable {
	final /* synthetic */ Audio627909 this$0;
	final /* synthetic */ AudioItem val$item;
	Audio627909$18(Audio627909 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.dismissTrackInfoDialog();
		this.this$0.finishTrackInfoRequest();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = this.this$0.trackInfoAlbum = this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
    	this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoFragment();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
	}
}
