/*
 * Fills the activity's track info fields from a lookup result and shows the info dialog after
 * closing the loading dialog. Title and description always come from the item; the result supplies
 * only artist, album and year.
 */
package com.mivorio.dev936288.app1072780;

final class TrackInfoResultCallback implements ResultCallback {
    private final Audio627920 audio;
    private final AudioItem item;

    TrackInfoResultCallback(Audio627920 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoResult(TrackInfo trackInfo) {
        audio.removeDialog(Audio627920.DIALOG_TRACK_LOADING);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result shows blank artist, album and year fields instead of failing.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset and the flag set before the dialog is shown, so the shown
        // info can be restored.
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // The request is marked finished only after all fields are set, just before the dialog
        // opens.
        audio.finishTrackInfoRequest();
        audio.showDialog(Audio627920.DIALOG_TRACK_INFO);
    }
}
