/*
 * Feeds TripMath position fixes and checks its counters. It covers refused fixes (inaccurate, old,
 * out of range or same second) and distance that leaves out standstill and jumps. It also checks
 * the new segments started by time gaps, bridged bad fixes and explicit pauses.
 */
package de.sydara.cruisen;

import static org.junit.Assert.*;

import org.junit.Test;

public class TripMathTest {
    private final TripMath trip = new TripMath("bike");

    /** A fix i·0.0001° (about 11.1 m) north at second s, reported with the given speed. */
    private boolean fix(int i, int s, double speed) { return trip.point(52.52 + i * 0.0001, 13.40, 5, speed, s * 1000L, 0); }

    /**
     * The four refused points (±50 m, old, latitude 91 and the repeated second 2) raise rejected
     * to 4, leaving one accepted.
     */
    @Test public void inaccurateOldAndRepeatedFixesAreRejected() {
        assertFalse(trip.point(52.52, 13.40, 50, 0, 1_000, 0));
        assertEquals("GPS zu ungenau (±50 m)", trip.issue);
        assertFalse(trip.point(52.52, 13.40, 5, 0, 1_000, 15_001));
        assertEquals("Ungültiger oder alter GPS-Punkt", trip.issue);
        assertFalse(trip.point(91, 13.40, 5, 0, 1_000, 0));
        assertTrue(fix(0, 2, 0));
        assertFalse(fix(1, 2, 11));
        assertEquals("Doppelter GPS-Zeitpunkt", trip.issue);
        assertEquals(4, trip.rejected);
        assertEquals(1, trip.accepted);
    }

    @Test public void distanceCountsMovementAndSkipsStandstillAndJumps() {
        for (int i = 0; i < 6; i++) assertTrue(fix(i, i, 11));
        // Five steps of about 11.12 m give 55.6 m over 5 moving seconds.
        assertEquals(55.6, trip.meters, 0.1);
        assertEquals(5, trip.movingSeconds, 1e-9);
        // A point 0.00003° (about 3.3 m) further on with speed 0 is accepted but adds no distance.
        assertTrue(trip.point(52.52 + 5 * 0.0001 + 0.00003, 13.40, 5, 0, 6_000, 0));
        assertEquals(55.6, trip.meters, 0.1);
        // Index 35 is about 330 m from the last point only 4 s later, so that fix is skipped as a
        // jump.
        assertFalse(fix(35, 10, 30));
        assertEquals("GPS-Sprung ausgelassen", trip.issue);
        assertTrue(fix(6, 11, 11));
        assertEquals(66.7, trip.meters, 0.1);
        assertEquals(11, trip.validSeconds, 1e-9);
        assertEquals(6, trip.segments.get(0).size());
        assertEquals(1, trip.bridgedFixes);
        assertEquals(2, trip.segments.get(1).size());
        assertEquals(111.2, TripMath.distance(52.52, 13.40, 52.521, 13.40), 0.1);
    }

    @Test public void gapsAndBridgesStartNewSegments() {
        fix(0, 0, 11);
        fix(1, 1, 11);
        assertTrue(fix(20, 32, 11));
        assertEquals("GPS nach Unterbrechung fortgesetzt", trip.issue);
        // The 31-second gap adds no distance, so the total stays at the first 11.1 m step.
        assertEquals(11.1, trip.meters, 0.1);
        trip.point(52.53, 13.40, 50, 0, 33_000, 0);
        assertTrue(fix(21, 34, 11));
        assertEquals(1, trip.bridgedFixes);
        assertEquals(3, trip.segments.size());
        trip.point(52.53, 13.40, 50, 0, 35_000, 0);
        fix(22, 51, 11);
        trip.gap("Pause");
        fix(23, 52, 11);
        assertEquals(5, trip.segments.size());
        assertEquals(3, trip.gaps);
        // The 22.2 m are the steps 0→1 and 20→21, the second taken across the bridged inaccurate
        // fix. The fixes after the gap at 51 s and after the pause add nothing.
        assertEquals(22.2, trip.meters, 0.1);
    }
}
