/*
 * Foreground service that streams tracks from a group's stored music list. It is driven by start
 * intents, media-session callbacks, notification buttons, audio-focus changes and the
 * becoming-noisy broadcast. A PLAY intent validates the group and the list, then open() builds a
 * fresh MediaPlayer for each track, prepares it asynchronously and guards it with a 40 s timeout.
 * A generation counter, raised on every release, turns callbacks from replaced players into
 * no-ops. notifyPlayer() mirrors the state into public static fields, the media session and the
 * notification. fail() and finish() both release everything and stop the service.
 */
package de.sydara.cruisen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MusicService extends Service {
    /**
     * The notification buttons send these same action strings back to onStartCommand.
     */
    public static final String PLAY = "music.PLAY", TOGGLE = "music.TOGGLE",
            NEXT = "music.NEXT", PREVIOUS = "music.PREVIOUS", STOP = "music.STOP";
    private static final String CHANNEL = "cruisen_music";
    private static final int NOTICE = 4201;
    /**
     * The playback state is public and static so other components can read it without binding,
     * since onBind returns null. volatile makes writes visible across threads.
     */
    public static volatile String title = "Noch kein Titel ausgewählt", status = "Musik bereit";
    public static volatile boolean playing, loading, active;
    private MediaSession session;
    private MediaPlayer player;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private final List<String> tracks = new ArrayList<>();
    /**
     * index is -1 while no track is selected. generation counts player replacements.
     */
    private int index = -1, generation;
    /**
     * The group code is sent as a header with every audio request. It is set only after PLAY has
     * validated it.
     */
    private String group = "";
    /**
     * prepared is true once the current player has finished preparing. resumeAfterFocus records
     * that a temporary focus loss interrupted playing or loading.
     */
    private boolean hasFocus, prepared, resumeAfterFocus;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Runnable timeout;

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        // The status is overwritten after pause(false), because pause sets its own status text.
        @Override public void onReceive(Context c, Intent i) {
            pause(false); status = "Kopfhörer getrennt – Musik pausiert"; notifyPlayer();
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // With setWillPauseWhenDucked(true), ducking reaches focusChanged as a transient loss and
        // pauses playback instead of lowering the volume.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributes()).setOnAudioFocusChangeListener(this::focusChanged, ui)
            .setWillPauseWhenDucked(true).build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .createNotificationChannel(new NotificationChannel(CHANNEL, "Cruisen – Musik", NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "Nordweg Musik");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(false); }
            @Override public void onStop() { finish(); }
            @Override public void onSkipToNext() { skip(1); }
            @Override public void onSkipToPrevious() { skip(-1); }
        });
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setActive(true);
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From API 33 on, the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, noisyFilter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, noisyFilter);
    }

    private AudioAttributes attributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    @Override public int onStartCommand(Intent it, int f, int s) {
        // A null intent or STOP shuts the service down at once.
        if (it == null) { finish(); return START_NOT_STICKY; }
        String action = it.getAction();
        if (STOP.equals(action)) { finish(); return START_NOT_STICKY; }
        try {
            active = true;
            // Foreground mode is entered before any action is handled, so the notification exists
            // even when the action then fails. From API 29 on, the media-playback type is
            // declared.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTICE, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTICE, notification());
            if (PLAY.equals(action)) {
                String file = it.getStringExtra("file");
                String activeGroup = Store.prefs(this).getString("group", "");
                // The group code must be 6–64 letters, digits, underscores or hyphens.
                if (!activeGroup.matches("[A-Za-z0-9_-]{6,64}"))
                    throw new Exception("Bitte zuerst deinen Gruppen-Code speichern");
                // The stored list is accepted only if it was saved for the same group.
                if (!activeGroup.equals(Store.prefs(this).getString("music_list_group", "")))
                    throw new Exception("Musikliste gehört zu einer anderen Gruppe");
                JSONArray a = new JSONArray(Store.prefs(this).getString("music_list", "[]"));
                tracks.clear();
                // Invalid names are skipped, and at most 1000 tracks are kept.
                for (int i = 0; i < a.length() && tracks.size() < 1000; i++) {
                    String candidate = a.optString(i, "");
                    if (MusicNames.valid(candidate)) tracks.add(candidate);
                }
                // The requested file must appear in the filtered list. Otherwise the exception
                // aborts the start.
                index = tracks.indexOf(file); if (index < 0) throw new Exception("Titel nicht in der aktuellen Musikliste");
                group = activeGroup; open();
            } else if (NEXT.equals(action)) skip(1);
            else if (PREVIOUS.equals(action)) skip(-1);
            else if (TOGGLE.equals(action)) { if (playing || loading) pause(false); else resume(); }
        } catch (Exception e) { fail("Musikstart fehlgeschlagen. Internet, Gruppen-Code und Musikliste prüfen."); }
        return START_NOT_STICKY;
    }

    /**
     * Focus is requested only when it is not already held, and the result is cached in hasFocus.
     */
    private boolean focus() {
        if (hasFocus) return true;
        hasFocus = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasFocus;
    }

    private void open() {
        releasePlayer();
        // An index outside the list ends the service.
        if (index < 0 || index >= tracks.size()) { finish(); return; }
        // The title is the file name without its .mp3 suffix, matched case-insensitively.
        title = tracks.get(index).replaceFirst("(?i)\\.mp3$", ""); status = "Titel wird geladen …";
        loading = true; playing = false; prepared = false; resumeAfterFocus = false;
        // Without audio focus, no player is created; the user has to start playback again.
        if (!focus()) { loading = false; status = "Audio gerade belegt – Wiedergabe erneut starten"; notifyPlayer(); return; }
        // Callbacks of a player that has since been replaced are ignored via the generation counter.
        int localGeneration = ++generation;
        try {
            player = new MediaPlayer(); player.setAudioAttributes(attributes());
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // Playback starts only while focus is held and no resume after a transient loss is
            // pending. Otherwise the prepared player stays paused.
            player.setOnPreparedListener(p -> { if (localGeneration != generation || p != player) return; cancelTimeout(); prepared = true; loading = false;
                if (resumeAfterFocus || !hasFocus) { status = "Musik pausiert"; } else { p.start(); playing = true; status = "Wiedergabe läuft"; }
                notifyPlayer(); });
            // When a track ends, playback moves to the next one, wrapping to the first after the
            // last.
            player.setOnCompletionListener(p -> { if (localGeneration == generation) skip(1); });
            // Returning true marks the error as handled.
            player.setOnErrorListener((p,w,x) -> { if (localGeneration == generation) fail("Wiedergabe unterbrochen – Internet prüfen und Titel erneut starten"); return true; });
            player.setOnInfoListener((p, what, extra) -> {
                // Buffering events change the status only while playing; false lets the player
                // treat the event as unhandled.
                if (localGeneration != generation || !playing) return false;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) status = "Musik puffert …";
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) status = "Wiedergabe läuft";
                notifyPlayer();
                return false;
            });
            Map<String,String> headers = new HashMap<>(); headers.put("X-Nordweg-Group", group); headers.put("User-Agent", "NordwegCruisen/1.6 Android");
            // The file name is URL-encoded so spaces or special characters cannot break the query.
            Uri uri = Uri.parse(Store.server(this) + "/gruppen-audio.php?file=" + Uri.encode(tracks.get(index)));
            player.setDataSource(this, uri, headers); player.prepareAsync();
            // The timeout fails the load only if the same player is still loading after 40 s.
            timeout = () -> { if (localGeneration == generation && loading) fail("Titel lädt zu lange – Internet prüfen und erneut starten"); };
            ui.postDelayed(timeout, 40_000); notifyPlayer();
        } catch (Exception e) { fail("Titel konnte nicht geöffnet werden – Internet oder Gruppen-Zugriff prüfen"); }
    }

    private void resume() {
        resumeAfterFocus = false;
        // Without a prepared player, the current track is reopened from the start. An empty list
        // ends the service.
        if (player == null || !prepared) { if (!tracks.isEmpty()) open(); else finish(); return; }
        if (!focus()) { status = "Audio gerade belegt"; notifyPlayer(); return; }
        try { player.start(); playing = true; loading = false; status = "Wiedergabe läuft"; notifyPlayer(); }
        catch (Exception e) { fail("Wiedergabe konnte nicht fortgesetzt werden"); }
    }
    private void pause(boolean temporaryLoss) {
        // Example: a transient loss during playback sets this flag, and a later focus gain resumes
        // playback automatically.
        resumeAfterFocus = temporaryLoss && (playing || loading);
        // A player still loading is discarded rather than paused, so resume() opens the track
        // again.
        if (loading) releasePlayer();
        else if (player != null && prepared) { try { player.pause(); } catch (Exception ignored) {} }
        playing = false; loading = false; status = "Musik pausiert";
        // Focus is given up only on a lasting pause. A transient loss keeps the focus request so
        // the gain callback can arrive.
        if (!temporaryLoss) { audio.abandonAudioFocusRequest(focus); hasFocus = false; }
        notifyPlayer();
    }
    private void focusChanged(int change) {
        // Focus events are ignored once onDestroy has cleared active.
        if (!active) return;
        if (change == AudioManager.AUDIOFOCUS_GAIN) { hasFocus = true; if (resumeAfterFocus) resume(); }
        else { hasFocus = false; pause(change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); }
    }
    /**
     * Example: index 4 in a 5-track list with direction +1 wraps to 0.
     */
    private void skip(int direction) { index = MusicNames.next(index, direction, tracks.size()); if (index < 0) finish(); else open(); }
    private void cancelTimeout() { if (timeout != null) { ui.removeCallbacks(timeout); timeout = null; } }
    private void releasePlayer() {
        // Raising generation before release makes any pending prepare, error or timeout of the old
        // player a no-op.
        generation++; cancelTimeout();
        if (player != null) { player.release(); player = null; }
        prepared = false; playing = false; loading = false;
    }
    private void fail(String message) {
        // The failure text stays in status and is published before the service stops.
        status = message; releasePlayer(); audio.abandonAudioFocusRequest(focus); hasFocus = false;
        notifyPlayer(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }
    private void finish() {
        releasePlayer(); status = "Musik beendet"; audio.abandonAudioFocusRequest(focus); hasFocus = false;
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }
    private PendingIntent action(String action, int code) {
        // Each button uses its own request code; FLAG_IMMUTABLE prevents receivers from changing
        // the intent.
        return PendingIntent.getService(this, code, new Intent(this, MusicService.class).setAction(action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 9, new Intent(this, MusicActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is ongoing only while playing or loading, so a paused one can be swiped
        // away.
        boolean active = playing || loading;
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_location)
            .setContentTitle(title).setContentText(status).setContentIntent(open)
            .setOnlyAlertOnce(true).setOngoing(active)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .addAction(android.R.drawable.ic_media_previous, "Zurück", action(PREVIOUS, 10))
            .addAction(!playing && !loading ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, !playing && !loading ? "Abspielen" : "Pause", action(TOGGLE, 11))
            .addAction(android.R.drawable.ic_media_next, "Weiter", action(NEXT, 12))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Beenden", action(STOP, 13))
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2)).build();
    }
    private void notifyPlayer() {
        // onDestroy sets session to null, so callbacks arriving after destruction skip the update.
        if (session == null) return;
        session.setMetadata(new android.media.MediaMetadata.Builder().putString(android.media.MediaMetadata.METADATA_KEY_TITLE, title).putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, "Nordweg Navi · Musik").build());
        // Loading is reported as buffering. Playback speed is 1 only while playing, and the
        // position is always reported as unknown.
        session.setPlaybackState(new android.media.session.PlaybackState.Builder().setActions(android.media.session.PlaybackState.ACTION_PLAY | android.media.session.PlaybackState.ACTION_PAUSE | android.media.session.PlaybackState.ACTION_PLAY_PAUSE | android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT | android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS | android.media.session.PlaybackState.ACTION_STOP).setState(loading ? android.media.session.PlaybackState.STATE_BUFFERING : playing ? android.media.session.PlaybackState.STATE_PLAYING : android.media.session.PlaybackState.STATE_PAUSED, android.media.session.PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1f : 0f).build());
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTICE, notification());
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * unregisterReceiver is wrapped because it throws if the receiver is not registered.
     */
    @Override public void onDestroy() { releasePlayer(); audio.abandonAudioFocusRequest(focus); hasFocus = false; active = false; if (session != null) { session.setActive(false); session.release(); session = null; } try { unregisterReceiver(noisy); } catch (Exception ignored) {} super.onDestroy(); }
}
