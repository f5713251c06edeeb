/*
 * Static guards: one tells whether an activity is gone or closing, the other debounces taps with a
 * single process-wide timestamp.
 */
package ctrip.android.destination.view.support;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Guards for callbacks and taps.
 */
public class Checker {

    private static final long DOUBLE_CLICK_INTERVAL = 500;
    /**
     * Shared by every caller, so a tap on one button blocks a tap on another within the window.
     */
    private static long lastClickTime;

    /** True when the screen is gone or going, so a late callback must not touch it. */
    public static boolean needBreak(Activity activity) {
        return activity == null || activity.isFinishing();
    }

    /** True for a tap that comes within 500 ms of the previous one. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // Zero means no tap has been accepted yet. A blocked tap does not move the timestamp, so
        // the window runs from the last accepted tap. Taps at 1000, 1300 and 1600 ms are accepted,
        // blocked and accepted: 1300 - 1000 is under 500, but 1600 - 1000 is not.
        if (lastClickTime != 0 && now - lastClickTime < DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
