/*
 * What the device does around the app in the tests: it grants permissions, delivers fixes to
 * the location listeners, hands started services their intents, lets time pass on the main
 * looper and finds views by their text.
 */
package de.sydara.cruisen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

final class Host {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static LocationManager locations() { return app().getSystemService(LocationManager.class); }

    /**
     * Location allowed and GPS on, as on a phone that is ready for a ride.
     */
    static void ready(String server) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Store.prefs(app()).edit().putString("group", "Gruppe_7").putString("name", "Ana").putString("server", server).commit();
    }

    static void seconds(int count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count)); }

    static void fix(double latitude, double longitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude); fix.setLongitude(longitude); fix.setAccuracy(5); fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations()).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void deliver(ServiceController<?> service) {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) { shadowOf(Looper.getMainLooper()).idle(); if (done.getAsBoolean()) return; Thread.sleep(50); }
        fail("still waiting for " + what);
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    static TextView view(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        throw new AssertionError("no view " + text);
    }

    static void click(Activity activity, String text) { view(activity, text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
}
