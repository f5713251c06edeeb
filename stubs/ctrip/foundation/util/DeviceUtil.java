// Stand-in for the platform's device helpers: dip to pixels.
package ctrip.foundation.util;

import android.util.TypedValue;

import ctrip.base.component.CtripBaseApplication;

public class DeviceUtil {

    public static int getPixelFromDip(float dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                CtripBaseApplication.getInstance().getResources().getDisplayMetrics()));
    }
}
