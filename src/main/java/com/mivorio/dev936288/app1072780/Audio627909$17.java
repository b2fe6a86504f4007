package com.mivorio.dev936288.app1072780;

/**
 * Fills the track info fields from val$item and trackInfo, then shows dialog 2 after closing
 * dialog 3.
 */
final class Audio627909$17 implements ResultCallback {
	final /* synthetic */ Audio627909 this$0;
	final /* synthetic */ AudioItem val$item;
	Audio627909$17(Audio627909 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

    @Override
    public final void onTrackInfoResult(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // Without a TrackInfo these are blanked so that no values from an earlier track
            // remain.
            this.this$0.trackInfoArtist = this.this$0.trackInfoAlbum = this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoFragment();
        this.this$0.showingTrackInfo = true;
        this.this$0.finishTrackInfoRequest();
        this.this$0.showDialog(2);
    }

}
