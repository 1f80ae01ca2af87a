// Stand-in for the StartApp ad SDK's interstitial, which no registry serves: a loaded ad shows as a placeholder toast.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

public class StartAppAd {
    private final Context context;
    private boolean loaded;

    public StartAppAd(Context context) {
        this.context = context;
    }

    /** Shows the splash placeholder on a fresh start (no saved state) once the SDK is initialised. */
    public static void showSplash(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState == null && StartAppSDK.appId != null) {
            Toast.makeText(activity, "Ad", Toast.LENGTH_SHORT).show();
        }
    }

    public void loadAd() {
        loaded = true;
    }

    /** True when a loaded ad was shown; each load is shown once. */
    public boolean showAd() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        Toast.makeText(context, "Ad", Toast.LENGTH_SHORT).show();
        return true;
    }
}
