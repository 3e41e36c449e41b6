/*
 * Checks PlaylistExpander.withTracks on uneven, blank and null arrays, and checks that a cancelled
 * expander builds nothing.
 */
package com.Ha.Qur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PlaylistExpanderTest {

	@Test public void blankAndMissingEntriesTakeTheDefaults() {
		// Three files but one title, no descriptions and two types. Entries are trimmed, a blank
		// file or type takes the default, and missing titles and descriptions become empty
		// strings.
		List<Track> tracks = new PlaylistExpander("id", "title")
				.withTracks(new String[] { " 1.mp3 ", " \t", "3.mp3" }, new String[] { "One" }, null, new String[] { " video", "" })
				.build().getTracks();
		assertEquals(3, tracks.size());
		assertEquals("1.mp3", tracks.get(0).file);
		assertEquals('v', tracks.get(0).type);
		assertEquals(Track.DEFAULT_FILE, tracks.get(1).file);
		assertEquals(Track.DEFAULT_TYPE, tracks.get(1).type);
		assertEquals("", tracks.get(2).title);
		assertEquals("", tracks.get(2).description);
		assertEquals(Track.DEFAULT_TYPE, tracks.get(2).type);
	}

	@Test public void aCancelledExpansionGivesNoPlaylist() {
		PlaylistExpander expander = new PlaylistExpander("id", "title").withTracks(new String[] { "1.mp3" }, null, null, null);
		expander.cancel();
		assertNull(expander.build());
		assertTrue(expander.isCancelled());
	}
}
