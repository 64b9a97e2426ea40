package de.sydara.cruisen;

import static org.junit.Assert.*;

import org.junit.Test;

public class FixDeliveryTest {
    @Test public void passesOnlyNewFixesOfThisRideThatAreNeitherAheadNorTooOld() {
        assertTrue(FixDelivery.accept(5_000, 6_000, 4_000, 4_500));
        assertFalse("before the ride", FixDelivery.accept(3_999, 6_000, 4_000, 0));
        assertFalse("not newer than the last", FixDelivery.accept(4_500, 6_000, 4_000, 4_500));
        assertTrue(FixDelivery.accept(7_000, 6_000, 0, 0));
        assertFalse("more than 1 s ahead", FixDelivery.accept(7_001, 6_000, 0, 0));
        assertTrue(FixDelivery.accept(1_000, 601_000, 0, 0));
        assertFalse("older than 10 min", FixDelivery.accept(1_000, 601_001, 0, 0));
    }
}
