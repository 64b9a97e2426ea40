/*
 * Small helpers that check fix freshness and turn distances and speeds into km/h, rejecting values
 * out of range.
 */
package de.sydara.cruisen;

public final class RideDisplay {
    public static boolean fresh(long timestamp, long now) {
        // A fix is fresh when it is positive, not in the future and at most 15 s old.
        return timestamp > 0 && now >= timestamp && now - timestamp <= 15000;
    }

    public static double averageKmh(double meters, double seconds) {
        // Example: 1000 m in 300 s gives 12 km/h.
        return seconds > 0 && meters >= 0 ? meters / seconds * 3.6 : 0;
    }

    public static double speedKmh(String profile, double sensorMps, double locationMps) {
        double maximum = "foot".equals(profile) ? 25 : "bike".equals(profile) ? 85
            : "scooter".equals(profile) ? 65 : 260;
        double value = Double.isFinite(sensorMps) && sensorMps >= 0 ? sensorMps : locationMps;
        // A sensor reading of exactly 0 is replaced by a location speed of at least 0.8 m/s.
        // Example: bike, sensor 0, location 2 m/s gives 7.2 km/h.
        if (value == 0 && Double.isFinite(locationMps) && locationMps >= 0.8) value = locationMps;
        if (!Double.isFinite(value) || value < 0) return Double.NaN;
        double kmh = value * 3.6;
        // A speed above the profile cap gives NaN. Example: foot at 30 m/s is 108 km/h, over the
        // cap of 25.
        return kmh <= maximum ? kmh : Double.NaN;
    }
}
