package scan.engine.core.shared.common.base.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. Every screen reads and writes its keys
 * ("dark", "language", "save_history", "rate_dialog_value", ...) through this class.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "app_prefs";

    private final SharedPreferences prefs;

    private AppPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // The system caches the SharedPreferences per file, so a new wrapper per call is cheap and
    // always follows the current application.
    public static AppPrefs getInstance(Context context) {
        return new AppPrefs(context);
    }

    public Boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    // null when the key was never set
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    // -1 when the key was never set
    public int getInt(String key) {
        return prefs.getInt(key, -1);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
