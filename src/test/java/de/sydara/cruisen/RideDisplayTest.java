/*
 * A fix is fresh for up to exactly 15 000 ms, never with a negative age or a zero time. Average
 * speed is metres over seconds times 3.6, so 1000 m in 300 s gives 12 km/h.
 */
package de.sydara.cruisen;

import static org.junit.Assert.*;

import org.junit.Test;

public class RideDisplayTest {
    @Test public void aFixIsFreshForFifteenSecondsAndNeverFromTheFuture() {
        assertTrue(RideDisplay.fresh(1_000, 16_000));
        assertFalse(RideDisplay.fresh(1_000, 16_001));
        assertFalse(RideDisplay.fresh(2_000, 1_000));
        assertFalse(RideDisplay.fresh(0, 1_000));
    }

    @Test public void averageNeedsTime() {
        assertEquals(12, RideDisplay.averageKmh(1000, 300), 1e-9);
        assertEquals(0, RideDisplay.averageKmh(1000, 0), 1e-9);
    }

    /**
     * Speeds in m/s are multiplied by 3.6, so 30 becomes 108, and each mode has a cap: 7 m/s on
     * foot (25.2 km/h) gives NaN. A NaN or zero second argument falls back to the third, and 0.5
     * m/s shows as 0.
     */
    @Test public void speedIsCappedPerModeAndFallsBackToTheLocation() {
        assertEquals(108, RideDisplay.speedKmh("car", 30, Double.NaN), 1e-9);
        assertTrue(Double.isNaN(RideDisplay.speedKmh("foot", 7, Double.NaN)));
        assertEquals(72, RideDisplay.speedKmh("bike", Double.NaN, 20), 1e-9);
        assertTrue(Double.isNaN(RideDisplay.speedKmh("bike", 24, Double.NaN)));
        assertTrue(Double.isNaN(RideDisplay.speedKmh("scooter", 19, Double.NaN)));
        assertEquals(7.2, RideDisplay.speedKmh("bike", 0, 2), 1e-9);
        assertEquals(0, RideDisplay.speedKmh("bike", 0, 0.5), 1e-9);
        assertTrue(Double.isNaN(RideDisplay.speedKmh("bike", -1, -1)));
    }
}
