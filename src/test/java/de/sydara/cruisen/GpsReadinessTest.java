package de.sydara.cruisen;

import static org.junit.Assert.*;

import org.junit.Test;

public class GpsReadinessTest {
    private static final long NOW = 1_000_000;

    private static String label(boolean permitted, boolean gps, String problem, long fix, double accuracy, long coarse) {
        return GpsReadiness.label(permitted, false, gps, problem, NOW, NOW - 40_000, fix, accuracy, coarse, 300);
    }

    @Test public void readyNeedsAFreshFixOf35MetresOrBetter() {
        assertTrue(GpsReadiness.ready(NOW - 15_000, NOW, 35));
        assertFalse(GpsReadiness.ready(NOW - 15_000, NOW, 35.5));
        assertFalse(GpsReadiness.ready(NOW - 15_001, NOW, 5));
        assertFalse(GpsReadiness.ready(NOW, NOW, Double.NaN));
    }

    @Test public void theFirstMatchingMessageWinsInItsOrder() {
        assertEquals("Standortzugriff fehlt · Bitte genauen Standort erlauben", label(false, false, "x", NOW, 5, 0));
        assertEquals("Nur ungefährer Standort erlaubt · In den App-Einstellungen „Genauer Standort“ aktivieren",
            GpsReadiness.label(false, true, true, "", NOW, NOW, NOW, 5, 0, 0));
        assertEquals("GPS ausgeschaltet · Standort-Einstellungen öffnen", label(true, false, "x", NOW, 5, 0));
        assertEquals("GPS-Prüfung: x", label(true, true, "x", NOW, 5, 0));
        assertEquals("GPS-Meldung ohne gültige Genauigkeit · noch nicht bereit", label(true, true, null, NOW, Double.NaN, 0));
        assertEquals("GPS bereit · ±20 m", label(true, true, "", NOW - 1_000, 20, 0));
        assertEquals("GPS empfangen, aber noch zu ungenau · ±40 m", label(true, true, "", NOW - 1_000, 40, 0));
        assertEquals("Kein frisches GPS · letzte Meldung vor 95 Sek. · Empfang im Freien prüfen", label(true, true, "", NOW - 95_400, 5, NOW));
        assertEquals("Grobe Position gefunden (±300 m) · Satelliten-GPS wird noch gesucht", label(true, true, "", 0, Double.NaN, NOW - 120_000));
        assertEquals("Noch kein GPS-Signal nach 40 Sek. · Bitte im Freien testen und Standort-Einstellungen prüfen", label(true, true, "", 0, Double.NaN, NOW - 120_001));
        assertEquals("Satelliten-GPS wird gesucht … (29 Sek.)", GpsReadiness.label(true, false, true, "", NOW, NOW - 29_999, 0, Double.NaN, 0, Double.NaN));
    }
}
