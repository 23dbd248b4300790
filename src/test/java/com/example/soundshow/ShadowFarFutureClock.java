package com.example.soundshow;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Test clock that reads offsetMs ahead: Robolectric's own clock counts in nanoseconds and cannot
 * reach the splash's trial cut-off date (the year 5000). The app's System.currentTimeMillis()
 * reaches SystemClock.uptimeMillis() under Robolectric.
 */
@Implements(SystemClock.class)
public class ShadowFarFutureClock extends ShadowPausedSystemClock {
    static long offsetMs = 0;

    @Implementation
    protected static long uptimeMillis() {
        return SystemClock.elapsedRealtime() + offsetMs;
    }
}
