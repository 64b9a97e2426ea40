/*
 * At 0.8 m a step, 100 m gives 125 steps, and a negative or NaN distance gives 0.
 */
package de.sydara.cruisen;

import static org.junit.Assert.*;

import org.junit.Test;

public class StepEstimateTest {
    @Test public void eightyCentimetresAStepAndNothingForInvalidDistances() {
        assertEquals(125, StepEstimate.fromMeters(100));
        assertEquals(0, StepEstimate.fromMeters(-5));
        assertEquals(0, StepEstimate.fromMeters(Double.NaN));
    }
}
