package de.sydara.cruisen;

import static de.sydara.cruisen.Host.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.GroupServer;

@RunWith(RobolectricTestRunner.class)
public class CruiseServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @After public void stop() { server.stop(0); CruiseService.running = false; }

    private JSONObject arrived(String id) throws Exception {
        File ride = new File(folder.getRoot(), "Gruppe_7/rides/" + id + ".json");
        return ride.isFile() ? new JSONObject(Files.readString(ride.toPath())) : new JSONObject();
    }

    @Test public void rideIsKeptEndedAndSentAndAnUnendedRideIsRecovered() throws Exception {
        server = GroupServer.start(0, folder.getRoot().toPath());
        ready("http://127.0.0.1:" + server.getAddress().getPort());
        ServiceController<CruiseService> killed = Robolectric.buildService(CruiseService.class, new Intent(CruiseService.START).putExtra("mode", "bike")).create().startCommand(0, 1);
        for (int i = 0; i < 6; i++) { fix(52.52 + i * 0.0001, 13.40, 11); seconds(1); }
        JSONObject open = new JSONObject(Store.prefs(app()).getString("open_trip", ""));
        assertFalse(open.getBoolean("ended"));
        // The app is killed: nothing ends the ride, and the next start finds it open.
        CruiseService.running = false; locations().removeUpdates(killed.get()); seconds(1);

        ServiceController<CruiseService> ride = Robolectric.buildService(CruiseService.class, new Intent(CruiseService.START).putExtra("mode", "bike")).create().startCommand(0, 1);
        JSONObject recovered = new JSONObject(Store.prefs(app()).getString("last_trip", ""));
        assertEquals(open.getString("id"), recovered.getString("id"));
        assertTrue(recovered.getBoolean("ended"));
        assertEquals(open.getInt("seq") + 1, recovered.getInt("seq"));
        for (int i = 0; i < 6; i++) { fix(52.50 + i * 0.0001, 13.40, 11); seconds(1); }
        ride.withIntent(new Intent(CruiseService.STOP)).startCommand(0, 2);

        JSONObject last = new JSONObject(Store.prefs(app()).getString("last_trip", ""));
        assertTrue(last.getBoolean("ended"));
        assertEquals(6, last.getJSONArray("track_segments").getJSONArray(0).length());
        assertEquals(55.6, last.getDouble("meters"), 1);
        assertEquals("Gruppe_7", last.getString("_group"));
        assertFalse(CruiseService.running);
        await("both rides at the server", () -> {
            try { return arrived(last.getString("id")).optBoolean("ended") && arrived(open.getString("id")).optBoolean("ended"); } catch (Exception e) { return false; }
        });
        await("the sent rides dropped", () -> Store.prefs(app()).getString("outbox", "").equals("{}"));
    }
}
