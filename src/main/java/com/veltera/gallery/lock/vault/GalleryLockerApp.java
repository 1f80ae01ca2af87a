/*
 * Sets up shared singletons when the process starts and holds static state for the rest of the
 * app: the application and its context, a PlaylistManager, the activity last passed to
 * setMyActivity, and several global flags. The database is created on a background thread.
 * onAppResume starts LockScreenActivity when enableHomeLock is set and onAppPause ran before it.
 */
package com.veltera.gallery.lock.vault;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.veltera.gallery.lock.vault.common.AppConsts;
import com.veltera.gallery.lock.vault.db.DBHelper;
import com.veltera.gallery.lock.vault.exoplayer.PlaylistManager;
import com.veltera.gallery.lock.vault.lazy.VaultImageLoader;
import com.veltera.gallery.lock.vault.pref.SettingPreference;
import com.veltera.gallery.lock.vault.service.BackupService;
import com.veltera.gallery.lock.vault.theme.ThemeUtils;

public class GalleryLockerApp extends BaseApplication {

    public static long installTime = 0;
    public static boolean enable = true;
    public static boolean enableHomeLock = false;
    public static boolean isAppRunning = false;
    public static boolean dbChanged = false;
    private static Activity _activity;
    private static GalleryLockerApp _app;
    private static Context _appContext;
    private static PlaylistManager playlistManager;
    /**
     * Set by onAppPause. onAppResume clears it only when the home lock is enabled and the lock
     * screen is launched.
     */
    private boolean paused = false;

    @Override
    public void onCreate() {
        super.onCreate();
        _app = this;

        BackupService.KILL = false;
        _appContext = getApplicationContext();
        SettingPreference.init(this);
        playlistManager = new PlaylistManager();
        AdsManager.getInstance().init(_appContext);
        VaultImageLoader.init(this);
        AppConsts.onInit(this);

        ThemeUtils.sTheme = SettingPreference.getInstance().getThemeIndex();
        // Runs createDataBase off the main thread so that onCreate does not wait on database
        // setup.
        new Thread(new Runnable() {

            public void run() {
                DBHelper helper = new DBHelper(_appContext);
                helper.createDataBase();
            }
        }).start();
    }

    public static PlaylistManager getPlaylistManager() {
        return playlistManager;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        playlistManager = null;
        _app = null;
        enableHomeLock = false;
    }

    public static Context getAppContext() {
        return GalleryLockerApp._appContext;
    }

    public static Application getApplication() {

        return _app;
    }

    protected void onAppPause() {
        paused = true;
    }

    public static void setMyActivity(Activity activity) {
        _activity = activity;
    }

    public static Activity getCurrentActivity() {
        return _activity;
    }

    protected void onAppResume() {

        // paused is cleared before launching, so a later resume without a pause in between does
        // not show the lock screen again.
        if (enableHomeLock && paused) {
            paused = false;
            try {

                Intent it = new Intent(getApplicationContext(),
                        LockScreenActivity.class);
                it.putExtra("paused", true);
                // With no registered activity, the start has to go through the application
                // context, which needs FLAG_ACTIVITY_NEW_TASK. Otherwise the registered activity
                // starts the lock screen with CLEAR_TOP.
                if (_activity == null) {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } else {
                    it = new Intent(_activity, LockScreenActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    it.putExtra("paused", true);
                    _activity.startActivity(it);
                }
            } catch (Exception e) {

                e.printStackTrace();

                // If that launch throws, it is retried from the application context with both
                // NEW_TASK and CLEAR_TOP.
                Intent it = new Intent(getApplicationContext(),
                        LockScreenActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("paused", true);
                startActivity(it);
            }
        }
    }
}
