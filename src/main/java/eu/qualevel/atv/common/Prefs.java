/*
 * Reads and writes strings in the private "prefs" SharedPreferences file through App.context, so
 * the Application must have started. put and remove use apply, which updates memory at once and
 * writes to disk later.
 */
package eu.qualevel.atv.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in SharedPreferences.
 */
public class Prefs {

    private static SharedPreferences preferences() {
        return App.context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    // "" when the key is absent
    public static String get(String key) {
        return preferences().getString(key, "");
    }

    public static void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
