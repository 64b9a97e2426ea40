/*
 * Drives the main screen as a user would. A too-short group code is refused and no ride service
 * starts. A valid code with foot mode is then saved, the service runs, eight position updates one
 * second apart feed the live line, and stopping ends the service.
 */
package de.sydara.cruisen;

import static de.sydara.cruisen.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * CruiseService.running is static, so it is reset after each test to keep one run from leaking
     * into the next.
     */
    @After public void stop() { CruiseService.running = false; }

    @Test public void userStartsWatchesAndStopsAFootRideAndAnInvalidCodeIsRefused() throws Exception {
        ready("http://127.0.0.1:9");
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<EditText> fields = views(screen.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).map(v -> (EditText) v).collect(Collectors.toList());
        // "kurz" has 4 characters, fewer than the 6 the refusal names, so the start click must
        // leave no service started.
        fields.get(0).setText("kurz");
        fields.get(1).setText("Bea");
        click(screen, "Cruisen starten");
        view(screen, "Gruppen-Code ungültig: 6 bis 64 Zeichen aus Buchstaben, Ziffern, _ und -");
        assertNull(shadowOf(app()).getNextStartedService());

        fields.get(0).setText("Gruppe_8");
        click(screen, "Zu Fuß");
        // The 1.4 m/s speed given here and below becomes the tempo 1.4 × 3.6 = 5.04 km/h, shown as
        // "5,0 km/h".
        fix(52.52, 13.40, 1.4f);
        view(screen, "GPS bereit · ±5 m");
        click(screen, "Cruisen starten");
        assertEquals("Gruppe_8", Store.prefs(app()).getString("group", ""));
        assertEquals("Bea", Store.prefs(app()).getString("name", ""));
        ServiceController<CruiseService> service = Robolectric.buildService(CruiseService.class).create();
        deliver(service);
        assertTrue(CruiseService.running);
        assertEquals("foot", CruiseService.shownMode);
        // Each pass moves 0.00002°, about 2.2 m, further north, so the eight fixes one second
        // apart span seven seconds.
        for (int i = 1; i <= 8; i++) { fix(52.52 + i * 0.00002, 13.40, 1.4f); seconds(1); }
        String line = views(screen.getWindow().getDecorView()).stream().filter(v -> v instanceof android.widget.TextView)
            .map(v -> ((android.widget.TextView) v).getText().toString()).filter(t -> t.contains(" km · ")).findFirst().orElse("");
        // Seventeen steps at 0.8 m each are about 13.6 m, which the comma-decimal distance shows
        // as "0,01 km".
        assertTrue(line, line.startsWith("0,01 km · 0:00:07 · Tempo: 5,0 km/h") && line.contains("\nGeschätzte Schritte: 17\n"));

        click(screen, "Cruisen beenden");
        deliver(service);
        seconds(1);
        assertFalse(CruiseService.running);
        view(screen, "Cruisen beendet – lokal gespeichert");
    }
}
