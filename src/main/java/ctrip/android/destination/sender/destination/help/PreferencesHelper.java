/*
 * Lazily created singleton over the private preferences file "gs_destination", with typed getters
 * and setters.
 */
package ctrip.android.destination.sender.destination.help;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The module's settings, kept in one SharedPreferences file.
 */
public class PreferencesHelper {

    /**
     * Created by the first getInstance call; later calls ignore the context they pass.
     */
    private static PreferencesHelper instance;
    private final SharedPreferences preferences;

    private PreferencesHelper(Context context) {
        // Uses the application context, so the singleton holds no reference to an activity.
        preferences = context.getApplicationContext().getSharedPreferences("gs_destination", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first calls on different threads cannot create two wrappers.
     */
    public static synchronized PreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesHelper(context);
        }
        return instance;
    }

    public String getString(String key) {
        // An absent key reads as empty text, not null.
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk asynchronously; the new value is readable through this instance at
        // once.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
