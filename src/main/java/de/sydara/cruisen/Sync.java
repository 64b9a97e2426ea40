/*
 * Sends the rides that Store keeps to the group's server, one POST of JSON per ride, on a single
 * background thread so that flushes never overlap. A snapshot the server accepted is dropped
 * unless a newer one of the same ride was saved meanwhile; the rest stay for the next flush.
 */
package de.sydara.cruisen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class Sync {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Opens a request to the group's server with the group code in the header that MusicService
     * sends too.
     */
    static HttpURLConnection open(Context context, String path, String group) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Store.server(context) + path).openConnection();
        connection.setRequestProperty("X-Nordweg-Group", group);
        connection.setRequestProperty("User-Agent", "NordwegCruisen/1.6 Android");
        connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        return connection;
    }

    /**
     * done, which may be null, gets a German outcome line on the main thread.
     */
    public static void flush(Context context, Consumer<String> done) {
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            int sent = 0, left = 0;
            try {
                JSONObject outbox = new JSONObject(Store.prefs(app).getString("outbox", "{}"));
                for (Iterator<String> ids = outbox.keys(); ids.hasNext();) {
                    JSONObject snapshot = outbox.getJSONObject(ids.next());
                    if (send(app, snapshot)) { drop(app, snapshot); sent++; } else left++;
                }
            } catch (Exception ignored) { left++; }
            String message = left > 0 ? sent + " gesendet · " + left + " warten – Internet und Gruppen-Code prüfen"
                : sent > 0 ? sent + " Fahrt(en) an die Gruppe gesendet" : "Keine Fahrten zu senden";
            if (done != null) new Handler(Looper.getMainLooper()).post(() -> done.accept(message));
        });
    }

    private static boolean send(Context context, JSONObject snapshot) {
        try {
            HttpURLConnection connection = open(context, "/gruppen-fahrten.php", snapshot.optString("_group"));
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(snapshot.toString().getBytes(StandardCharsets.UTF_8)); }
                return connection.getResponseCode() / 100 == 2;
            } finally { connection.disconnect(); }
        } catch (Exception error) { return false; }
    }

    private static void drop(Context context, JSONObject sent) throws Exception {
        synchronized (Store.class) {
            SharedPreferences prefs = Store.prefs(context);
            JSONObject outbox = new JSONObject(prefs.getString("outbox", "{}"));
            JSONObject kept = outbox.optJSONObject(sent.getString("id"));
            if (kept != null && kept.optInt("seq") == sent.optInt("seq")) { outbox.remove(sent.getString("id")); prefs.edit().putString("outbox", outbox.toString()).commit(); }
        }
    }
}
