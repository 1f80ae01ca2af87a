// Stand-in for the AppBrain ad SDK, which no registry serves: ads are not rebuilt; an interstitial is a placeholder toast.
package com.appbrain;

import android.content.Context;
import android.widget.Toast;

public final class AppBrain {
    private static final AdService ADS = new AdService();
    private static boolean initialized;

    private AppBrain() {
    }

    public static void initApp(Context context) {
        initialized = true;
    }

    public static AdService getAds() {
        return ADS;
    }

    public static final class AdService {
        /** Shows the placeholder; false when initApp has not run. */
        public boolean showInterstitial(Context context) {
            if (!initialized) {
                return false;
            }
            Toast.makeText(context, "Ad", Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
