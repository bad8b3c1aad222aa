/*
 * Wraps the private shared-preferences file "spDriverInfo". Each put is applied right away with
 * apply(), which writes to disk asynchronously. For a missing key, getString gives "", getInt and
 * getLong give 0, and getBoolean gives false. Other classes also make their own instances with
 * new, and all of them read and write the same file.
 */
package com.welratec.btrackdriver.extra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("CommitPrefEdits")
public class AppPreferences {

    private final SharedPreferences preferences;
    /**
     * One editor is kept and reused. Because every put calls apply at once, the lint warning about
     * an uncommitted edit() is suppressed on the class.
     */
    private final SharedPreferences.Editor editor;
    private static AppPreferences instance;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("spDriverInfo", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public String getString(String key) {
        // A missing key yields "" rather than null, so callers can call string methods on the
        // result directly.
        return preferences.getString(key, "");
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public int getIntWithDefault(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getStringWithDefault(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }
}
