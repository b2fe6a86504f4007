package com.mivorio.dev936288.app1072780;

final class Audio627912$18 extends Object implements Runnable {
    Audio627912$18(Audio627912 outer, AudioItem _item) {
        this.outer = outer;
        this.audioItem = _item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio627912.clearTrackInfo(outer);
        Audio627912.prepareTrackInfoView(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio627912.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio627912 outer;

    final AudioItem audioItem;
}
