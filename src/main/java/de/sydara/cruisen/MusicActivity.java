/*
 * The group's music: loads the list of tracks from the group server's gruppen-audio.php on a
 * background thread and saves it with its group, shows the valid names as buttons that start
 * MusicService with PLAY, and offers previous, play/pause, next and stop. The now-playing title
 * and status are read from MusicService's public fields once a second while the screen is shown.
 */
package de.sydara.cruisen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

public class MusicActivity extends Activity {
  private LinearLayout tracks;
  private TextView info, playing;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Runnable heartbeat = new Runnable() {
    @Override public void run() { playing.setText(MusicService.title + "\n" + MusicService.status); ui.postDelayed(this, 1000); }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout layout = MainActivity.page(this);
    LinearLayout top = MainActivity.row(layout);
    MainActivity.button(top, "‹ Zurück", view -> finish());
    MainActivity.button(top, "Liste laden", view -> load());
    playing = MainActivity.text(layout, Color.WHITE);
    LinearLayout controls = MainActivity.row(layout);
    MainActivity.button(controls, "⏮", view -> send(new Intent(MusicService.PREVIOUS)));
    MainActivity.button(controls, "⏯", view -> send(new Intent(MusicService.TOGGLE)));
    MainActivity.button(controls, "⏭", view -> send(new Intent(MusicService.NEXT)));
    MainActivity.button(controls, "Stopp", view -> send(new Intent(MusicService.STOP)));
    info = MainActivity.text(layout, 0xFFB9C8D1);
    tracks = new LinearLayout(this);
    tracks.setOrientation(LinearLayout.VERTICAL);
    layout.addView(tracks);
    show();
    load();
  }

  @Override protected void onResume() { super.onResume(); ui.post(heartbeat); }
  @Override protected void onPause() { ui.removeCallbacks(heartbeat); super.onPause(); }

  private void send(Intent intent) { startService(intent.setClass(this, MusicService.class)); }

  /**
   * Fetches the list without a file parameter; on any failure the saved list stays.
   */
  private void load() {
    String group = Store.prefs(this).getString("group", "");
    if (!group.matches("[A-Za-z0-9_-]{6,64}")) { info.setText("Bitte zuerst deinen Gruppen-Code speichern"); return; }
    info.setText("Musikliste wird geladen …");
    new Thread(() -> {
      try {
        HttpURLConnection connection = Sync.open(this, "/gruppen-audio.php", group);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) { input.transferTo(body); } finally { connection.disconnect(); }
        JSONArray list = new JSONArray(body.toString(StandardCharsets.UTF_8.name()));
        Store.prefs(this).edit().putString("music_list", list.toString()).putString("music_list_group", group).apply();
        runOnUiThread(() -> { info.setText(list.length() + " Titel in der Musikliste"); show(); });
      } catch (Exception error) {
        runOnUiThread(() -> info.setText("Musikliste nicht geladen – Internet und Gruppen-Code prüfen"));
      }
    }).start();
  }

  /**
   * Lists the saved tracks only when they belong to the current group, as MusicService demands.
   */
  private void show() {
    tracks.removeAllViews();
    if (!Store.prefs(this).getString("group", "").equals(Store.prefs(this).getString("music_list_group", ""))) return;
    try {
      JSONArray list = new JSONArray(Store.prefs(this).getString("music_list", "[]"));
      for (int i = 0; i < list.length(); i++) {
        String file = list.optString(i, "");
        if (MusicNames.valid(file)) MainActivity.button(MainActivity.row(tracks), file.replaceFirst("(?i)\\.mp3$", ""), view -> send(new Intent(MusicService.PLAY).putExtra("file", file)));
      }
    } catch (Exception error) { info.setText("Gespeicherte Musikliste ist beschädigt"); }
  }
}
