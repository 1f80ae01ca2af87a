// Stand-in for the StartApp ad SDK, which no registry serves: records the app id it was started with.
package com.startapp.android.publish;

import android.app.Activity;

public final class StartAppSDK {
    static String appId;

    private StartAppSDK() {
    }

    public static void init(Activity activity, String id) {
        appId = id;
    }
}
