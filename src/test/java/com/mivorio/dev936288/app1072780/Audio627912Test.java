/*
 * Robolectric tests of the Audio627912 screen with their own setup: each test launches the screen
 * on a fresh Host, and tearDown destroys the screen before closing the host. They cover the
 * expanded and saved playlist and playback from a row, with its notification. They also cover the
 * three track-info outcomes: a stream's status page, a remote file's tags, and a file whose tags
 * cannot be read.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio627912Test {
    private Host host;
    private ActivityController<Audio627912> controller;
    private Audio627912 screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        controller = Screens.launch(host, Audio627912.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
    }

    /**
     * Builds the key the shadow retriever matches for a URL source with empty headers, the form
     * RemoteTrackInfoTask passes to it.
     */
    private static org.robolectric.shadows.util.DataSource remote(String url) {
        return org.robolectric.shadows.util.DataSource.toDataSource(url, new HashMap<>());
    }

    @Test
    public void thePlaylistIsExpandedThroughItsManagerAndShown() {
        assertEquals("Opening theme", Screens.row(screen, 0));
        assertEquals("Second station", Screens.row(screen, 3));
        assertEquals(PlaylistStatus.SAVED, Audio627912_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappingARowPlaysIt() {
        Screens.tapRow(host, screen, 2);
        // Playing row 2 must make that row's title the now-playing text.
        assertTrue(host.audio.isPlaying());
        assertEquals("Episode one", host.audio.getNowPlayingText());
        assertEquals(Audio627912.class.getName(), Screens.notificationTap(host).getComponent().getClassName());
    }

    @Test
    public void trackInfoForAStreamShowsItsStatus() throws Exception {
        // Row 1 is a stream, so its info comes from the status page rather than from tags; the
        // title text holds two parts separated by a blank line.
        Screens.contextItem(host, screen, 6, 1);
        Screens.settle(host, () -> screen.showingTrackInfo);
        assertEquals("City radio\n\nMorning news", Screens.dialogText(R.id.title_text));
        // Only the start of the status text is fixed, so the assertion checks just its prefix.
        assertTrue(Screens.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void trackInfoForAFileShowsItsTags() throws Exception {
        // Only the album is registered, so the other tags come back empty while the title is taken
        // from the item.
        ShadowMediaMetadataRetriever.addMetadata(remote(Screens.url(screen, 2)), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Archive 1");
        Screens.contextItem(host, screen, 6, 2);
        Screens.settle(host, () -> screen.showingTrackInfo);
        assertEquals("Episode one", Screens.dialogText(R.id.title_text));
        assertEquals("Archive 1", Screens.dialogText(R.id.album_text));
    }

    @Test
    public void aFileWhoseTagsCannotBeReadEndsWithTheErrorToast() throws Exception {
        ShadowMediaMetadataRetriever.addException(remote(Screens.url(screen, 2)), new IllegalArgumentException("unreadable"));
        Screens.contextItem(host, screen, 6, 2);
        Screens.settle(host, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The failure must not leave the info dialog showing.
        assertFalse(screen.showingTrackInfo);
    }
}
