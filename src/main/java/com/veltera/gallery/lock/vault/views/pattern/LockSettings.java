/*
 * Reads and writes the PIN, fake PIN, pattern and fake pattern as strings in the app's default
 * SharedPreferences, through static helpers that need only a Context. Patterns are passed in and
 * out as char arrays but stored as plain strings.
 */
package com.veltera.gallery.lock.vault.views.pattern;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The lock secrets, kept in the app's default SharedPreferences beside SettingPreference's keys.
 */
public final class LockSettings {

    private LockSettings() {
    }

    /**
     * Every getter returns null when nothing is stored; a null value removes the stored one.
     */
    public static final class LockSecurity {
        /**
         * Keys for each value; renaming a key leaves values saved under the old one unread.
         */
        private static final String PREF_PIN = "lock_pin";
        private static final String PREF_FAKE_PIN = "lock_fake_pin";
        private static final String PREF_PATTERN = "lock_pattern";
        private static final String PREF_FAKE_PATTERN = "lock_fake_pattern";

        private LockSecurity() {
        }

        public static String getPin(Context context) {
            return prefs(context).getString(PREF_PIN, null);
        }

        public static void setPin(Context context, String pin) {
            put(context, PREF_PIN, pin);
        }

        public static String getFakePin(Context context) {
            return prefs(context).getString(PREF_FAKE_PIN, null);
        }

        public static void setFakePin(Context context, String pin) {
            put(context, PREF_FAKE_PIN, pin);
        }

        public static char[] getPattern(Context context) {
            String pattern = prefs(context).getString(PREF_PATTERN, null);
            // A new char array is built from the stored string on each call.
            return pattern != null ? pattern.toCharArray() : null;
        }

        public static void setPattern(Context context, char[] pattern) {
            put(context, PREF_PATTERN, pattern != null ? new String(pattern) : null);
        }

        public static void setFakePattern(Context context, char[] pattern) {
            put(context, PREF_FAKE_PATTERN, pattern != null ? new String(pattern) : null);
        }

        private static SharedPreferences prefs(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }

        /**
         * A null value removes the key instead of storing null. commit writes synchronously, so
         * the value is saved when the setter returns, but the calling thread waits for it.
         */
        private static void put(Context context, String key, String value) {
            SharedPreferences.Editor editor = prefs(context).edit();
            if (value == null)
                editor.remove(key);
            else
                editor.putString(key, value);
            editor.commit();
        }
    }
}
