/*
 * Estimates a step count from walked distance.
 */
package de.sydara.cruisen;

public final class StepEstimate {
    public static final double METERS_PER_STEP = 0.8;

    public static long fromMeters(double meters) {
        if (!Double.isFinite(meters) || meters <= 0) return 0;
        // Example: 100 m gives 125 steps. Non-finite or non-positive input gives 0.
        return Math.round(meters / METERS_PER_STEP);
    }
}
