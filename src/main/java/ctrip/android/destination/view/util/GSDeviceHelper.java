package ctrip.android.destination.view.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import ctrip.base.component.CtripBaseApplication;

/**
 * Screen sizes and unit conversions.
 */
public class GSDeviceHelper {

    private static Resources resources() {
        return CtripBaseApplication.getInstance() != null
                ? CtripBaseApplication.getInstance().getResources() : Resources.getSystem();
    }

    public static int getPixelFromDip(float dip) {
        DisplayMetrics dm = resources().getDisplayMetrics();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, dm) + 0.5f);
    }

    public static int getScreenWidth() {
        return resources().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight() {
        Resources res = resources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : getPixelFromDip(25);
    }
}
