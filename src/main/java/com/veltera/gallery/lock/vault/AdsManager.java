/*
 * Decides whether ads appear and shows them, through one shared instance held in a static field.
 * init must be called first: it loads the preferences store, counts app opens, and enables ads
 * once more than five items are hidden. It also lowers max as more time passes since the first
 * hide, which raises the interstitial odds. onGalleryHide and onGalleryUnHide keep the hidden
 * count in that store, initBanner fills an activity's ad slot, and shouldShowAds randomly triggers
 * showAds. initBanner and showAds share adIndex to alternate between the two ad SDKs.
 */
package com.veltera.gallery.lock.vault;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.veltera.gallery.lock.vault.common.AppConsts;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;

import java.util.Random;

/**
 * Center for all Ads display;
 */
public class AdsManager {
    /**
     * Three days in milliseconds: 3 × 86,400,000 = 259,200,000, which fits in an int before
     * widening to long.
     */
    private static long MIN_TIME_DIFF = 3 * 24 * 60 * 60 * 1000;
    private static int MIN_OPEN_COUNT = 30;
    private static int MIN_HIDDEN_COUNT = 5;

    /**
     * Stays false unless init finds the thresholds met, and every ad-showing method checks it
     * first.
     */
    private static boolean _adsEnabled = false;
    private static AdsManager _instance = new AdsManager();

    private SharedPreferences mPreferences;
    private long firstHideTime = 0;
    private StartAppAd startAppAd;

    private int adIndex = 0;

    private AdsManager() {

    }

    public static AdsManager getInstance() {
        return _instance;
    }

    /**
     * Bound for Random.nextInt in shouldShowAds; init lowers it to 10 or 6 as the time since the
     * first hide grows, making ads more frequent.
     */
    private int max = 20;

    public void init(Context context) {
        mPreferences = context.getSharedPreferences("_gallery_ad", Context.MODE_PRIVATE);
        firstHideTime = mPreferences.getLong("firstHideTime", 0);
        int totalOpen = mPreferences.getInt("openCount", 0);
        // The open count is incremented and committed before the check, so the current launch
        // already counts toward MIN_OPEN_COUNT.
        mPreferences.edit().putInt("openCount", ++totalOpen).commit();
        // While no hide has been recorded, firstHideTime is 0, so the difference is the whole
        // current epoch time and the condition holds; only the hidden count then decides.
        if ((System.currentTimeMillis() - firstHideTime) > MIN_TIME_DIFF
                || totalOpen > MIN_OPEN_COUNT) {
            int hiddenCount = mPreferences.getInt("hidden", 0);
            _adsEnabled = hiddenCount > MIN_HIDDEN_COUNT;
        }
        if (_adsEnabled) {
            long time = System.currentTimeMillis() - firstHideTime;
            // The L suffix keeps this product in long, since 30 days is 2,592,000,000 ms, past the
            // int maximum; 10 days (864,000,000 ms) fits in int.
            if (time > (30L * 24 * 60 * 60 * 1000)) {
                max = 6;
            } else if (time > (10 * 24 * 60 * 60 * 1000)) {
                max = 10;
            }
            AppBrain.initApp(context);
        }
    }

    public void initStartApp(Activity activity, Bundle bundle) {
        if (_adsEnabled) {
            StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID");
            StartAppAd.showSplash(activity, bundle);
        }
    }

    public void onGalleryHide(int count) {
        // The first hide stores its time and sets the count to this batch's size instead of adding
        // to any earlier value; later hides add to the stored count. mPreferences is set in init,
        // so init must run before this.
        if (firstHideTime == 0) {
            firstHideTime = System.currentTimeMillis();
            mPreferences.edit()
                    .putLong("firstHideTime", firstHideTime)
                    .putInt("hidden", count)
                    .commit();
        } else {
            int hiddenCount = mPreferences.getInt("hidden", 0);
            hiddenCount += count;
            mPreferences.edit().putInt("hidden", hiddenCount).commit();
        }
    }

    public void onGalleryUnHide(int count) {
        int hiddenCount = mPreferences.getInt("hidden", 0);
        hiddenCount -= count;
        // A result below zero is not written, so the stored count stays as it was.
        if (hiddenCount >= 0) {
            mPreferences.edit().putInt("hidden", hiddenCount).commit();
        }
    }

    public void initBanner(Activity activity) {
        if (_adsEnabled) {
            // as we have a banner here lets reset this to current activity;
            GalleryLockerApp.setMyActivity(activity);
            // Create the StartAppAd object
            if (startAppAd == null) {
                startAppAd = new StartAppAd(activity);
            }

            if (startAppAd != null)
                startAppAd.loadAd();

            LinearLayout linAds = (LinearLayout) activity.findViewById(R.id.lin_ads);
            if(linAds != null) {
                linAds.removeAllViews();
                if (AppConsts.isNetworkAvailable(activity)) {
                    // adIndex is shared with showAds; on a fresh instance the first banner gets 1
                    // (odd) and uses the StartApp banner, and the next one uses AppBrain.
                    adIndex++;
                    if (adIndex % 2 == 0) {
                        AppBrainBanner adView = new AppBrainBanner(activity);
                        linAds.addView(adView);
                        adView.requestAd();
                    } else {
                        Banner startAppBanner = new Banner(activity);
                        linAds.addView(startAppBanner);
                        startAppBanner.requestFocus();
                    }
                }
            }
        }
    }

    public void shouldShowAds() {
        // shows an ad with a chance of one in max
        Random randomGenerator = new Random();
        // nextInt returns 0..max-1, so exactly one value matches; with max = 20 the match is 10.
        int i = randomGenerator.nextInt(max);
        if (i == (max/2)) {
            showAds();
        }
    }

    private void showAds() {
        if (_adsEnabled) {
            adIndex++;
            // On even turns the StartApp interstitial is tried first, and after a successful show
            // the next one is preloaded. If it is missing or showAd returns false, control falls
            // to the AppBrain interstitial.
            if (adIndex % 2 == 0 && startAppAd != null && startAppAd.showAd()) {
                startAppAd.loadAd();
            } else {
                // The interstitial is shown from the current activity when one is known, otherwise
                // from the application context.
                Context ac = GalleryLockerApp.getCurrentActivity();
                if (ac == null) {
                    ac = GalleryLockerApp.getAppContext();
                }
                AppBrain.getAds().showInterstitial(ac);
            }
        }
    }

}
