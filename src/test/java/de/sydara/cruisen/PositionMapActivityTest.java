/*
 * Checks that the position map fetches tiles from the address in the "tiles" setting, draws the
 * last finished trip and the current position, and fetches tiles again at each new zoom. Drawing
 * is read from Robolectric's recording canvas, and loaded tiles from the cache folder.
 */
package de.sydara.cruisen;

import static de.sydara.cruisen.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyCanvas;

import stubs.TileServer;

@RunWith(RobolectricTestRunner.class)
public class PositionMapActivityTest {
    private HttpServer server;

    @After public void stop() { server.stop(0); }

    /**
     * Draws the map into a bitmap of its own size, and the shadow lists the text, lines, paths and
     * circles that this draw recorded.
     */
    private static ShadowLegacyCanvas drawn(View map) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    private static List<String> texts(ShadowLegacyCanvas canvas) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    /**
     * Tile files are matched by a level prefix such as "16_" and a .png ending. A missing folder
     * counts as nothing cached.
     */
    private static boolean cached(String prefix) {
        String[] names = new File(app().getCacheDir(), "position-map-tiles").list();
        if (names != null) for (String name : names) if (name.startsWith(prefix) && name.endsWith(".png")) return true;
        return false;
    }

    @Test public void mapLoadsTilesFromTheSettingDrawsLastTripAndPositionAndZooms() throws Exception {
        server = TileServer.start(0);
        ready("http://127.0.0.1:9");
        Store.prefs(app()).edit().putString("tiles", "http://127.0.0.1:" + server.getAddress().getPort())
            .putString("last_trip", "{\"ended\":true,\"track_segments\":[[[52.5200,13.4000],[52.5204,13.4005],[52.5209,13.4010]]]}").commit();
        PositionMapActivity screen = Robolectric.buildActivity(PositionMapActivity.class).setup().get();
        View map = views(screen.getWindow().getDecorView()).stream().filter(v -> v.getClass().getSimpleName().equals("MapCanvas")).findFirst().get();
        view(screen, "Orange: letzte abgeschlossene Fahrt auf diesem Gerät");
        fix(52.5205, 13.4005, 0);
        view(screen, "Mein Standort · ±5 m · folgt dir");

        // Tiles load in the background, so the test waits until a draw records no lines and a
        // level-16 tile file exists.
        await("level 16 tiles", () -> drawn(map).getLinePaintHistoryCount() == 0 && cached("16_"));
        ShadowLegacyCanvas canvas = drawn(map);
        assertFalse(texts(canvas).toString(), texts(canvas).contains("Karte teilweise nicht geladen – Internet prüfen"));
        assertEquals(1, canvas.getPathPaintHistoryCount());
        assertEquals(3, canvas.getCirclePaintHistoryCount());

        click(screen, "+");
        // Just after the click no level-17 tile is cached yet, so the later one must come from a
        // new fetch.
        assertFalse(cached("17_"));
        await("level 17 tiles", () -> drawn(map).getLinePaintHistoryCount() == 0 && cached("17_"));
        click(screen, "−");
        // Two steps down from 17 reach level 15.
        click(screen, "−");
        await("level 15 tiles", () -> drawn(map).getLinePaintHistoryCount() == 0 && cached("15_"));
    }
}
