/*
 * Checks when Home shows its bottom-sheet prompts, the warning after device admin is switched off
 * from outside, and when ads appear. Prompt timers and counters live in the app_language
 * preferences and are moved by hand to simulate elapsed time. restartProcess() resets the static
 * AppConsts flags so that each simulated app start evaluates them again. Sheets are read from the
 * latest dialog, so each check reads what the Home built just before it showed.
 */
package com.veltera.gallery.lock.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.admin.DeviceAdminReceiver;
import com.veltera.gallery.lock.vault.common.AppConsts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Home's bottom sheet prompts, the uninstall note, and the ads. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The prompt timers and counters that these tests read and age are kept in this file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("app_language", 0);

    @Before
    public void setUp() {
        AppTestSupport.emptyVault();
    }

    @Test
    public void promptsFollowTheirTimersAndCounters() {
        // Fresh install: every timer starts now, nothing is due; two hours on, the rate prompt is.
        assertNull(sheetOnNextStart());
        age(2 * HOUR);

        // Taken once, so that every timer written below is relative to the same instant.
        long now = System.currentTimeMillis();
        restartProcess();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(app.getString(R.string.help_rate_title) + " Gallery Lock", sheetText(R.id.bs_title));
        assertEquals(app.getString(R.string.help_rate_btn), sheetText(R.id.bs_btn));
        // Tapping the rate button counts one showing and opens the app's store page.
        ShadowDialog.getLatestDialog().findViewById(R.id.bs_btn).performClick();
        assertEquals(1, prefs.getInt("showrate_v17", 0));
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("market://details?id="));

        // Rated 5 times: 2 hours are too few; AppLock (not installed) is due after 10.
        prefs.edit().putInt("showrate_v17", 5).putLong("last_rate", now - 2 * HOUR)
                .putLong("last_applock", now - 11 * HOUR).putLong("last_fb", now - 11 * HOUR).commit();
        assertEquals(app.getString(R.string.help_app) + " AppLock Master", sheetOnNextStart());

        // Once the other package appears installed, its prompt is skipped and the next one that is
        // due shows; after that, nothing is due.
        PackageInfo appLock = new PackageInfo();
        appLock.packageName = "com.veltera.applock";
        shadowOf(app.getPackageManager()).installPackage(appLock);
        assertEquals(app.getString(R.string.help_fb) + " Facebook", sheetOnNextStart());
        assertNull(sheetOnNextStart());
    }

    @Test
    public void adminDisabledFromOutsideLocksAndHomeWarnsOnce() {
        Intent disabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED)
                .setComponent(new ComponentName(app, DeviceAdminReceiver.class));
        app.sendBroadcast(disabled);
        ShadowLooper.idleMainLooper();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        // The lock starts from a receiver, not from an activity, so it needs a new task.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(app.getString(R.string.tried_to_uninstall), sheetText(R.id.bs_message));
        assertEquals(app.getString(R.string.alert_ok), sheetText(R.id.bs_btn));
        ShadowDialog.getLatestDialog().findViewById(R.id.bs_btn).performClick();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The latest dialog is the dismissed warning, so the second Home showed no new one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The app's own removal (validCall) does neither.
        DeviceAdminReceiver.validCall = true;
        app.sendBroadcast(disabled);
        ShadowLooper.idleMainLooper();
        // Reset at once, because the field is static and would carry into later tests.
        DeviceAdminReceiver.validCall = false;
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.getBoolean("someone", false));
    }

    @Test
    public void adsShowOnlyPastTheirThresholds() {
        AdsManager ads = AdsManager.getInstance();
        SharedPreferences counters = app.getSharedPreferences("_gallery_ad", 0);
        // Six hidden, but first hidden just now and few opens.
        ads.onGalleryHide(6);
        ads.init(app);
        assertEquals(0, banners());
        assertEquals(0, interstitials(300));

        // With openCount raised to 30, one banner shows, and the interstitial shows as an "Ad"
        // toast.
        counters.edit().putInt("openCount", 30).commit();
        ads.init(app);
        assertEquals(1, banners());
        assertTrue(interstitials(2000) > 0);
        assertEquals("Ad", ShadowToast.getTextOfLatestToast());

        // Back to five hidden.
        ads.onGalleryUnHide(1);
        ads.init(app);
        assertEquals(0, banners());
    }

    /** Banners in a new settings screen's ad slot. */
    private static int banners() {
        // Each child of the ad slot must be an "Ad" text, and the count of children is the banner
        // count.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LinearLayout slot = s.findViewById(R.id.lin_ads);
        for (int i = 0; i < slot.getChildCount(); i++) {
            assertEquals("Ad", ((TextView) slot.getChildAt(i)).getText().toString());
        }
        return slot.getChildCount();
    }

    private static int interstitials(int tries) {
        ShadowToast.reset();
        // Calls shouldShowAds until a toast appears or the tries run out, so no single call has to
        // show one.
        for (int i = 0; i < tries && ShadowToast.shownToastCount() == 0; i++) {
            AdsManager.getInstance().shouldShowAds();
        }
        return ShadowToast.shownToastCount();
    }

    /** Time passes: every timer the app has stored is that much older. */
    private void age(long millis) {
        for (String timer : new String[]{"last_rate", "last_applock", "last_fb"}) {
            // Only timers already stored are moved back; subtracting makes each look millis older.
            if (prefs.contains(timer)) {
                prefs.edit().putLong(timer, prefs.getLong(timer, 0) - millis).commit();
            }
        }
    }

    /** Prompt flags live for a process: start a new one as the app's start would. */
    private static void restartProcess() {
        AppConsts.showRate = AppConsts.showAppLock = AppConsts.showFb = false;
        // Clearing initialized lets onInit run its setup again.
        AppConsts.initialized = false;
        AppConsts.onInit(RuntimeEnvironment.getApplication());
    }

    /** Starts the app and Home; the sheet's title, dismissed, or null when none shows. */
    private static String sheetOnNextStart() {
        restartProcess();
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // A sheet counts only if a new dialog was created and is still showing.
        if (sheet == before || !sheet.isShowing()) {
            return null;
        }
        String title = sheetText(R.id.bs_title);
        // The button has to close the sheet, which the next line checks.
        sheet.findViewById(R.id.bs_btn).performClick();
        assertFalse(sheet.isShowing());
        return title;
    }

    private static String sheetText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
