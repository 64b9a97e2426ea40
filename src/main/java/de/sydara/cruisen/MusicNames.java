/*
 * Checks music file names and steps through a playlist with wrap-around.
 */
package de.sydara.cruisen;

import java.util.Locale;

public final class MusicNames {
    public static boolean valid(String name) {
        // A name needs 1–255 characters, must end in .mp3 in any case, and may contain no slash,
        // backslash or control character. Locale.ROOT keeps the lowercase test independent of the
        // device language.
        return name != null && !name.isEmpty() && name.length() <= 255
               && name.toLowerCase(Locale.ROOT).endsWith(".mp3")
               && !name.contains("/") && !name.contains("\\")
               && name.chars().noneMatch(c -> c < 32 || c == 127);
    }

    public static int next(int current, int direction, int size) {
        if (size <= 0) return -1;
        // floorMod keeps the result non-negative: current 0, direction -1, size 3 gives 2. An
        // empty list gives -1.
        return Math.floorMod(current + direction, size);
    }
}
