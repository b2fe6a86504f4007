/*
 * Unit tests for Playlist and AudioItem, run under Robolectric so that Android resource arrays can
 * be read. The tests check how next and previous move the current index under each repeat mode,
 * that shuffle reaches every track, which resource arrays count as expandable, and how items are
 * compared. Each test builds its own list through tracks, so no playlist state carries from one
 * test to another.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of count tracks named t0.wav, t1.wav and so on. The same name array is
     * passed as the first three arrays and an array of count nulls as the fourth, so tracks(3)
     * holds t0.wav to t2.wav.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
        }
        return new Playlist.PlaylistExpander("F/list", "list").addTracks(files, files, files, new String[count]).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // The first manual next on a fresh list selects index 0 and returns true.
        Playlist list = tracks(3);
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // OFF: no track after the last, none before the first.
        assertFalse(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());

        // ONE_TRACK: a track that ended plays again; a manual next moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        // ALL_TRACKS: both ends wrap.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // From the last index, 2, an ended track wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceInANewOrder() {
        Playlist list = tracks(12);
        // A second, unshuffled list of the same twelve tracks serves as the reference order.
        Playlist sequential = tracks(12);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // With twelve tracks there are 12! orders, so a shuffle that happens to repeat the
        // sequential order is vanishingly unlikely and will not make this check flaky.
        assertFalse(list.hasSameOrder(sequential));
        assertTrue(list.hasSameOrder(list));
        Set<Integer> played = new HashSet<>();
        // No repeat mode is set, so the list is in OFF, and next returns false after the last
        // shuffled track, which ends the loop. The set then holds twelve distinct indices, so
        // every track was reached.
        while (list.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(12, played.size());
        // Back to SEQUENTIAL, the list plays in its own order again.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(list.hasSameOrder(sequential));
    }

    @Test
    public void onlyAPlaylistEntryMakesTheArraysExpandable() {
        // The resource arrays are read through the application's resources, so the check depends
        // on the entries each folder's arrays hold.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio625028_track_types, R.array.Audio625028_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio627909_track_types, R.array.Audio627909_track_files));
    }

    @Test
    public void itemsMatchBySourceAndUrlAndNeverTheEmptyItem() {
        // Items with the same source and url match even when their titles differ, as A and B do. A
        // different source breaks the match, and the empty item matches nothing, not even another
        // empty item.
        AudioItem item = new AudioItem("A", null, "a.wav", AudioItem.Source.ASSET);
        assertTrue(AudioItem.isSame(item, new AudioItem("B", null, "a.wav", AudioItem.Source.ASSET)));
        assertFalse(item.matches(new AudioItem("A", null, "a.wav", AudioItem.Source.REMOTE)));
        assertFalse(item.matches(AudioItem.empty()));
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }
}
