/*
 * Keeps a fix only if it is timestamped at or after ride start, newer than the last kept fix, at
 * most 1 s ahead of now and no more than 10 min old.
 */
package de.sydara.cruisen;

public final class FixDelivery {
    public static boolean accept(long fixElapsedMs, long nowElapsedMs, long rideStartedElapsedMs, long lastAcceptedFixElapsedMs) {
        return fixElapsedMs >= rideStartedElapsedMs
            && fixElapsedMs > lastAcceptedFixElapsedMs
            && fixElapsedMs <= nowElapsedMs + 1000L
            && nowElapsedMs - fixElapsedMs <= 10L * 60L * 1000L;
    }
}
