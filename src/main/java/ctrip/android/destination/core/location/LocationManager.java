/*
 * Reads the located district id from a preferences file that another component writes.
 */
package ctrip.android.destination.core.location;

import android.content.Context;

import ctrip.base.component.CtripBaseApplication;

/**
 * The user's current district. The host's location service stores it in the preferences file
 * {@link #PREFS} under {@link #KEY_LOCAL_DISTRICT_ID}; this module only reads it.
 */
public class LocationManager {

    public static final String PREFS = "destination_location";
    public static final String KEY_LOCAL_DISTRICT_ID = "localDistrictId";

    /** The district the user is in, 0 when not located. */
    public static long getLocalDistrictId() {
        // Reads through the application instance, so it needs no caller context but does need the
        // application created; a missing key yields 0.
        return CtripBaseApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LOCAL_DISTRICT_ID, 0);
    }
}
