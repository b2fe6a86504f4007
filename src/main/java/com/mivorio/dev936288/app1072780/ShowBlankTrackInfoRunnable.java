/*
 * Closes the loading dialog and shows the track info dialog using only the item's title and
 * description; artist, album, year and shoutcast are cleared. Runs when no looked-up track details
 * are used.
 */
package com.mivorio.dev936288.app1072780;

final class ShowBlankTrackInfoRunnable implements Runnable {
    private final Audio627920 audio;
    private final AudioItem item;

    ShowBlankTrackInfoRunnable(Audio627920 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio627920.DIALOG_TRACK_LOADING);
        audio.resetTrackInfo();
        audio.finishTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio627920.DIALOG_TRACK_INFO);
    }
}
