/*
 * Turns the current GPS state into a readiness flag and a German status line. label checks
 * permission, provider, service problem, fix freshness with accuracy, then coarse fixes, and
 * returns the first message that matches.
 */
package de.sydara.cruisen;

public final class GpsReadiness {
    /**
     * Needs a fresh fix with a finite accuracy from 0 to 35 m inclusive, so ±20 m is ready and ±40
     * m is not.
     */
    public static boolean ready(long lastFixElapsedMs, long nowElapsedMs, double accuracyMeters) {
        return RideDisplay.fresh(lastFixElapsedMs, nowElapsedMs)
            && Double.isFinite(accuracyMeters)
            && accuracyMeters >= 0
            && accuracyMeters <= 35;
    }

    public static String label(boolean permitted, boolean approximateOnly, boolean gpsProviderEnabled,
                        String serviceProblem, long nowElapsedMs, long observingSinceElapsedMs,
                        long lastFixElapsedMs, double lastAccuracyMeters,
                        long lastApproximateFixElapsedMs, double approximateAccuracyMeters) {
        if (!permitted) return approximateOnly
            ? "Nur ungefährer Standort erlaubt · In den App-Einstellungen „Genauer Standort“ aktivieren"
            : "Standortzugriff fehlt · Bitte genauen Standort erlauben";
        if (!gpsProviderEnabled) return "GPS ausgeschaltet · Standort-Einstellungen öffnen";
        if (serviceProblem != null && !serviceProblem.isEmpty()) return "GPS-Prüfung: " + serviceProblem;
        // A fresh fix with NaN or negative accuracy gets its own message, since Math.round would
        // otherwise print a meaningless figure.
        if (RideDisplay.fresh(lastFixElapsedMs, nowElapsedMs) && (!Double.isFinite(lastAccuracyMeters) || lastAccuracyMeters < 0)) {
            return "GPS-Meldung ohne gültige Genauigkeit · noch nicht bereit";
        }
        if (RideDisplay.fresh(lastFixElapsedMs, nowElapsedMs)) return (ready(lastFixElapsedMs, nowElapsedMs, lastAccuracyMeters) ? "GPS bereit" : "GPS empfangen, aber noch zu ungenau") + " · ±" + Math.round(lastAccuracyMeters) + " m";
        // The age is shown in whole seconds, for example 95,400 ms gives 95 Sek.; the check that
        // now is not before the fix avoids a negative age.
        if (lastFixElapsedMs > 0 && nowElapsedMs >= lastFixElapsedMs) return "Kein frisches GPS · letzte Meldung vor " + ((nowElapsedMs - lastFixElapsedMs) / 1000) + " Sek. · Empfang im Freien prüfen";
        // A coarse fix is shown only while it is at most 120 s old.
        if (lastApproximateFixElapsedMs > 0 && nowElapsedMs >= lastApproximateFixElapsedMs && nowElapsedMs - lastApproximateFixElapsedMs <= 120_000) {
            return "Grobe Position gefunden (±" + Math.round(approximateAccuracyMeters) + " m) · Satelliten-GPS wird noch gesucht";
        }
        // After 30 s of searching, the message changes to advice about testing outdoors.
        long seconds = Math.max(0, (nowElapsedMs - observingSinceElapsedMs) / 1000);
        return seconds >= 30
            ? "Noch kein GPS-Signal nach " + seconds + " Sek. · Bitte im Freien testen und Standort-Einstellungen prüfen"
            : "Satelliten-GPS wird gesucht … (" + seconds + " Sek.)";
    }
}
