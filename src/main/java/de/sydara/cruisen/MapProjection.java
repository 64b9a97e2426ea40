/*
 * Converts longitude and latitude to world pixel coordinates for 256-pixel tiles, so the map is
 * 256·2^zoom pixels wide.
 */
package de.sydara.cruisen;

final class MapProjection {
    static double x(double longitude, int zoom) {
        // Longitude -180 maps to 0. At zoom 1, longitude 0 gives 256. A zoom above 30 overflows
        // the int shift.
        return (longitude + 180.0) / 360.0 * 256.0 * (1 << zoom);
    }

    static double y(double latitude, int zoom) {
        // Latitude is clamped so the log term stays finite near the poles. Latitude 0 lands at
        // exactly half the map height.
        double latitudeRadians = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        double mercator = (1.0 - Math.log((1.0 + Math.sin(latitudeRadians)) / (1.0 - Math.sin(latitudeRadians))) / (2.0 * Math.PI)) / 2.0;
        return mercator * 256.0 * (1 << zoom);
    }
}
