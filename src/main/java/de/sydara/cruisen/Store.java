/*
 * The app's one SharedPreferences and the rides kept on the device. save keeps the newest snapshot
 * of each ride in "outbox" until Sync has sent it; the snapshot of a running ride is also kept in
 * "open_trip", so that recover can end it after the app was killed. An ended snapshot becomes
 * "last_trip", which the map draws.
 */
package de.sydara.cruisen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;

public final class Store {
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cruisen", Context.MODE_PRIVATE);
    }

    /**
     * Base address of the group's server, without a trailing slash.
     */
    public static String server(Context context) {
        return prefs(context).getString("server", "https://navi.example");
    }

    public static synchronized String device(Context context) {
        String device = prefs(context).getString("device", "");
        if (device.isEmpty()) { device = UUID.randomUUID().toString(); prefs(context).edit().putString("device", device).apply(); }
        return device;
    }

    /**
     * For example 0 gives "1970-01-01T00:00:00Z".
     */
    public static String iso(long wallMs) { return Instant.ofEpochMilli(wallMs).toString(); }

    /**
     * A later snapshot of the same ride id replaces the older one; commit is synchronous, so a
     * storage failure throws here.
     */
    public static synchronized void save(Context context, JSONObject snapshot, boolean ended) throws Exception {
        JSONObject outbox = new JSONObject(prefs(context).getString("outbox", "{}"));
        outbox.put(snapshot.getString("id"), snapshot);
        SharedPreferences.Editor edit = prefs(context).edit().putString("outbox", outbox.toString());
        if (ended) edit.remove("open_trip").putString("last_trip", snapshot.toString());
        else edit.putString("open_trip", snapshot.toString());
        if (!edit.commit()) throw new IOException("Fahrt nicht gespeichert");
    }

    /**
     * Ends the ride that was still open when the app was killed: its last snapshot is saved again
     * as ended, with the next seq so that it replaces the open one on the server too.
     */
    public static synchronized void recover(Context context) throws Exception {
        String open = prefs(context).getString("open_trip", "");
        if (open.isEmpty()) return;
        JSONObject snapshot = new JSONObject(open);
        snapshot.put("seq", snapshot.getInt("seq") + 1).put("ended", true);
        save(context, snapshot, true);
    }
}
