/*
 * Hosts the main tabbed screen: a ViewPager filled by HomePagerAdapter and linked to a TabLayout,
 * with a floating add button and a settings menu. Page fragments register refresh callbacks by
 * page position through addListener. The activity calls them when a page is selected or when a
 * launched screen returns. Returning from settings (request code 1) can rebuild the activity if
 * the database flag or the theme changed. The static GalleryLockerApp.enableHomeLock flag is
 * loaded from preferences in onCreate and read in onDestroy to decide whether BackupService is
 * started with KILL set.
 */
package com.veltera.gallery.lock.vault;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.veltera.gallery.lock.vault.adapter.HomePagerAdapter;
import com.veltera.gallery.lock.vault.common.AppConsts;
import com.veltera.gallery.lock.vault.pref.SettingPreference;
import com.veltera.gallery.lock.vault.service.BackupService;
import com.veltera.gallery.lock.vault.theme.ThemeUtils;
import com.veltera.gallery.lock.vault.vault.StorageUtils;

public class HomeActivity extends BaseActivity {

    /**
     * Cached album-preview preference that is passed to fragments through onRefresh(boolean); it
     * is read in onCreate and again after a settings return with RESULT_OK.
     */
    private boolean showAlbum = true;
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 235 refreshes the current page's fragment whatever the result code, while
        // 21 refreshes it only on RESULT_OK.
        if (requestCode == 235) {
            IFragmentRefreshListener f = listeners.get(viewPager.getCurrentItem());
            if (f != null) {
                f.onRefresh();
            }
            AdsManager.getInstance().shouldShowAds();
        }
        else if (requestCode == 21 && resultCode == RESULT_OK) {
            IFragmentRefreshListener f = listeners.get(viewPager.getCurrentItem());
            if (f != null) {
                f.onRefresh();
            }
        }
        else if (requestCode == 1) {
            if (GalleryLockerApp.dbChanged) {
                // Cleared before rebuilding so the old instance's onDestroy skips starting
                // BackupService; the new instance's onCreate reloads the flag from preferences.
                GalleryLockerApp.enableHomeLock = false;
                // recreate() is used from Honeycomb on; older versions restart the same class with
                // finish and startActivity, with transitions suppressed so the swap is not
                // animated.
                if (StorageUtils.SystemUtil.isAtLeastVersion(Build.VERSION_CODES.HONEYCOMB))
                    recreate();
                else {
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(new Intent(this, getClass()));
                }
            }
            else {
                // A theme change rebuilds the activity the same way, and the result check below
                // still runs afterwards on this instance.
                if (myTheme != ThemeUtils.sTheme) {
                    GalleryLockerApp.enableHomeLock = false;
                    if (StorageUtils.SystemUtil.isAtLeastVersion(Build.VERSION_CODES.HONEYCOMB))
                        recreate();
                    else {
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(new Intent(this, getClass()));
                    }
                }

                // On RESULT_OK the preview setting is re-read, so the current page refreshes with
                // the current preference value.
                if (resultCode == RESULT_OK) {
                    IFragmentRefreshListener f = listeners.get(viewPager.getCurrentItem());
                    showAlbum = SettingPreference.getInstance().isAlbumPreview();
                    if (f != null) {
                        f.onRefresh(showAlbum);
                    }
                }
            }

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AppConsts.showDialog(this);
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdsManager.getInstance().initStartApp(this, savedInstanceState);

        setContentView(R.layout.activity_home);
        AdsManager.getInstance().initBanner(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null)
            getSupportActionBar().setTitle(R.string.app_name);
        showAlbum = SettingPreference.getInstance().isAlbumPreview();
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] startingLocation = new int[2];
                fab.getLocationOnScreen(startingLocation);
                // Moves x to the button's horizontal centre while y stays at its top edge; for
                // example, a button at x=900 with width 112 gives 956.
                startingLocation[0] += fab.getWidth() / 2;
                // The current page index is passed along with the start point.
                GalleryAlbumActivity.startGalleryAlbumFromLocation(startingLocation, viewPager.getCurrentItem(), HomeActivity.this);
                HomeActivity.this.overridePendingTransition(0, 0);
            }
        });

        HomePagerAdapter adapter = new HomePagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only a fragment registered for this position is refreshed; positions with no
                // registration return null and are skipped.
                IFragmentRefreshListener f = listeners.get(position);
                if (f != null) {
                    f.onRefresh(showAlbum);
                }
                // Hiding with the listener below makes the button show again once it is hidden, so
                // each page change plays a hide-then-show animation.
                fab.hide(listener);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Loaded from the lock preference every time the activity is created, including after a
        // rebuild that cleared it.
        GalleryLockerApp.enableHomeLock = SettingPreference.getInstance().isEnabled();
    }


    /**
     * Shared by all page changes; it shows the same button again once its hide has finished.
     */
    private FloatingActionButton.OnVisibilityChangedListener listener = new FloatingActionButton.OnVisibilityChangedListener() {
        @Override
        public void onHidden(FloatingActionButton fab) {
            super.onHidden(fab);
            fab.show();
        }
    };

    /**
     * Refresh callbacks keyed by page position; a second addListener for the same position
     * replaces the first.
     */
    private SparseArrayCompat<IFragmentRefreshListener> listeners = new SparseArrayCompat<>(2);

    public void addListener(int pos, IFragmentRefreshListener listener) {
        listeners.put(pos, listener);
    }

    public interface IFragmentRefreshListener {
        void onRefresh();
        void onRefresh(boolean value);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Settings is opened with request code 1, which onActivityResult handles.
        if (item.getItemId() == R.id.menu_settings)
            startActivityForResult(new Intent(this, SettingsActivity.class), 1);
        else
            ret = super.onOptionsItemSelected(item);
        return ret;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isAppRunning stays true from onStart until onDestroy and is not cleared in onStop.
        GalleryLockerApp.isAppRunning = true;
    }

    @Override
    protected void onDestroy() {
        GalleryLockerApp.isAppRunning = false;
        // BackupService is started with KILL set only when the home lock is still enabled; the
        // rebuild paths clear the flag first so this is skipped.
        if (GalleryLockerApp.enableHomeLock) {
            BackupService.KILL = true;
            startService(new Intent(this, BackupService.class));
        }
        // Reset after the check so the static flag reads false until the next onCreate loads it
        // again.
        GalleryLockerApp.enableHomeLock = false;
        super.onDestroy();
    }
}
