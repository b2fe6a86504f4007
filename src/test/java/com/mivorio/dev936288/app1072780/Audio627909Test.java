/*
 * Robolectric tests of the Audio627909 screen, whose playlist is built straight from arrays, so no
 * manager job runs and its status stays UNKNOWN. An unreadable remote file still opens the info
 * dialog with the item's own texts. An asset that cannot be opened ends in the error toast,
 * including when the info is asked for again while no playlist is loaded.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class Audio627909Test extends ScreenJobsTest<Audio627909> {

    @Override
    Class<Audio627909> screenClass() {
        return Audio627909.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Studio session", "Night radio", "Guest interview"};
    }

    @Test
    public void thePlaylistIsBuiltFromTheArraysAtOnce() {
        assertEquals(3, Screens.list(screen).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.UNKNOWN, Audio627909_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aFileWhoseTagsCannotBeReadIsShownWithItsOwnTexts() throws Exception {
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(Screens.url(screen, 2),
                new HashMap<>()), new IllegalArgumentException("unreadable"));
        Screens.contextItem(host, screen, 6, 2);
        // Here the failure still shows the dialog, so the test waits for the dialog rather than
        // for a toast.
        Screens.settle(host, this::showingTrackInfo);
        assertEquals("Guest interview", Screens.dialogText(R.id.title_text));
        assertEquals("Remote file, can be downloaded", Screens.dialogText(R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedEndsWithTheErrorToast() {
        // Pointing the playlist's asset folder at "missing" makes opening row 0's asset fail.
        Screens.<Playlist>get(screen, "playlist").folder = "missing";
        Screens.contextItem(host, screen, 6, 0);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(!showingTrackInfo());
        // Asked for again while no playlist is there, as when the screen comes back during a load.
        Screens.set(screen, "pendingInfoItem", Screens.<Playlist>get(screen, "playlist").getItem(0));
        Screens.set(screen, "playlist", null);
        screen.removeDialog(3);
        screen.showDialog(3);
        host.run();
        // A second toast shows that the retry without a playlist also ends in the error rather
        // than in a dialog.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
