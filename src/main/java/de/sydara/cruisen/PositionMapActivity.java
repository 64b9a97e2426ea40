/*
 * Shows a live position map: location updates from the GPS and network providers become a fix that
 * the inner MapCanvas view centers on and draws as a blue dot with an accuracy halo over
 * OpenStreetMap tiles. The canvas fetches tiles on a two-thread pool and caches them in memory and
 * on disk, revalidating old disk tiles with ETag and Last-Modified. It overlays either the route
 * CruiseService is recording or the last finished trip read from preferences. onResume starts
 * location watching and a one-second heartbeat that refreshes the ride text and redraws; onPause
 * stops both and marks the canvas inactive so worker results are dropped.
 */
package de.sydara.cruisen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositionMapActivity extends Activity implements LocationListener {
  /**
   * Request code for the location permission prompt, matched again in onRequestPermissionsResult.
   */
  private static final int LOCATION_PERMISSION = 82;
  private LocationManager locations;
  private MapCanvas map;
  /**
   * Newest accepted fix, kept as a Location copy and shared with the canvas as its position.
   */
  private Location fix;
  /**
   * While true, each new fix recenters the map. Dragging sets it false, and the "Mein Standort"
   * button sets it back to true.
   */
  private boolean following = true;
  private boolean resumed;
  /**
   * Stops repeated prompts, because watch runs again from the permission result and from provider
   * callbacks; the button clears it to allow one more prompt.
   */
  private boolean permissionAsked;
  /**
   * Value of CruiseService.running at the previous heartbeat, used to notice the moment recording
   * stops.
   */
  private boolean wasRecording;
  private TextView status, rideInfo;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Reposts itself every 1000 ms until onPause removes it or resumed turns false.
   */
  private final Runnable heartbeat = new Runnable() {
    @Override public void run() {
      if (!resumed) return;
      // 30,000,000,000 ns is 30 s; only the status text changes, and the stale fix stays on the
      // map.
      if (fix != null && SystemClock.elapsedRealtimeNanos()-fix.getElapsedRealtimeNanos() > 30_000_000_000L) status.setText("Letzter Standort \u2013 warte auf neue GPS-Position \u2026");
      paintRide();
      map.invalidate();
      ui.postDelayed(this, 1000);
    }
  };

  /**
   * Scales density-independent pixels by screen density, e.g. at density 2.5, dp(10) = 25 px.
   */
  private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(0xFF12161A);
    layout.setPadding(dp(10), 0, dp(10), 0);
    setContentView(layout);
    // Replaces the zero top and bottom padding with the system bar and cutout heights, keeping 10
    // dp at the sides. API 30 and above use typed Insets, and older releases fall back to the
    // system window insets.
    layout.setOnApplyWindowInsetsListener((v, insets) -> {
      int top, bottom;
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        top = bars.top;
        bottom = bars.bottom;
      } else {
        top = insets.getSystemWindowInsetTop();
        bottom = insets.getSystemWindowInsetBottom();
      }
      layout.setPadding(dp(10), top, dp(10), bottom);
      return insets;
    });
    // Forces the listener to run once the layout is attached.
    layout.requestApplyInsets();
    LinearLayout controls = new LinearLayout(this);
    layout.addView(controls);
    button(controls, "‹ Zurück").setOnClickListener(view -> finish());
    // With a fix this only recenters; without one it clears permissionAsked so watch may prompt
    // again.
    button(controls, "Mein Standort").setOnClickListener(view -> {
      following = true;
      if (fix != null) map.center(fix);
      else {
        permissionAsked = false;
        watch();
      }
    });
    status = new TextView(this);
    status.setTextColor(Color.WHITE);
    status.setPadding(dp(4), dp(8), dp(4), dp(8));
    status.setText("Standort wird gesucht …");
    layout.addView(status);
    rideInfo = new TextView(this);
    rideInfo.setTextColor(0xFFFFAD29);
    rideInfo.setPadding(dp(4), 0, dp(4), dp(6));
    layout.addView(rideInfo);
    map = new MapCanvas(this);
    // Width -1 (MATCH_PARENT), height 0 and weight 1 make the map take all vertical space left
    // after the other rows.
    layout.addView(map, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout zoomControls = new LinearLayout(this);
    layout.addView(zoomControls);
    button(zoomControls, "−").setOnClickListener(view -> map.zoom(-1));
    button(zoomControls, "+").setOnClickListener(view -> map.zoom(1));
    button(zoomControls, "GPS-Einstellungen").setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    TextView copyright = new TextView(this);
    copyright.setText("© OpenStreetMap-Mitwirkende · Karten benötigen Internet");
    copyright.setTextColor(0xFFB9C8D1);
    copyright.setTextSize(12);
    copyright.setPadding(dp(4), dp(8), dp(4), dp(10));
    copyright.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright"))));
    layout.addView(copyright);
    TextView note = new TextView(this);
    note.setText("Blauer Punkt = dein Standort. Die Kartenansicht startet keine Fahrt. Kartenkacheln werden von OpenStreetMap geladen; dabei wird der angezeigte Kartenausschnitt übertragen.");
    note.setTextColor(0xFFB9C8D1);
    note.setTextSize(12);
    layout.addView(note);
    locations = (LocationManager)getSystemService(LOCATION_SERVICE);
  }

  /**
   * Builds the ride text from CruiseService's static shown values; called once per heartbeat.
   */
  private void paintRide() {
    boolean recording = CruiseService.running;
    // Reload the finished trip once recording has stopped
    if (wasRecording && !recording) map.loadLastTrack();
    wasRecording = recording;
    // Speed becomes NaN, shown as a dash, when not recording or when RideDisplay.fresh rejects the
    // last fix time.
    double speed = recording && RideDisplay.fresh(CruiseService.shownFixElapsed, SystemClock.elapsedRealtime())
        ? CruiseService.shownSpeed : Double.NaN;
    if (recording) rideInfo.setText(String.format(Locale.GERMANY,
        "Fahrweg orange · %.2f km · %s\nTempo: %s · Ø %.1f km/h inkl. Standzeit",
        CruiseService.shownMeters / 1000.0, MainActivity.time(CruiseService.shownSeconds),
        Double.isFinite(speed) ? String.format(Locale.GERMANY, "%.1f km/h", speed) : "—",
        RideDisplay.averageKmh(CruiseService.shownMeters, CruiseService.shownSeconds)));
    // Step estimate is appended only in "foot" mode.
    if (recording && "foot".equals(CruiseService.shownMode)) rideInfo.append(String.format(Locale.GERMANY,
        "\nGeschätzte Schritte: %,d · 80 cm", StepEstimate.fromMeters(CruiseService.shownMeters)));
    // A negative countdown means no idle stop is pending. When not recording, the else branch
    // replaces all the text with the last-trip message.
    if (recording && CruiseService.shownIdleCountdown>=0)
      rideInfo.append("\nStillstand · Ende in " + CruiseService.countdown(CruiseService.shownIdleCountdown));
    else if (!recording) rideInfo.setText(map.lastTrack.isEmpty() ? "Noch kein Fahrweg · Karte startet keine Aufzeichnung" : "Orange: letzte abgeschlossene Fahrt auf diesem Gerät");
  }

  private Button button(LinearLayout row, String label) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    // Width 0 with weight 1 shares the row equally among the buttons; each is 52 dp high.
    row.addView(b, new LinearLayout.LayoutParams(0, dp(52), 1));
    return b;
  }

  @Override protected void onResume() {
    super.onResume();
    resumed=true;
    map.active=true;
    // Reloaded on each resume because a recording may have finished while the activity was paused.
    map.loadLastTrack();
    map.invalidate();
    watch();
    ui.post(heartbeat);
  }

  @Override protected void onPause() {
    resumed=false;
    ui.removeCallbacks(heartbeat);
    // Provider callbacks stop while paused; watch registers them again on resume.
    locations.removeUpdates(this);
    map.active=false;
    super.onPause();
  }

  /**
   * Stops the tile workers and drops cached bitmaps.
   */
  @Override protected void onDestroy() { map.close(); super.onDestroy(); }

  /**
   * Needs either fine or coarse permission; the prompt is shown only when both are missing and it
   * was not asked before.
   */
  private void watch() {
    if (!resumed) return;
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      status.setText("Bitte Standortzugriff für die Karte erlauben.");
      if (!permissionAsked) {
        permissionAsked = true;
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
      }
      return;
    }
    // Clears earlier registrations first, so repeated calls from provider or permission callbacks
    // do not register twice.
    locations.removeUpdates(this);
    boolean hasProvider = false;
    try {
      // Registers each enabled provider with a 2000 ms minimum interval and 0 m minimum distance,
      // delivering on the main looper; hasProvider stays false if neither provider is enabled.
      for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) if (locations.isProviderEnabled(provider)) {
        hasProvider = true;
        locations.requestLocationUpdates(provider, 2000, 0, this, Looper.getMainLooper());
      }
      status.setText(hasProvider ? "Warte auf aktuellen Standort …" : "Standort ausgeschaltet – bitte GPS aktivieren.");
    } catch(SecurityException ignored) { status.setText("Standortberechtigung fehlt. Bitte in den Einstellungen erlauben."); }
    catch(IllegalArgumentException ignored) { status.setText("Standortdienst nicht verfügbar."); }
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Re-checks after the user answers. If access was denied, the status shows the request text,
    // and permissionAsked stays true so no new prompt follows.
    if (code == LOCATION_PERMISSION) watch();
  }

  @Override public void onLocationChanged(Location location) {
    // Updates after onPause and fixes with non-finite coordinates are dropped.
    if (!resumed || !Double.isFinite(location.getLatitude()) || !Double.isFinite(location.getLongitude())) return;
    // Ignore fixes older than 30 s or from the future
    long age = (SystemClock.elapsedRealtimeNanos()-location.getElapsedRealtimeNanos())/1_000_000;
    // Age is in ms, e.g. a 45 s old fix gives 45000 > 30000 and is dropped; a negative age means
    // the timestamp is ahead of the clock.
    if (age > 30_000 || age < 0) return;
    // Drops out-of-order fixes, e.g. a network fix that arrives after a newer GPS fix.
    if (fix != null && location.getElapsedRealtimeNanos() < fix.getElapsedRealtimeNanos()) return;
    fix = new Location(location);
    map.position = fix;
    if (following) map.center(fix);
    else map.invalidate();
    // Accuracy is shown in whole metres; the suffix tells whether the map still follows the fix.
    status.setText(String.format(Locale.GERMANY, "Mein Standort · ±%.0f m%s", location.getAccuracy(), following ? " · folgt dir" : " · Karte verschoben"));
  }
  @Override public void onProviderEnabled(String provider) { watch(); }
  @Override public void onProviderDisabled(String provider) { watch(); }
  @Override @Deprecated public void onStatusChanged(String provider, int state, Bundle extras) {}

  /**
   * Returns world pixel coordinates at the given zoom, which onDraw splits into 256-pixel tiles.
   */
  static double projectX(double longitude, int zoom) { return MapProjection.x(longitude, zoom); }

  static double projectY(double latitude, int zoom) { return MapProjection.y(latitude, zoom); }

  /**
   * Draws tiles, route and position around the world pixel center (cx, cy). Handles panning and
   * pinch zoom, and loads missing tiles in the background.
   */
  private class MapCanvas extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final File cache;
    /**
     * Sized in bytes through sizeOf: 12 MiB holds about 48 tiles of 256×256 at 4 bytes per pixel.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
      @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    /**
     * Keys queued or loading. It is synchronized because the UI thread adds keys and workers
     * remove them; a failed add skips a duplicate request.
     */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Maps a tile key to the time before which it is not retried; set 30 s after a failure.
     */
    private final Map<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * Exactly two threads with a 60-slot queue; a submission beyond that throws
     * RejectedExecutionException, which load handles.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(60));
    private final ScaleGestureDetector scale;
    private Location position;
    private List<List<double[]>> lastTrack = Collections.emptyList();
    private double cx, cy;
    private int level = 16;
    /**
     * The first centering jumps from the level-3 world view to level 16 once; later centering
     * keeps the user's zoom.
     */
    private boolean centered;
    /**
     * Blocks one-finger panning from the start of a pinch until the next ACTION_DOWN.
     */
    private boolean pinching;
    /**
     * Volatile because worker threads read it.
     */
    volatile boolean active;
    private float lastX, lastY;

    MapCanvas(Context context) {
      super(context);
      setContentDescription("Karte mit deinem aktuellen Standort. Verschieben mit einem Finger, vergrößern mit zwei Fingern oder Plus und Minus.");
      cache = new File(getCacheDir(), "position-map-tiles");
      cache.mkdirs();
      // Drop cached tiles older than 30 days
      workers.execute(() -> { File[] old = cache.listFiles(); if (old != null) for (File f : old) if (System.currentTimeMillis() - f.lastModified() > 30L * 86_400_000L) f.delete(); });
      // Starts with a world view at level 3 centered on 0° longitude, 25° latitude.
      level = 3;
      cx = projectX(0, level);
      cy = projectY(25, level);
      scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Collects the pinch scale; each crossing of 1.5 or 0.67 zooms one level and resets, so a
        // pinch that spreads to 3× zooms in stepwise rather than jumping.
        float factor = 1;
        @Override public boolean onScaleBegin(ScaleGestureDetector detector) { factor = 1; pinching = true; return true; }
        @Override public boolean onScale(ScaleGestureDetector detector) {
          factor *= detector.getScaleFactor();
          if (factor > 1.5) { zoom(1); factor = 1; }
          else if (factor < 0.67) { zoom(-1); factor = 1; }
          return true;
        }
      });
    }

    /**
     * Reads last_trip.track_segments as lists of [latitude, longitude] pairs. A parse error keeps
     * the segments finished before it and drops the rest; missing or empty data gives an empty
     * list.
     */
    void loadLastTrack() {
      List<List<double[]>> track = new ArrayList<>();
      try {
        JSONArray array = new JSONObject(Store.prefs(PositionMapActivity.this).getString("last_trip", "{}")).optJSONArray("track_segments");
        if (array != null) for (int i=0; i<array.length(); i++) {
          List<double[]> segment = new ArrayList<>();
          JSONArray points = array.getJSONArray(i);
          for (int j=0; j<points.length(); j++) {
            JSONArray p = points.getJSONArray(j);
            segment.add(new double[]{p.getDouble(0), p.getDouble(1)});
          }
          track.add(segment);
        }
      } catch(Exception ignored) {}
      lastTrack = track;
    }

    void center(Location location) {
      // Gives the dot a position if no fix was set yet.
      if (position == null) position = location;
      if (!centered) { level = 16; centered = true; }
      cx = projectX(location.getLongitude(), level);
      cy = projectY(location.getLatitude(), level);
      invalidate();
    }

    void zoom(int delta) {
      // Clamps to levels 2..19 and scales the center by 2^(change) so the same spot stays
      // centered, e.g. 16→17 doubles cx and cy; zooming in at 19 leaves everything unchanged.
      int next = Math.max(2, Math.min(19, level+delta));
      double factor = Math.pow(2, next-level);
      cx *= factor; cy *= factor; level = next;
      invalidate();
    }

    void close() { active=false; workers.shutdownNow(); images.evictAll(); }

    @Override public boolean onTouchEvent(MotionEvent event) {
      // The scale detector sees every event before panning is handled.
      scale.onTouchEvent(event);
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { lastX=event.getX(); lastY=event.getY(); pinching=false; return true; }
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !pinching && event.getPointerCount() == 1) {
        cx -= event.getX()-lastX; cy -= event.getY()-lastY;
        // World width in pixels, e.g. level 16 gives 65536 × 256 = 16,777,216.
        double mapSize = (1 << level) * 256.0;
        // Wrap horizontally around the globe, clamp vertically
        cx = ((cx % mapSize) + mapSize) % mapSize;
        cy = Math.max(0, Math.min(mapSize, cy));
        lastX=event.getX(); lastY=event.getY(); following=false; invalidate(); return true;
      }
      // Lifting the finger counts as a click so accessibility services see it.
      if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
      return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    @Override protected void onDraw(Canvas canvas) {
      canvas.drawColor(0xFFDAE1DF);
      int size = 1 << level;
      // World pixel of the view's top-left corner.
      double left = cx - getWidth()/2.0, top = cy - getHeight()/2.0;
      // floor keeps negative coordinates in the right tile, e.g. left = -300 gives firstX = -2.
      int firstX = (int)Math.floor(left/256), lastXTile = (int)Math.floor((left+getWidth())/256);
      int firstY = (int)Math.floor(top/256), lastYTile = (int)Math.floor((top+getHeight())/256);
      for (int x=firstX; x<=lastXTile; x++) for (int y=firstY; y<=lastYTile; y++) {
        // Rows beyond the poles are skipped and keep the background color.
        if (y<0 || y>=size) continue;
        // Wraps column indices so the world repeats sideways, e.g. size 8 and x = -1 give 7.
        int wrappedX = ((x % size) + size) % size;
        String key = level + "_" + wrappedX + "_" + y;
        Bitmap tile = images.get(key);
        float dx = (float)(x*256 - left), dy = (float)(y*256 - top);
        // A missing tile draws a thin line along its top edge and requests the tile; the next draw
        // after loading shows it.
        if (tile != null) canvas.drawBitmap(tile, null, new RectF(dx, dy, dx+256, dy+256), paint);
        else { paint.setColor(0xFFBDC9C5); canvas.drawLine(dx, dy, dx+256, dy, paint); load(key, level, wrappedX, y); }
      }
      // Live track while recording, otherwise the last finished trip.
      List<List<double[]>> route = CruiseService.running ? CruiseService.shownTrack : lastTrack;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(4));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setColor(0xFFED7B17);
      double mapPixels = size * 256.0;
      for (List<double[]> segment : route) {
        Path path = new Path();
        boolean first = true;
        double previousX = 0;
        for (double[] point : segment) {
          // Pick the world copy nearest to the view, then keep the line continuous across the date line
          double rawX = projectX(point[1], level) - cx;
          // Moves the point to the world copy within half a world of the center, e.g. mapPixels
          // 2048 and rawX 1900: rint(0.93) = 1, giving -148.
          rawX -= Math.rint(rawX / mapPixels) * mapPixels;
          double screenX = getWidth()/2.0 + rawX;
          // Each later point is shifted by whole world widths toward the previous one, so a
          // segment crossing ±180° runs on past the edge instead of jumping across the screen.
          if (!first) screenX += Math.rint((previousX - screenX) / mapPixels) * mapPixels;
          previousX = screenX;
          float screenY = (float)(projectY(point[0], level) - cy + getHeight()/2.0);
          if (first) { path.moveTo((float)previousX, screenY); first = false; }
          else path.lineTo((float)previousX, screenY);
        }
        canvas.drawPath(path, paint);
      }
      paint.setStyle(Paint.Style.FILL);
      if (position != null) {
        double worldX = projectX(position.getLongitude(), level) - cx;
        worldX -= Math.rint(worldX / mapPixels) * mapPixels;
        float x = (float)(getWidth()/2.0 + worldX);
        float y = (float)(projectY(position.getLatitude(), level) - cy + getHeight()/2.0);
        // 156543.03392 m per pixel at zoom 0 on the equator, scaled by cos(latitude) and halved
        // per level. At 60° and level 16 that is about 1.19 m/px, so 20 m accuracy gives a radius
        // of about 16.8 px.
        double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(position.getLatitude())) / (1 << level);
        // The 0.01 floor avoids dividing by nearly zero near the poles; the halo is capped at 1000
        // px and drawn at least 12 dp.
        float radius = (float)Math.min(1000, position.getAccuracy()/Math.max(0.01, metresPerPixel));
        paint.setColor(0x332176FF);
        canvas.drawCircle(x, y, Math.max(dp(12), radius), paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, dp(10), paint);
        paint.setColor(0xFF1769ED);
        canvas.drawCircle(x, y, dp(7), paint);
        // Stale-fix hint when the shown position is more than 30 s old.
        if ((SystemClock.elapsedRealtimeNanos()-position.getElapsedRealtimeNanos())/1_000_000 > 30_000) {
          paint.setColor(0xFF333333);
          paint.setTextSize(dp(14));
          canvas.drawText("Letzter Standort – GPS wird gesucht", dp(10), dp(24), paint);
        }
      } else {
        paint.setColor(0xFF333333);
        paint.setTextSize(dp(15));
        canvas.drawText("Warte auf GPS …", dp(10), dp(24), paint);
      }
      // Entries leave failed only after a successful load, so the banner stays after the retry
      // time until the tile loads.
      if (!failed.isEmpty()) {
        paint.setColor(0xDDFFFFFF);
        canvas.drawRect(0, getHeight()-dp(32), getWidth(), getHeight(), paint);
        paint.setColor(0xFF333333);
        paint.setTextSize(dp(12));
        canvas.drawText("Karte teilweise nicht geladen – Internet prüfen", dp(8), getHeight()-dp(10), paint);
      }
    }

    private void load(String key, int z, int x, int y) {
      // Skips the request while the view is inactive, within a tile's retry window, or while the
      // key is already pending.
      if (!active || failed.getOrDefault(key, 0L) > System.currentTimeMillis() || !pending.add(key)) return;
      // If the pool rejects the task because its queue is full or it is shut down, the key leaves
      // pending so a later draw can retry.
      try { workers.execute(() -> {
      try {
        if (!active) return;
        File file = new File(cache, key + ".png");
        long now = System.currentTimeMillis();
        // A disk tile younger than 7 days is decoded without network; an older one triggers a
        // conditional request.
        Bitmap bitmap = file.isFile() && now-file.lastModified()<7L*86_400_000L ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
          HttpURLConnection connection = (HttpURLConnection)new URL(Store.prefs(getContext()).getString("tiles", "https://tile.openstreetmap.org") + "/" + z + "/" + x + "/" + y + ".png").openConnection();
          try {
            connection.setRequestProperty("User-Agent", "Cruisen/1.2 (+https://cruisen.example)");
            connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000);
            File validatorFile = new File(cache, key + ".properties");
            Properties validators = new Properties();
            if (validatorFile.isFile()) try (InputStream input = new FileInputStream(validatorFile)) { validators.load(input); }
            // Revalidate a stale cached tile with the stored ETag / Last-Modified
            if (file.isFile()) {
              String etag = validators.getProperty("etag");
              String modified = validators.getProperty("modified");
              if (etag != null) connection.setRequestProperty("If-None-Match", etag);
              if (modified != null) connection.setRequestProperty("If-Modified-Since", modified);
            }
            int status = connection.getResponseCode();
            // On 304 the file's timestamp is renewed, so the tile counts as fresh for another 7
            // days.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && file.isFile()) { file.setLastModified(now); bitmap = BitmapFactory.decodeFile(file.getPath()); }
            else {
              if (status != HttpURLConnection.HTTP_OK) throw new IOException("tile HTTP " + status);
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              byte[] chunk = new byte[8192]; int count;
              try (InputStream input = connection.getInputStream()) {
                while ((count = input.read(chunk)) != -1) {
                  // Stops reading after 1 MiB.
                  if (buffer.size()+count > 1024*1024) throw new IOException("tile too large");
                  buffer.write(chunk, 0, count);
                }
              }
              byte[] data = buffer.toByteArray();
              bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
              if (bitmap == null) throw new IOException("invalid tile");
              // The file is written only after decoding succeeded, so undecodable data is never
              // cached on disk.
              try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
              // Clears old validators so a header absent from this response does not survive from
              // an earlier one.
              validators.clear();
              if (connection.getHeaderField("ETag") != null) validators.setProperty("etag", connection.getHeaderField("ETag"));
              if (connection.getHeaderField("Last-Modified") != null) validators.setProperty("modified", connection.getHeaderField("Last-Modified"));
              try (OutputStream output = new FileOutputStream(validatorFile)) { validators.store(output, "OSM cache validators"); }
            }
          } finally { connection.disconnect(); }
        }
        // Covers a 304 whose cached file no longer decodes.
        if (bitmap == null) throw new IOException("missing tile");
        Bitmap loaded = bitmap;
        // The cache insert runs on the UI thread; active is checked again because close may run
        // before the posted task.
        if (active) post(() -> { if (active) { images.put(key, loaded); failed.remove(key); invalidate(); } });
      } catch(Exception ignored) { failed.put(key, System.currentTimeMillis()+30_000L); if (active) postInvalidate(); }
      finally { pending.remove(key); }
      }); } catch(RejectedExecutionException ignored) { pending.remove(key); }
    }
  }
}
