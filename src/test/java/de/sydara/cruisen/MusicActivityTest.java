/*
 * Plays a three-title list from a local group server. The list loads from the group's audio
 * folder, and a tap on a title starts the music service. Next and previous step through the sorted
 * names, and pause and stop set the service's static status, which the screen then shows.
 */
package de.sydara.cruisen;

import static de.sydara.cruisen.Host.*;
import static org.junit.Assert.*;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.GroupServer;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @After public void stop() { server.stop(0); }

    @Test public void userLoadsTheListPlaysSkipsPausesAndStops() throws Exception {
        // Port 0 lets the system pick a free port, and the address is read back from the server.
        server = GroupServer.start(0, folder.getRoot().toPath());
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        Path audio = Files.createDirectories(folder.getRoot().toPath().resolve("Gruppe_7/audio"));
        for (String name : new String[]{"Auffahrt.mp3", "Brücke.mp3", "Cruise Night.mp3"}) {
            Files.write(audio.resolve(name), new byte[]{1, 2, 3});
            // The registered URL must match exactly what the player is given, including Uri.encode
            // of the space and umlaut. The 180 000 ms duration lets the shadow player prepare a
            // file whose three bytes are no real audio.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address + "/gruppen-audio.php?file=" + Uri.encode(name)), new ShadowMediaPlayer.MediaInfo(180_000, 0));
        }
        ready(address);
        MusicActivity screen = Robolectric.buildActivity(MusicActivity.class).setup().get();
        // The list arrives asynchronously, so the view check is retried until it passes rather
        // than asserted once.
        await("the list", () -> { try { view(screen, "3 Titel in der Musikliste"); return true; } catch (AssertionError e) { return false; } });
        assertEquals("Gruppe_7", Store.prefs(app()).getString("music_list_group", ""));

        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        click(screen, "Brücke");
        deliver(service);
        assertEquals("Brücke", MusicService.title);
        assertEquals("Wiedergabe läuft", MusicService.status);
        // The names are sorted, so skipping on from Brücke, the second of three, gives Cruise
        // Night, and skipping back returns to Brücke.
        click(screen, "⏭");
        deliver(service);
        assertEquals("Cruise Night", MusicService.title);
        click(screen, "⏮");
        deliver(service);
        assertEquals("Brücke", MusicService.title);
        assertTrue(MusicService.playing);
        click(screen, "⏯");
        deliver(service);
        assertEquals("Musik pausiert", MusicService.status);
        assertFalse(MusicService.playing);
        click(screen, "Stopp");
        deliver(service);
        assertEquals("Musik beendet", MusicService.status);
        seconds(1);
        view(screen, "Brücke\nMusik beendet");
    }
}
