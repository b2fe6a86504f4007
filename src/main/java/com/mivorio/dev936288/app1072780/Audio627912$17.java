package com.mivorio.dev936288.app1072780;

final class Audio627912$17 extends Object implements ResultCallback {
    Audio627912$17(Audio627912 outer, AudioItem _item) {
        this.outer = outer;
        this.audioItem = _item;
    }

    @Override
    public final void onTrackInfoResult(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio627912.clearTrackInfo(outer);
        outer.trackInfoTitle = audioItem.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio627912.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio627912.prepareTrackInfoView(outer);
        outer.showDialog(2);
    }

    final Audio627912 outer;

    final AudioItem audioItem;
}
