package de.sydara.cruisen;

import static org.junit.Assert.*;

import org.junit.Test;

public class IdleStopGuardTest {
    private final IdleStopGuard guard = new IdleStopGuard();

    /** Fixes every 10 s at the same spot from start to end, inclusive. */
    private void standStill(long start, long end, double speed) {
        for (long at = start; at <= end; at += 10_000) guard.point(52.52, 13.40, 5, speed, at, at);
    }

    @Test public void warnsAfterThreeIdleMinutesAndStopsOnceTwoMinutesLater() {
        standStill(0, 170_000, 0);
        assertEquals(-1, guard.tick(179_999).remainingSeconds);
        IdleStopGuard.State warning = guard.tick(180_000);
        assertTrue(warning.justWarned);
        assertEquals(120, warning.remainingSeconds);
        assertFalse(guard.tick(181_000).justWarned);
        standStill(180_000, 290_000, 0);
        assertEquals(1, guard.tick(299_001).remainingSeconds);
        assertTrue(guard.tick(300_000).shouldStop);
        IdleStopGuard.State after = guard.tick(300_500);
        assertFalse(after.shouldStop);
        assertEquals(0, after.remainingSeconds);
    }

    @Test public void keepGoingAndMovementRestartTheIdlePeriod() {
        standStill(0, 180_000, 0);
        assertTrue(guard.tick(180_000).justWarned);
        guard.keepGoing(185_000);
        assertEquals(-1, guard.tick(185_000).remainingSeconds);
        standStill(190_000, 360_000, 0);
        assertTrue(guard.tick(365_000).justWarned);
        standStill(370_000, 370_000, 2);
        assertEquals(-1, guard.tick(370_000).remainingSeconds);
        guard.point(52.53, 13.40, 5, 0, 380_000, 380_000);
        standStill(390_000, 540_000, 0);
        assertEquals(-1, guard.tick(555_000).remainingSeconds);
    }

    @Test public void anInvalidOrStaleFixClearsEverything() {
        standStill(0, 180_000, 0);
        guard.point(52.52, 13.40, 40, 0, 190_000, 190_000);
        assertEquals(-1, guard.tick(190_000).remainingSeconds);
        standStill(200_000, 370_000, 0);
        assertEquals(-1, guard.tick(379_999).remainingSeconds);
        assertTrue(guard.tick(380_000).justWarned);
        assertEquals(-1, guard.tick(395_001).remainingSeconds);
        standStill(400_000, 570_000, 0);
        assertEquals(-1, guard.tick(579_999).remainingSeconds);
    }
}
