/*
 * Valid names end in .mp3 in any letter case and have at most 255 characters (251 plus the
 * 4-character extension), with no path separator or line break. Stepping wraps around the list,
 * and an empty list gives −1.
 */
package de.sydara.cruisen;

import static org.junit.Assert.*;

import org.junit.Test;

public class MusicNamesTest {
    @Test public void onlyPlainMp3NamesAreValid() {
        assertTrue(MusicNames.valid("Cruise Night.MP3"));
        assertTrue(MusicNames.valid("x".repeat(251) + ".mp3"));
        assertFalse(MusicNames.valid("x".repeat(252) + ".mp3"));
        assertFalse(MusicNames.valid("song.wav"));
        assertFalse(MusicNames.valid("../song.mp3"));
        assertFalse(MusicNames.valid("a\\song.mp3"));
        assertFalse(MusicNames.valid("song\n.mp3"));
        assertFalse(MusicNames.valid(null));
    }

    @Test public void stepsWrapAroundAndAnEmptyListHasNone() {
        assertEquals(2, MusicNames.next(0, -1, 3));
        assertEquals(0, MusicNames.next(2, 1, 3));
        assertEquals(-1, MusicNames.next(0, 1, 0));
    }
}
