/*
 * Holds the app's user settings as one shared instance over the default SharedPreferences. Each
 * getter reads a boolean or int under a fixed key and falls back to a built-in default when the
 * key was never written. Each setter writes its value at once with commit(). Callers either call
 * init early or let getInstance build the instance from the application context on first use.
 */
package com.veltera.gallery.lock.vault.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veltera.gallery.lock.vault.GalleryLockerApp;

public class SettingPreference {
    /**
     * The single instance returned by getInstance; it stays null until init or the first
     * getInstance call.
     */
    private static SettingPreference mInstance;
    private SharedPreferences mPref;

    private static final String PREF_ENABLED = "lock_enable";
    private static final String PREF_SD_WRITE = "sd_write_enable";
    private static final String PREF_ALBUM_PREVIEW = "album_thumb";
    private static final String PREF_PATTERN_INVISIBLE = "hide_pattern";
    private static final String PREF_LOCK_STYLE = "lock_style";
    private static final String PREF_THEME = "theme_id";
    private static final String PREF_PATTERN_HAPTIC = "vibration_pattern";
    private static final String PREF_EXTERNAL_PLAYER = "external_player";
    private static final String PREF_FAKE_LOCK = "fake_lock";

    /**
     * Replaces any existing instance, so calling init again swaps in a new wrapper bound to the
     * given context's default preferences.
     */
    public static void init(Context context) {
        mInstance = new SettingPreference(context);
    }

    /**
     * Lazy fallback for callers that run before init: the instance is built from the application
     * context rather than an activity, so it does not hold on to any screen.
     */
    public static SettingPreference getInstance() {
        if (mInstance == null) {
            mInstance = new SettingPreference(GalleryLockerApp.getAppContext());
        }
        return mInstance;
    }

    private SettingPreference(Context context) {
        // The default preferences file is shared with any PreferenceManager-driven settings
        // screen, so keys written there are read here under the same names.
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isEnabled() {
        // Defaults to true, so locking counts as on until something stores false under this key.
        return mPref.getBoolean(PREF_ENABLED, true);
    }

    public void setFakeLock(boolean isFake) {
        // commit() writes synchronously and returns a success flag that is ignored here.
        mPref.edit().putBoolean(PREF_FAKE_LOCK, isFake).commit();
    }

    public boolean isFakeLock() {
        return mPref.getBoolean(PREF_FAKE_LOCK, false);
    }

    public boolean isHapticEnabled() {
        return mPref.getBoolean(PREF_PATTERN_HAPTIC, true);
    }

    public void setHapticEnabled(boolean haptic) {
        mPref.edit().putBoolean(PREF_PATTERN_HAPTIC, haptic).commit();
    }

    public void setAlbumPreview(boolean visible) {
        mPref.edit().putBoolean(PREF_ALBUM_PREVIEW, visible).commit();
    }

    public boolean isAlbumPreview() {
        return mPref.getBoolean(PREF_ALBUM_PREVIEW, true);
    }

    public boolean isExternalPlayerEnabled() {
        return mPref.getBoolean(PREF_EXTERNAL_PLAYER, false);
    }

    public boolean isSdEnable() {
        // There is a setter further down but no default-true path: SD writing stays off until
        // setSdEnable(true) has been stored.
        return mPref.getBoolean(PREF_SD_WRITE, false);
    }

    public int getLockstyle() {
        // -1 means no lock style has ever been saved, which callers can use to tell a first run
        // from a chosen style.
        return mPref.getInt(PREF_LOCK_STYLE, -1);
    }

    public void saveLockstyle(int lockSty) {
        mPref.edit().putInt(PREF_LOCK_STYLE, lockSty).commit();
    }

    public int getThemeIndex() {
        // 0 is the first entry of the theme list, so a fresh install uses the default theme.
        return mPref.getInt(PREF_THEME, 0);
    }

    public void saveThemeIndex(int theme) {
        mPref.edit().putInt(PREF_THEME, theme).commit();
    }

    public boolean isPatternHidden() {
        return mPref.getBoolean(PREF_PATTERN_INVISIBLE, false);
    }

    public void setPatternHidden(boolean hidden) {
        mPref.edit().putBoolean(PREF_PATTERN_INVISIBLE, hidden).commit();
    }

    public void setSdEnable(boolean sdEnable) {
        mPref.edit().putBoolean(PREF_SD_WRITE, sdEnable).commit();
    }
}
