/*
 * Records one ride as an Android foreground service. START checks the group code and travel mode,
 * resets all per-ride state, writes a first snapshot and asks for GPS updates every second. Each
 * fix that passes FixDelivery goes through TripMath and IdleStopGuard and into the public volatile
 * shown* fields the UI reads. A one-second ticker refreshes those fields and saves a JSON snapshot
 * through Store every five seconds. It also calls Sync.flush every fifteen seconds, renews the
 * wake lock and ends the ride once the idle guard says so. STOP, the idle guard and onDestroy each
 * save a final snapshot marked ended before tracking stops.
 */
package de.sydara.cruisen;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CruiseService extends Service implements LocationListener {
public static final String START = "de.sydara.cruisen.START";
public static final String STOP = "de.sydara.cruisen.STOP";
public static final String KEEP = "de.sydara.cruisen.KEEP";
private static final String CHANNEL = "cruisen_gps";
private static final int NOTIFICATION = 4101;
/**
 * Static volatile state lets other components read ride progress without binding, since onBind
 * returns null; running is set only after the START checks pass and cleared by finishRide,
 * abortStorage or onDestroy.
 */
public static volatile boolean running = false;
public static volatile String shownMode = "", shownStatus = "Bereit";
/**
 * NaN speed means no current speed to show; an idle countdown of -1 means no standstill countdown
 * is active.
 */
public static volatile double shownMeters = 0, shownSeconds = 0, shownSpeed = Double.NaN;
public static volatile long shownFixElapsed = 0;
public static volatile List<List<double[]>> shownTrack = Collections.emptyList();
public static volatile int shownAccepted = 0, shownIdleCountdown = -1;

/**
 * Negative input is clamped to zero, so 125 gives "2:05" and -3 gives "0:00".
 */
public static String countdown(int s) { return String.format(Locale.ROOT, "%d:%02d", Math.max(0,s)/60,Math.max(0,s)%60); }
/**
 * The ToneGenerator is created on first use and kept for release in onDestroy; any exception is
 * swallowed so a failing tone cannot break the ticker.
 */
private void beep(){ try{ if(tone==null)tone=new ToneGenerator(AudioManager.STREAM_NOTIFICATION,85); tone.startTone(ToneGenerator.TONE_PROP_BEEP,700);}catch(Exception ignored){} }
/**
 * deliveredStamp starts at -1 so the first fix passes FixDelivery's strictly-newer check;
 * lastSave, lastSend and lastRenew use the elapsedRealtime clock, while lastFixWall is wall-clock
 * milliseconds.
 */
private LocationManager location; private TripMath math; private String id, device, group, name, started; private long began,lastSave,lastSend,lastRenew; private long deliveredStamp=-1; private long maxDeliveryDelay=0; private int delayedFixes=0; private final IdleStopGuard idle=new IdleStopGuard(); private boolean automaticallyEnded=false; private ToneGenerator tone; private long lastFixWall=0; private int seq=0; private Location previousSpeedFix; private PowerManager.WakeLock wake;
private final Handler handler = new Handler(Looper.getMainLooper());
/**
 * Reposts itself every second while running; returning early without reposting is what stops the
 * loop.
 */
private final Runnable ticker = new Runnable(){ public void run(){
  if(!running)return; shownSeconds=seconds(); shownMeters=math.meters; shownAccepted=math.accepted; shownStatus=math.issue;
  // A fix older than 20 s replaces the TripMath issue text, for example 47 s gives "Seit 47 Sek.
  // kein aktuelles GPS".
  if(lastFixWall>0 && System.currentTimeMillis()-lastFixWall>20000) shownStatus="Seit "+((System.currentTimeMillis()-lastFixWall)/1000)+" Sek. kein aktuelles GPS";
  // previousCountdown is kept so the notification is redrawn once more on the tick where a
  // countdown clears, removing its title and extra action.
  IdleStopGuard.State state=idle.tick(SystemClock.elapsedRealtime()); int previousCountdown=shownIdleCountdown; shownIdleCountdown=state.remainingSeconds; if(state.justWarned)beep();
  // The flag is set before finishRide so the final status and the stored service_problem say the
  // ride ended after standstill; the return skips the repost.
  if(state.shouldStop){ automaticallyEnded=true; finishRide(); return; }
  if(shownIdleCountdown>=0) shownStatus="Stillstand · Automatisches Ende in "+countdown(shownIdleCountdown)+" · Weiterfahren bricht ab";
  // A snapshot is saved every 5 s; if saving fails, recording stops instead of going on without
  // storage.
  if(SystemClock.elapsedRealtime()-lastSave>=5000){
    if(!persist(false)){abortStorage();return;}
    updateNotification();
  } else if(shownIdleCountdown>=0||previousCountdown>=0){
    updateNotification();
  }
  // lastSend is 0 at start, so the first tick syncs at once; the wake lock is renewed after 4 h,
  // well before the 6 h timeout set in renewWake.
  if(SystemClock.elapsedRealtime()-lastSend>=15000){lastSend=SystemClock.elapsedRealtime();Sync.flush(CruiseService.this,null);} if(SystemClock.elapsedRealtime()-lastRenew>4*60*60*1000)renewWake(); handler.postDelayed(this,1000);}};

@Override public void onCreate(){super.onCreate(); NotificationManager n=getSystemService(NotificationManager.class); n.createNotificationChannel(new NotificationChannel(CHANNEL,"Cruisen – GPS-Aufzeichnung",NotificationManager.IMPORTANCE_LOW));}
/**
 * Every path returns START_NOT_STICKY, and a null intent just stops the service.
 */
@Override public int onStartCommand(Intent intent,int flags,int start){
  if(intent==null){stopSelf();return START_NOT_STICKY;}
  // KEEP during a ride resets the idle guard and hides the countdown; KEEP with no ride running
  // only stops the service.
  if(KEEP.equals(intent.getAction())){if(running){idle.keepGoing(SystemClock.elapsedRealtime());shownIdleCountdown=-1;shownStatus="Cruisen läuft weiter";updateNotification();}else stopSelf();return START_NOT_STICKY;}
  if(STOP.equals(intent.getAction())){finishRide();return START_NOT_STICKY;}
  // A second START during a ride is ignored, so the running ride is not reset.
  if(!START.equals(intent.getAction())||running)return START_NOT_STICKY;
  if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
    problem("Genauen Standort für die App erlauben.");stopSelf();return START_NOT_STICKY;
  }
  // The group must be 6 to 64 letters, digits, underscores or hyphens, and the mode one of four
  // values; a missing mode fails the contains check.
  group=Store.prefs(this).getString("group",""); name=Store.prefs(this).getString("name",""); String mode=intent.getStringExtra("mode"); if(!group.matches("[A-Za-z0-9_-]{6,64}")||!Arrays.asList("car","scooter","bike","foot").contains(mode)){problem("Gruppen-Code oder Verkehrsmittel ungültig.");stopSelf();return START_NOT_STICKY;}
  try{
    if(Build.VERSION.SDK_INT>=29) startForeground(NOTIFICATION,notification("GPS wird gestartet …"),ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION); else startForeground(NOTIFICATION,notification("GPS wird gestartet …"));
    // The same service instance can run several rides, so every per-ride field is reset here
    // before running is set.
    Store.recover(this); math=new TripMath(mode); id=UUID.randomUUID().toString(); device=Store.device(this); began=SystemClock.elapsedRealtime(); started=Store.iso(System.currentTimeMillis()); lastSave=began; lastSend=0; seq=0; lastFixWall=0; deliveredStamp=-1; maxDeliveryDelay=0; delayedFixes=0; shownMode=mode; idle.reset(); automaticallyEnded=false; shownIdleCountdown=-1;
    running=true; shownTrack=Collections.emptyList(); shownSpeed=Double.NaN;shownFixElapsed=0;previousSpeedFix=null; shownMeters=0; shownSeconds=0; shownAccepted=0; shownStatus="Warte auf GPS";
    renewWake();
    // This first save gives the ride a stored snapshot with seq 1 even before any fix arrives.
    if(!persist(false)){abortStorage();return START_NOT_STICKY;}
    location=(LocationManager)getSystemService(LOCATION_SERVICE); if(!location.isProviderEnabled(LocationManager.GPS_PROVIDER))math.issue="GPS ausgeschaltet – Standortdienste aktivieren";
    // Both branches ask for 1 s GPS updates; the API 31 request also sets a zero max update delay,
    // and the older call uses a minimum distance of 0.
    if(Build.VERSION.SDK_INT>=31){LocationRequest request=new LocationRequest.Builder(1000).setMinUpdateIntervalMillis(1000).setQuality(LocationRequest.QUALITY_HIGH_ACCURACY).setMaxUpdateDelayMillis(0).build(); location.requestLocationUpdates(LocationManager.GPS_PROVIDER,request,getMainExecutor(),this);} else location.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,this,Looper.getMainLooper());
    handler.post(ticker);
  }catch(Exception error){problem("GPS-Start fehlgeschlagen. Standortdienste und Berechtigungen prüfen.");if(running)finishRide();else{stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}}
  return START_NOT_STICKY;
}
/**
 * Based on elapsedRealtime, so changes to the wall clock do not affect the ride duration.
 */
private double seconds(){return Math.max(0,(SystemClock.elapsedRealtime()-began)/1000.0);} 
/**
 * seq is increased before it is written, so each snapshot built gets the next number.
 */
private JSONObject snapshot(boolean ended)throws Exception{JSONObject o=new JSONObject();o.put("id",id);o.put("device",device);o.put("mode",math.mode);o.put("seq",++seq);o.put("kind","cruise");
o.put("origin","android");
// Values are rounded to two decimals, for example 1234.5678 becomes 1234.57; seconds is the larger
// of elapsed time and TripMath's moving time.
o.put("meters",Math.round(math.meters*100)/100.0);o.put("seconds",Math.round(Math.max(seconds(),math.movingSeconds)*100)/100.0);o.put("moving_seconds",Math.round(math.movingSeconds*100)/100.0);o.put("started",started);o.put("start_name","Cruisen – Android Start");o.put("end_name","Cruisen – Android Ende");o.put("ended",ended);o.put("_group",group);o.put("_name",name);
// Each segment becomes an array of pairs made from the first two values of each point.
JSONArray segments=new JSONArray();for(List<double[]>segment:math.snapshot()){JSONArray track=new JSONArray();for(double[]point:segment)track.put(new JSONArray().put(point[0]).put(point[1]));segments.put(track);}o.put("track_segments",segments);o.put("track_simplified",math.simplified);
o.put("track_incomplete",math.incomplete);
// org.json rejects NaN and infinite numbers, so a non-finite accuracy is written as 0.0;
// last_fix_at stays empty until a fix is accepted.
JSONObject diagnostics=new JSONObject();diagnostics.put("delayed_fixes",delayedFixes);diagnostics.put("max_delivery_delay_ms",maxDeliveryDelay);diagnostics.put("battery_exempt",((PowerManager)getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()));diagnostics.put("received",math.received);diagnostics.put("accepted",math.accepted);diagnostics.put("rejected",math.rejected);diagnostics.put("gaps",math.gaps);diagnostics.put("bridged_fixes",math.bridgedFixes);diagnostics.put("bridged_meters",Math.round(math.bridgedMeters*100)/100.0);diagnostics.put("last_accuracy_m",Double.isFinite(math.lastAccuracy)?math.lastAccuracy:0.0);diagnostics.put("last_fix_at",lastFixWall>0?Store.iso(lastFixWall):"");diagnostics.put("last_issue",math.issue);o.put("gps_diagnostics",diagnostics);return o;}
/**
 * Any exception in building or saving becomes false so callers can abort; lastSave moves forward
 * only on success.
 */
private boolean persist(boolean ended){
  try{
    Store.save(this,snapshot(ended),ended);
    lastSave=SystemClock.elapsedRealtime();
    return true;
  }catch(Exception error){
    problem("Lokaler Speicherfehler. Aufzeichnung wurde angehalten.");
    return false;
  }
}
/**
 * The final snapshot is saved while running is still true, and only then is running cleared and
 * the listener, ticker and wake lock released.
 */
private void finishRide(){
  if(!running){stopSelf();return;}
  shownMeters=math.meters;shownSeconds=seconds();
  boolean saved=persist(true);
  running=false;shownIdleCountdown=-1;release();
  if(saved){
    shownStatus=automaticallyEnded?"Nach Stillstand automatisch beendet – lokal gespeichert":"Cruisen beendet – lokal gespeichert";
    // An automatic end is also stored under service_problem so the message can be shown after the
    // service has stopped.
    if(automaticallyEnded)Store.prefs(this).edit().putString("service_problem",shownStatus).apply();
    // Sync runs only if the final snapshot was saved.
    Sync.flush(this,null);
  }
  stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();
}
/**
 * Stops without a final save, because saving has just failed.
 */
private void abortStorage(){running=false;shownIdleCountdown=-1;release();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}
private void problem(String message){shownStatus=message;Store.prefs(this).edit().putString("service_problem",message).apply();}
private void release(){handler.removeCallbacks(ticker);if(location!=null){try{location.removeUpdates(this);}catch(Exception ignored){}}if(wake!=null&&wake.isHeld())wake.release();}
/**
 * The old lock is released first, and the new one is not reference-counted and has a 6 h timeout;
 * on failure the ride goes on and only the issue text changes.
 */
private void renewWake(){try{if(wake!=null&&wake.isHeld())wake.release();wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"SydaraCruisen:GPS");wake.setReferenceCounted(false);wake.acquire(6*60*60*1000L);lastRenew=SystemClock.elapsedRealtime();}catch(Exception ignored){math.issue="GPS aktiv; Energiesparmodus prüfen";}}
@Override public void onLocationChanged(Location fix){
  // fixElapsed is the fix's elapsedRealtime timestamp in milliseconds, on the same clock as now and
  // began.
  if(!running||math==null)return;long now=SystemClock.elapsedRealtime();long fixElapsed=fix.getElapsedRealtimeNanos()/1_000_000L;
  if(!FixDelivery.accept(fixElapsed,now,began,deliveredStamp))return;
  // Delivery delay is now minus the fix time; any fix that arrives more than 15 s late counts as
  // delayed.
  deliveredStamp=fixElapsed;maxDeliveryDelay=Math.max(maxDeliveryDelay,Math.max(0,now-fixElapsed));if(now-fixElapsed>15000)delayedFixes++;
  // A missing accuracy is passed as 9999 and a missing speed as NaN.
  boolean accepted=math.point(fix.getLatitude(),fix.getLongitude(),fix.hasAccuracy()?fix.getAccuracy():9999,fix.hasSpeed()?fix.getSpeed():Double.NaN,fixElapsed,0);
  if(accepted){
    idle.point(fix.getLatitude(),fix.getLongitude(),fix.hasAccuracy()?fix.getAccuracy():9999,fix.hasSpeed()?fix.getSpeed():Double.NaN,fixElapsed,now);
    // The wall-clock fix time is moved back by the delivery delay, so a fix that arrives 3 s late
    // is stamped 3000 ms before now.
    lastFixWall=System.currentTimeMillis()-Math.max(0,now-fixElapsed);
    shownFixElapsed=fixElapsed;
    double calculated=Double.NaN;
    if(previousSpeedFix!=null){
      // Speed is computed from distance over time between consecutive accepted fixes when 0 < dt ≤
      // 30 s, for example 50 m over 5 s gives 10 m/s.
      double dt=(fixElapsed-previousSpeedFix.getElapsedRealtimeNanos()/1_000_000L)/1000.0;
      if(dt>0&&dt<=30)calculated=TripMath.distance(previousSpeedFix.getLatitude(),previousSpeedFix.getLongitude(),fix.getLatitude(),fix.getLongitude())/dt;
    }
    shownSpeed=RideDisplay.speedKmh(math.mode,fix.hasSpeed()?fix.getSpeed():Double.NaN,calculated);
    previousSpeedFix=new Location(fix);
    shownTrack=math.snapshot();
  } else {
    // A rejected fix breaks the speed chain and clears the idle countdown.
    idle.invalidFix();shownIdleCountdown=-1;shownSpeed=Double.NaN;previousSpeedFix=null;
  }
  shownMeters=math.meters;shownAccepted=math.accepted;shownStatus=math.issue;
}
/**
 * Fixes are sorted by timestamp, because FixDelivery drops any fix that is not newer than the last
 * one kept; sorting a copy leaves the caller's list unchanged.
 */
@Override public void onLocationChanged(List<Location>fixes){List<Location>batch=new ArrayList<>(fixes);Collections.sort(batch,(a,b)->Long.compare(a.getElapsedRealtimeNanos(),b.getElapsedRealtimeNanos()));for(Location fix:batch)onLocationChanged(fix);}
/**
 * Marks a gap in TripMath and clears speed and idle state, so movement is not measured across the
 * time GPS was off.
 */
@Override public void onProviderDisabled(String provider){if(math!=null){idle.invalidFix();shownIdleCountdown=-1;shownSpeed=Double.NaN;previousSpeedFix=null;math.gap("GPS ausgeschaltet – keine Streckenmessung");updateNotification();}}
@Override public void onProviderEnabled(String provider){if(math!=null)math.issue="GPS eingeschaltet – warte auf Standort";}
@Override public void onStatusChanged(String provider,int status,Bundle extras){}
/**
 * Request codes 0, 1 and 2 keep the open, stop and keep PendingIntents apart; the "Weiter cruisen"
 * action and countdown title appear only while a countdown is active.
 */
private Notification notification(String text){Intent open=new Intent(this,MainActivity.class);PendingIntent openPending=PendingIntent.getActivity(this,0,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);Intent stop=new Intent(this,CruiseService.class).setAction(STOP);PendingIntent stopPending=PendingIntent.getService(this,1,stop,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);Notification.Builder builder=new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_location).setContentTitle(shownIdleCountdown>=0?"Stillstand · Ende in "+countdown(shownIdleCountdown):"Sydara Cruisen · Aufzeichnung läuft").setContentText(text).setContentIntent(openPending).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE).addAction(new Notification.Action.Builder(null,"Cruisen beenden",stopPending).build());if(shownIdleCountdown>=0){Intent keep=new Intent(this,CruiseService.class).setAction(KEEP);PendingIntent keepPending=PendingIntent.getService(this,2,keep,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);builder.addAction(new Notification.Action.Builder(null,"Weiter cruisen",keepPending).build());}if(Build.VERSION.SDK_INT>=31)builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);return builder.build();}
/**
 * Uses a German-format decimal comma, so 12345 m shows as "12,35 km".
 */
private void updateNotification(){if(!running)return;String text=String.format(Locale.GERMANY,"%.2f km · %s · %s",math.meters/1000.0,MainActivity.time(seconds()),shownStatus);((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION,notification(text));}
@Override public IBinder onBind(Intent intent){return null;}
/**
 * If the system destroys the service mid-ride, the ride is still saved as ended and synced.
 */
@Override public void onDestroy(){if(running&&math!=null){persist(true);running=false;Sync.flush(this,null);} shownIdleCountdown=-1;release();if(tone!=null){tone.release();tone=null;}super.onDestroy();}}
