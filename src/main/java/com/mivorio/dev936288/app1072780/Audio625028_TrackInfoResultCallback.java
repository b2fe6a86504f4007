/*
 * Turns a tag lookup's TrackInfo into the fields Audio625028's track info dialog reads. The dialog
 * always gets the item's title and description, plus artist, album and year when tags were found.
 */
package com.mivorio.dev936288.app1072780;

/**
 * Fills the track info fields from item and trackInfo, then shows DIALOG_TRACK_INFO after
 * closing DIALOG_INFO.
 */
final class Audio625028_TrackInfoResultCallback implements ResultCallback {
    final Audio625028 activity;
    final AudioItem item;
    Audio625028_TrackInfoResultCallback(Audio625028 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoResult(TrackInfo trackInfo) {
        activity.removeDialog(Audio625028.DIALOG_INFO);
        // Clearing first means a field not set below cannot show the previous track's value.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            // Without a TrackInfo these are blanked so that no values from an earlier track
            // remain.
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        // Tags never carry stream status, so the shoutcast section stays empty on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // finishTrackInfoRequest runs only after every field is set; the blank runnable calls it
        // before setting them.
        activity.finishTrackInfoRequest();
        activity.showDialog(Audio625028.DIALOG_TRACK_INFO);
    }

}
