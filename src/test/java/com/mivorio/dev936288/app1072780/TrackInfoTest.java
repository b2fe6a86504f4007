/*
 * Tests the background tasks behind the track info dialog. DataSource fetches and parses a
 * stream's status page, and the asset and remote tasks read tags through the media retriever.
 * Every callback lands in the shared results list: results are stored as objects and errors as a
 * code:html string. finish waits for a task before the list is read.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Filled in callback order, and the tests index into it by that order.
     */
    private final List<Object> results = new ArrayList<>();

    private final DataSource.ItemCallback status = new DataSource.ItemCallback() {
        @Override public void onResult(AudioResult result) {
            results.add(result);
        }
        @Override public void onError(String html, int code) {
            // Each error is stored as its code, a colon and the page, so that code() can parse the
            // number back out.
            results.add(code + ":" + html);
        }
    };

    private void finish(TrackInfoTask task) throws Exception {
        // Waits up to 300 rounds of 10 ms for the task to finish or be cancelled, idling the main
        // looper each round so the task's main-thread callbacks can run. The final sleep and idle
        // catch a post made just after the status changed.
        for (int i = 0; i < 300 && task.getStatus() != android.os.AsyncTask.Status.FINISHED && !task.isCancelled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dataSourceReadsTheStreamStatusPage() throws Exception {
        try (MediaServer server = new MediaServer()) {
            server.pages.put("/7.html", "<html><body>12,1,40,100,33,128,Artist - Song, live</body></html>");
            DataSource task = new DataSource(status);
            // The result below comes from the /7.html page put on the server, so that is the page
            // DataSource reads for this stream url.
            task.execute(MediaServer.BASE + "/stream/Audio625028");
            finish(task);
        }
        AudioResult result = (AudioResult) results.get(0);
        // The seven fields map in order to current listeners, status, peak, max, unique listeners,
        // bitrate and song title. Commas after the sixth field stay part of the title.
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(33, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void pagesThatAreNotStatusPagesComeBackAsErrors() {
        // A page without a body element gives -1. A body with fewer than seven fields, or with
        // fields that are not numbers, gives -3.
        assertEquals(-1, code(DataSource.parse("<html>Server busy</html>")));
        assertEquals(-3, code(DataSource.parse("<html><body>12,1,40</body></html>")));
        assertEquals(-3, code(DataSource.parse("<html><body>a,b,c,d,e,f,g</body></html>")));
    }

    private int code(Object failure) {
        // Whatever parse returned is passed straight to onPostExecute, so each failure follows the
        // same path as a finished task.
        new DataSource(status).onPostExecute(failure);
        // The bad page is told first, then shown as the empty result.
        assertSame(AudioResult.empty(), results.get(1));
        String error = (String) results.get(0);
        results.clear();
        // Returns the number before the first colon of the error entry, so an entry starting with
        // -3: gives -3.
        return Integer.parseInt(error.substring(0, error.indexOf(':')));
    }

    @Test
    public void aCancelledTaskCallsNoOne() throws Exception {
        try (MediaServer server = new MediaServer()) {
            server.pages.put("/7.html", "<html><body>1,1,1,1,1,1,x</body></html>");
            DataSource task = new DataSource(status);
            task.execute(MediaServer.BASE + "/stream/Audio625028");
            // The task is cancelled right after execute, and afterwards neither onResult nor
            // onError may have run.
            task.cancel(true);
            finish(task);
        }
        assertTrue(results.isEmpty());
    }

    @Test
    public void assetAndRemoteTasksReadTheTags() throws Exception {
        // Metadata is keyed on the same data sources the tasks give the retriever: the asset's
        // descriptor with its offset and length, and the remote url with empty headers.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio627909/track1.wav");
        org.robolectric.shadows.util.DataSource asset = org.robolectric.shadows.util.DataSource.toDataSource(
                afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "2016");
        String url = MediaServer.BASE + "/Audio627909/track2.wav";
        org.robolectric.shadows.util.DataSource remote = org.robolectric.shadows.util.DataSource.toDataSource(url, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Interviews");

        // finish waits for each task before the next one starts. As a result, the asset's info
        // lands at index 0, the remote file's at 1 and the failing task's at 2.
        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(results::add);
        assetTask.execute(afd);
        finish(assetTask);
        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(results::add);
        remoteTask.execute(url);
        finish(remoteTask);
        // A source the retriever cannot read gives no tags.
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(url + "x", new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        RemoteTrackInfoTask failing = new RemoteTrackInfoTask(results::add);
        failing.execute(url + "x");
        finish(failing);

        TrackInfo assetInfo = (TrackInfo) results.get(0);
        assertEquals("Studio band", assetInfo.artist);
        assertEquals("2016", assetInfo.year);
        // A tag with no registered metadata comes back as an empty string, not null.
        assertEquals("", assetInfo.album);
        assertEquals("Interviews", ((TrackInfo) results.get(1)).album);
        // A source the retriever throws on gives a null result, not a TrackInfo with empty fields.
        assertNull(results.get(2));
    }
}
