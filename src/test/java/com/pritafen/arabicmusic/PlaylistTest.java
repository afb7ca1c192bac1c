package com.pritafen.arabicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritafen.arabicmusic.Playlist.AdvanceMode;
import com.pritafen.arabicmusic.Playlist.PlayOrder;
import com.pritafen.arabicmusic.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Four asset tracks, built as a manager builds a list (no track needs fetching). */
    private static Playlist fourTracks() {
        String[] four = {"a.wav", "b.wav", "c.wav", "d.wav"};
        return new Playlist.PlaylistExpander("id", "name")
                .addTracks(four, four, four, new String[]{"asset", "asset", "asset", "asset"}).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatModeAndPlayOrder() {
        Playlist list = fourTracks();

        // OFF, sequential: no current track -> first; steps stop at both ends
        assertTrue(list.advance(AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(3);
        assertFalse(list.advance(AdvanceMode.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK: a finished track plays again, the user still moves on
        list.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(list.advance(AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(AdvanceMode.MANUAL));
        assertEquals(3, list.getCurrentIndex());

        // ALL_TRACKS: both ends wrap
        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());

        // SHUFFLE, OFF: from the current track every track comes once, then the end; previous retraces
        list.repeatMode = RepeatMode.OFF;
        list.playOrder = PlayOrder.SHUFFLE;
        list.setCurrentIndex(1);
        List<Integer> visited = new ArrayList<Integer>();
        visited.add(list.getCurrentIndex());
        while (list.advance(AdvanceMode.AUTOMATIC)) {
            visited.add(list.getCurrentIndex());
        }
        assertEquals(1, (int) visited.get(0));
        assertEquals(4, visited.size());
        assertEquals(4, new HashSet<Integer>(visited).size());
        for (int i = 2; i >= 0; i--) {
            list.previous();
            assertEquals(visited.get(i), Integer.valueOf(list.getCurrentIndex()));
        }

        // SHUFFLE, ALL_TRACKS: the shuffled order wraps at its end
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(visited.get(3));
        assertTrue(list.advance(AdvanceMode.MANUAL));
        assertEquals(visited.get(0), Integer.valueOf(list.getCurrentIndex()));
    }
}
