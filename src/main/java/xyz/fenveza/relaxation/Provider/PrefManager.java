/*
 * A thin wrapper over one private SharedPreferences file. Every instance opens the same file, so
 * separate PrefManagers see the same values. Writes use apply, which updates the in-memory values
 * at once and saves to disk in the background.
 */
package xyz.fenveza.relaxation.Provider;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    public static final String IS_EMAIL_REGISTER = "IS_EMAIL_REGISTER";
    private static final String PREF_NAME = "relaxation_prefs";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        // MODE_PRIVATE limits the file to this app.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An unset key gives "", so callers can call equals on the result.
     */
    public String getString(String key) {
        return pref.getString(key, "");
    }

    public void setString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    /**
     * A key that has never been set reads as false.
     */
    public boolean getBooleanFalse(String key) {
        return pref.getBoolean(key, false);
    }

    public void setInt(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        pref.edit().remove(key).apply();
    }
}
