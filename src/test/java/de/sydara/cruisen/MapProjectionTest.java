/*
 * The world is 256·2^zoom pixels wide, so at zoom 1 longitude 0 lands at 256 and longitude 180 at
 * 512. At zoom 2 the poles clamp to 0 and 1024.
 */
package de.sydara.cruisen;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapProjectionTest {
    @Test public void worldPixelsGrowWithZoomAndPolesAreClamped() {
        assertEquals(0, MapProjection.x(-180, 0), 1e-9);
        assertEquals(256, MapProjection.x(0, 1), 1e-9);
        assertEquals(512, MapProjection.x(180, 1), 1e-9);
        assertEquals(1024, MapProjection.y(0, 3), 1e-9);
        assertEquals(0, MapProjection.y(90, 2), 1e-6);
        assertEquals(1024, MapProjection.y(-90, 2), 1e-6);
    }
}
