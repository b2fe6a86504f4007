/*
 * Opens the track info dialog on an Audio625028 screen with only the item's title and description,
 * after closing the DIALOG_INFO progress dialog.
 */
package com.mivorio.dev936288.app1072780;

/**
 * Same outcome as the null-TrackInfo path of Audio625028_TrackInfoResultCallback, except that
 * finishTrackInfoRequest runs before the fields are set.
 */
final class Audio625028_ShowBlankTrackInfoRunnable implements Runnable {
    final Audio625028 activity;
    final AudioItem item;
    Audio625028_ShowBlankTrackInfoRunnable(Audio625028 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio625028.DIALOG_INFO);
        // Clearing first means no field keeps text from an earlier track, even before the
        // assignments below.
        activity.clearTrackInfo();
        activity.finishTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // The chained assignment blanks artist, album and year together; the item has no tags to
        // show.
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll reset and the flag come after every field is set, just before the dialog
        // opens.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio625028.DIALOG_TRACK_INFO);
    }
}
