/*
 * Receives device-administrator lifecycle broadcasts and logs them. When administration is
 * disabled while the static validCall flag is false, it records a "someone" flag in the shared
 * preferences and opens LockScreenActivity.
 */
package com.veltera.gallery.lock.vault.admin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.veltera.gallery.lock.vault.LockScreenActivity;
import com.veltera.gallery.lock.vault.common.LanguageDialog;

public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    private static final String TAG = "DemoDeviceAdminReceiver";

    /**
     * Called after the administrator is first enabled.
     */
    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        Log.d(TAG, "onEnabled");
    }

    /**
     * Public static switch read only in onDisabled. While it is true, a disable neither sets the
     * preference flag nor opens the lock screen.
     */
    public static boolean validCall = false;

    /**
     * Called after the administrator is disabled.
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        if (!validCall) {
            SharedPreferences preferences = context.getSharedPreferences(
                    LanguageDialog.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // commit writes synchronously, so the flag is stored before the lock screen starts.
            preferences.edit().putBoolean("someone", true).commit(); 

            Intent i = new Intent(context, LockScreenActivity.class);
            // A broadcast receiver's context is not an activity, so startActivity needs the
            // new-task flag to launch from it.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        Log.d(TAG, "onDisabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);
        String s = intent.getAction();
        Log.d("here we go ", s);
    }
}
