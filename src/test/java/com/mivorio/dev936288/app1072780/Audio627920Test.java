/*
 * Robolectric tests of the Audio627920 screen's track-info failures. An unreadable remote file
 * ends in the error toast, while an asset that cannot be opened still shows the dialog with the
 * item's own title and description. The Audio627909 tests expect the opposite outcome for each of
 * these cases.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class Audio627920Test extends ScreenJobsTest<Audio627920> {

    @Override
    Class<Audio627920> screenClass() {
        return Audio627920.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Field recording", "Talk radio", "Lecture"};
    }

    @Test
    public void aFileWhoseTagsCannotBeReadEndsWithTheErrorToast() throws Exception {
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(Screens.url(screen, 2),
                new HashMap<>()), new IllegalArgumentException("unreadable"));
        Screens.contextItem(host, screen, 6, 2);
        Screens.settle(host, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(showingTrackInfo());
    }

    @Test
    public void anAssetThatCannotBeOpenedIsShownWithItsOwnTexts() {
        // Pointing the asset folder at "missing" makes opening row 0's asset fail.
        Screens.<Playlist>get(screen, "playlist").folder = "missing";
        Screens.contextItem(host, screen, 6, 0);
        // The asset path runs without a wait, so one host run is enough before checking the
        // dialog.
        host.run();
        assertEquals("Field recording", Screens.dialogText(R.id.title_text));
        assertEquals("Bundled with the app", Screens.dialogText(R.id.description_text));
    }
}
