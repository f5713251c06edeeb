// Stand-in for the platform's click guard: drops a repeated tap.
package ctrip.business.util;

import android.os.SystemClock;

public class CheckDoubleClick {
    private static final long INTERVAL_MS = 500;
    private static long lastClick = -1;

    /** True when the previous call was less than half a second ago. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClick >= 0 && now - lastClick < INTERVAL_MS) {
            return true;
        }
        lastClick = now;
        return false;
    }
}
