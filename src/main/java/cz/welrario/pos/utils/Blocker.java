package cz.welrario.pos.utils;

import android.os.SystemClock;

/**
 * Guards a button against double taps: block() is true for taps that come within a second of the
 * last tap it let through.
 */
public class Blocker {

    private static final long INTERVAL = 1000;
    private long last = -INTERVAL;

    public boolean block() {
        long now = SystemClock.elapsedRealtime();
        if (now - last < INTERVAL) {
            return true;
        }
        last = now;
        return false;
    }
}
