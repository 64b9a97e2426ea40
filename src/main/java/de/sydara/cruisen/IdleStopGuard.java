/*
 * Decides when a ride should end because the rider has stayed in one place. point() feeds
 * validated location fixes and moves an anchor whenever the rider leaves its radius or moves fast
 * enough. tick() is polled to raise a warning after three idle minutes and then count down two
 * more minutes to a stop signal. keepGoing() restarts the idle period. A fix that is invalid or
 * older than 15 s clears all state.
 */
package de.sydara.cruisen;

public final class IdleStopGuard {
    public static final long FRESH_MS = 15_000L;
    public static final long WARNING_AFTER_MS = 3 * 60L * 1000L;
    public static final long COUNTDOWN_MS = 2 * 60L * 1000L;

    /**
     * Timestamps use -1 for "unset"; every freshness check tests lastFix < 0 first.
     */
    private long lastFix = -1;
    private long idleSince = -1;
    private long warnedAt = -1;
    private boolean ended;
    private double anchorLat;
    private double anchorLon;
    private double anchorAccuracy;

    public void reset() {
        lastFix = -1; idleSince = -1; warnedAt = -1; ended = false;
    }

    public void invalidFix() { reset(); }

    public void keepGoing(long now) {
        warnedAt = -1; ended = false;
        // The idle period restarts at now only while the last fix is still fresh; otherwise
        // everything resets and the next point() starts a new period.
        if (lastFix < 0 || now < lastFix || now - lastFix > FRESH_MS) reset();
        else idleSince = now;
    }

    public void point(double lat, double lon, double accuracy, double speedMps, long at, long now) {
        // Rejected fixes include accuracy worse than 35 m, a timestamp in the future and a fix
        // more than 15 s old; each of these clears all state.
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || !Double.isFinite(accuracy)
                || Math.abs(lat) > 90 || Math.abs(lon) > 180 || accuracy < 0 || accuracy > 35
                || at < 0 || now < at || now - at > FRESH_MS) { invalidFix(); return; }
        // Fixes with a duplicate or out-of-order timestamp are dropped without changing any state.
        if (lastFix >= 0 && at <= lastFix) return;

        boolean startsIdle = lastFix < 0 || at - lastFix > FRESH_MS || idleSince < 0;
        // The radius grows with the worse of the two accuracies, with a floor of 20 m. For
        // example, anchor accuracy 10 m and new accuracy 16 m give max(20, 24) = 24 m.
        double radius = Math.max(20.0, Math.max(anchorAccuracy, accuracy) * 1.5);
        // A speed from 1.2 to 80 m/s counts as movement even when the fix is inside the radius.
        boolean moved = startsIdle
                || TripMath.distance(anchorLat, anchorLon, lat, lon) > radius
                || (Double.isFinite(speedMps) && speedMps >= 1.2 && speedMps <= 80.0);

        if (startsIdle || moved) {
            idleSince = at;
            warnedAt = -1;
            ended = false;
            anchorLat = lat;
            anchorLon = lon;
            anchorAccuracy = accuracy;
        }
        lastFix = at;
    }

    public State tick(long now) {
        if (lastFix < 0 || now < lastFix || now - lastFix > FRESH_MS) {
            reset();
            return new State(false, false, -1);
        }
        // After the stop has been signalled, shouldStop stays false until point() or keepGoing()
        // clears ended, so the stop is reported only once.
        if (ended) return new State(false, false, 0);

        boolean justWarned = false;
        if (warnedAt < 0 && now - idleSince >= WARNING_AFTER_MS) {
            warnedAt = now;
            justWarned = true;
        }
        if (warnedAt < 0) return new State(false, false, -1);

        long remaining = COUNTDOWN_MS - (now - warnedAt);
        if (remaining <= 0) {
            ended = true;
            return new State(false, true, 0);
        }
        // Seconds are rounded up: 119 001 ms left gives 120, and the display shows 1 until the
        // stop fires.
        return new State(justWarned, false, (int) ((remaining + 999) / 1000));
    }

    public static final class State {
        public final boolean justWarned;
        public final boolean shouldStop;
        public final int remainingSeconds;
        State(boolean justWarned, boolean shouldStop, int remainingSeconds) {
            this.justWarned = justWarned; this.shouldStop = shouldStop;
            this.remainingSeconds = remainingSeconds;
        }
    }
}
