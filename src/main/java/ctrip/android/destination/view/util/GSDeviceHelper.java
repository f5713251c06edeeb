/*
 * Answers display sizes and dip conversions from application-wide resources, so no activity is
 * needed.
 */
package ctrip.android.destination.view.util;

import android.content.res.Resources;

import ctrip.base.component.CtripBaseApplication;
import ctrip.foundation.util.DeviceUtil;

/**
 * Screen sizes and unit conversions.
 */
public class GSDeviceHelper {

    public static int getPixelFromDip(float dip) {
        return DeviceUtil.getPixelFromDip(dip);
    }

    public static int getScreenWidth() {
        return CtripBaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Reads the platform's own status_bar_height dimension. getIdentifier returns 0 when it is
     * absent, and the height then falls back to 25 dip converted to pixels.
     */
    public static int getStatusBarHeight() {
        Resources res = CtripBaseApplication.getInstance().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : getPixelFromDip(25);
    }
}
