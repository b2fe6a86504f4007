/*
 * Opens the track info dialog on an Audio627909 screen showing only the item's title and
 * description, after closing the DIALOG_GETTING_TRACK_INFO progress dialog.
 */
package com.mivorio.dev936288.app1072780;

/**
 * Same outcome as the null-TrackInfo path of Audio627909_TrackInfoResultCallback, except that
 * finishTrackInfoRequest runs before the fields are set.
 */
final class Audio627909_ShowBlankTrackInfoRunnable implements Runnable {
    final Audio627909 activity;
    final AudioItem item;
    Audio627909_ShowBlankTrackInfoRunnable(Audio627909 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio627909.DIALOG_GETTING_TRACK_INFO);
        // Clearing first means no field keeps text from an earlier track, even before the
        // assignments below.
        activity.clearTrackInfo();
        activity.finishTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // The chained assignment blanks artist, album and year at once; there are no tags to show.
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll reset and the flag come after all fields are set, right before the dialog
        // opens.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio627909.DIALOG_TRACK_INFO);
    }
}
