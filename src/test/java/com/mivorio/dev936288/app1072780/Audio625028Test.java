/*
 * Robolectric tests of the Audio625028 screen, built on the ScreenJobsTest base, which supplies
 * host, controller and screen. They check three things: the playlist is expanded through its
 * manager and saved, the saved file is reloaded when the media server is gone, and refresh expands
 * again. A remote file whose tags cannot be read must end in the error toast without the info
 * dialog.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class Audio625028Test extends ScreenJobsTest<Audio625028> {

    @Override
    Class<Audio625028> screenClass() {
        return Audio625028.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Morning briefing", "Station live", "Episode one"};
    }

    @Test
    public void thePlaylistIsExpandedThroughItsManagerAndShown() {
        // The row count and the row at index 3 show the expansion took effect; SAVED shows the
        // expanded list was written.
        assertEquals(4, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Second station", Screens.row(screen, 3));
        assertEquals(PlaylistStatus.SAVED, Audio625028_PlaylistManager.readStatus(screen));
    }

    @Test
    public void theSavedPlaylistIsLoadedOnTheNextStart() {
        // The screen is fully destroyed and the server closed before relaunching, so the second
        // launch can only use the saved playlist.
        controller.pause().stop().destroy();
        host.server.close();
        controller = Screens.launch(host, Audio625028.class);
        screen = controller.get();
        // Without the media server the playlist entry could not be expanded: these rows come from the file.
        assertEquals("Episode one", Screens.row(screen, 2));
        Screens.tapRow(host, screen, 2);
        // The notification posted for playback must open this same screen.
        assertEquals(Audio625028.class.getName(), Screens.notificationTap(host).getComponent().getClassName());
    }

    @Test
    public void refreshExpandsAgain() {
        // With the server closed, the refresh's expansion cannot reach the playlist entry.
        host.server.close();
        Screens.menu(host, screen, R.id.refresh);
        // Unreachable now, the playlist entry adds no tracks.
        assertEquals(2, Screens.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void aFileWhoseTagsCannotBeReadEndsWithTheErrorToast() throws Exception {
        // Makes the shadow retriever throw for row 2's URL, keyed as the URL overload with empty
        // headers that RemoteTrackInfoTask uses.
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(Screens.url(screen, 2),
                new HashMap<>()), new IllegalArgumentException("unreadable"));
        Screens.contextItem(host, screen, 6, 2);
        // Waits for the background tag task to finish and post its toast.
        Screens.settle(host, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(showingTrackInfo());
    }
}
