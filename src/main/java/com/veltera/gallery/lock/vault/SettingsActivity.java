/*
 * Builds the vault's settings screen (lock type, pattern display, album preview, uninstall
 * protection, SD card storage, backup, info and language) out of rows inflated in code and
 * identified by small integer view ids. Each switch row gives its switch the id row + 100, so
 * onClick dispatches on row ids while onCheckedChanged dispatches on switch ids. Tapping a row
 * toggles its switch, and the check-change handler stores the value in SettingPreference and
 * rewrites the summary. The reset helpers push stored state into the rows, and screens that return
 * values are launched with request codes that onActivityResult matches. The result field, sent
 * back by onBackPressed, tells the caller whether album preview was changed.
 */
package com.veltera.gallery.lock.vault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.admin.DeviceAdminReceiver;
import com.veltera.gallery.lock.vault.common.AppConsts;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.common.LanguageDialog;
import com.veltera.gallery.lock.vault.pref.SettingPreference;
import com.veltera.gallery.lock.vault.service.BackupService;
import com.veltera.gallery.lock.vault.swipeback.app.SwipeBackActivity;
import com.veltera.gallery.lock.vault.theme.ThemeUtils;
import com.veltera.gallery.lock.vault.vault.StorageUtils;
import com.veltera.gallery.lock.vault.views.pattern.LockSettings.LockSecurity;

import java.io.File;

public class SettingsActivity extends SwipeBackActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LinearLayout linGeneral;
    private LinearLayout linAdvance;
    private LinearLayout linLock;
    private LinearLayout linInfo;
    private LinearLayout linFakeLock;
    private LinearLayout linLang;
    /**
     * Identifies this app's DeviceAdminReceiver to DevicePolicyManager; both fields are set in
     * onCreate before resetAdvance, because a switch change there can reach openDeviceAdmin, which
     * uses them.
     */
    private ComponentName mDeviceAdminReceiver;
    private DevicePolicyManager mDevicePolicyManager;
    /**
     * SD card parent path found by the last showList(true); onActivityResultLollipop accepts a
     * picked folder only if it resolves to this same absolute path.
     */
    private String path;
    /**
     * Sent to the caller by onBackPressed; set to RESULT_OK by the album preview row or switch
     * (ids 3 and 103), and set back to RESULT_CANCELED by resetAlbum.
     */
    private int result = Activity.RESULT_CANCELED;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_primary);

        AdsManager.getInstance().initBanner(this);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        linGeneral = (LinearLayout) findViewById(R.id.general_list);
        linAdvance = (LinearLayout) findViewById(R.id.advanced_list);
        linLock = (LinearLayout) findViewById(R.id.lock_list);
        linInfo = (LinearLayout) findViewById(R.id.info_list);
        linFakeLock = (LinearLayout) findViewById(R.id.fake_lock);
        linLang = (LinearLayout) findViewById(R.id.trans_list);

        // Rows must be added before the reset calls below, because changeSummary, changeTitle and
        // changeCheck find rows by these ids and skip any that are missing without an error. Rows
        // 1 and 2 are plain rows; row 3 is a switch row whose switch gets id 103.
        linGeneral.addView(initItem(1, R.string.lock_modess, 0));
        linGeneral.addView(initItem(2, R.string.mode_title_pattern, 0));
        linGeneral.addView(initItemSwitch(3, R.string.album_preview_title, 0));

        linLock.addView(initItemSwitch(11, R.string.hide_pattern, 0));
        linLock.addView(initItemSwitch(12, R.string.vib_message, 0));

        // resetPin reads 0 as pattern lock and any other value as PIN lock.
        int lockStyle = SettingPreference.getInstance().getLockstyle();

        resetPin(lockStyle);
        resetPattern();
        resetAlbum(SettingPreference.getInstance().isAlbumPreview());


        linAdvance.addView(initItemSwitch(21, R.string.unintall_pro, 0));
        linAdvance.addView(initItem(22, R.string.unistall_app_t, R.string.unistall_app_m));

        // These fields must be set before resetAdvance. If the admin is already active, checking
        // the switch fires onCheckedChanged(121), which calls openDeviceAdmin(true); that call
        // finds the admin active and does nothing.
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminReceiver = new ComponentName(this, DeviceAdminReceiver.class);

        boolean active = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
        resetAdvance(active);

        // The SD switch row (23, switch 123) is added only on Android 5 or later, so on older
        // versions its cases in onClick and onCheckedChanged are never reached.
        if (StorageUtils.SystemUtil.isAndroid5()) {
            linAdvance.addView(initItemSwitch(23, R.string.external_write, 0));
            showList(SettingPreference.getInstance().isSdEnable(), false);
        }
        linAdvance.addView(initItem(24, R.string.back_up_title, R.string.back_up_desc));
        linInfo.addView(initItem(32, R.string.fb_title, R.string.fb_desc));
        linInfo.addView(initItem(31, R.string.info_about, R.string.info_about_des));
        linLang.addView(initItem(41, R.string.lang_t, R.string.lang_m));

        // The fake lock container starts hidden and empty; its rows are built only by resetFake,
        // after a request-103 result.
        linFakeLock.setVisibility(View.GONE);


        // Shows the saved language choice, using index 0 when nothing has been stored.
        SharedPreferences preference = this.getSharedPreferences(LanguageDialog.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        int selected = preference.getInt("language_int", 0);
        updateLanguage(selected);
    }

    /**
     * Removing the old views first keeps ids 4 and 5 from appearing twice when this runs again.
     * The switch is shown on only when a fake PIN is stored and the preference is enabled; for
     * example, a stored PIN with the preference off gives row 5 the fake_lock_o title and an
     * unchecked switch.
     */
    private void resetFake() {
        linFakeLock.removeAllViews();
        linFakeLock.addView(initItemSwitch(4, R.string.fake_lock, R.string.fake_lock_off));
        boolean isFake = LockSecurity.getFakePin(this) != null;


        if (!isFake) {
            linFakeLock.addView(initItem(5, R.string.fake_lock_n, R.string.fake_lock_m));
        } else {
            linFakeLock.addView(initItem(5, R.string.fake_lock_o, R.string.fake_lock_m));
        }

        isFake = isFake && SettingPreference.getInstance().isFakeLock();
        resetFake(isFake);
    }

    /**
     * If this changes the check, onCheckedChanged(103) runs, writes the same value back to the
     * preference and sets result to RESULT_OK.
     */
    private void resetAlbum(boolean isAlbum) {
        changeCheck(linGeneral, 3, isAlbum);
        // Showing the stored state is no change by the user, so the caller is not told of one.
        result = Activity.RESULT_CANCELED;
        changeSummary(linGeneral, 3, getString(isAlbum ? R.string.album_preview_on : R.string.album_preview_off));
    }

    /**
     * Setting the check fires onCheckedChanged(104), which stores the value and calls back here.
     * On that second call the switch already matches, so the chain stops.
     */
    private void resetFake(boolean isFake) {
        changeCheck(linFakeLock, 4, isFake);
        changeSummary(linFakeLock, 4, getString(isFake ? R.string.fake_lock_on : R.string.fake_lock_off));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_theme) {
            ThemeUtils.show(this);
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }


    /**
     * Updates only the row's check and summary; the SD preference and storage URI are written by
     * showList and onActivityResultLollipop.
     */
    private void resetSD(boolean b) {
        changeCheck(linAdvance, 23, b);
        changeSummary(linAdvance, 23, getString(b ? R.string.ex_enable : R.string.ex_disable));
    }

    /**
     * Unchecking the switch here fires onCheckedChanged(121) and so openDeviceAdmin(false), which
     * acts only while the admin is still active.
     */
    private void resetAdvance(boolean active) {
        changeCheck(linAdvance, 21, active);
        changeSummary(linAdvance, 21, getString(active ? R.string.uninstall_pro_enabled : R.string.uninstall_pro_disabled));
    }

    /**
     * Example: lockStyle 1 gives row 1 the PIN-locked summary and retitles row 2 as the PIN
     * option, so row 2 always offers to reset the current lock type.
     */
    private void resetPin(int lockStyle) {
        changeSummary(linGeneral, 1, getString(lockStyle == 0 ? R.string.mode_pattern_locked : R.string.mode_pin_locked));
        changeTitle(linGeneral, 2, getString(lockStyle == 0 ? R.string.mode_title_pattern : R.string.mode_title_pin));
        changeSummary(linGeneral, 2, getString(lockStyle == 0 ? R.string.mode_sum_pattern : R.string.mode_sum_pin));
    }

    /**
     * Summaries are set before the checks. A check that changes fires onCheckedChanged(111 or
     * 112), which stores the same value and writes the same summary again.
     */
    private void resetPattern() {
        boolean isHide = SettingPreference.getInstance().isPatternHidden();
        changeSummary(linLock, 11, getString(isHide ? R.string.pattern_hidden : R.string.pattern_visible));


        boolean isVib = SettingPreference.getInstance().isHapticEnabled();
        changeSummary(linLock, 12, getString(isVib ? R.string.vib_enable : R.string.vib_disable));

        changeCheck(linLock, 11, isHide);
        changeCheck(linLock, 12, isVib);
    }

    /**
     * The row is searched only inside the given container, and an unknown id or a row without a
     * subtitle view leaves everything as it is. The subtitle is made visible because initItem
     * hides it when a row is created without one.
     */
    private void changeSummary(LinearLayout layout, int id, String sum) {
        View view = layout.findViewById(id);
        if (view != null) {

            TextView tvSubTitle = (TextView) view.findViewById(R.id.subtitle);
            if (tvSubTitle != null) {
                tvSubTitle.setVisibility(View.VISIBLE);
                tvSubTitle.setText(sum);
            }
        }
    }

    private void changeCheck(LinearLayout layout, int id, boolean b) {
        View view = layout.findViewById(id);
        if (view != null) {

            SwitchCompat swich = (SwitchCompat) view.findViewById(R.id.switch_x);

            // The switch id is replaced by item id + 100 in initItemSwitch
            if (swich == null) {
                swich = (SwitchCompat) findViewById(id + 100);
            }
            if (swich != null) {
                // CompoundButton notifies onCheckedChanged only when the value really changes, so
                // a listener that calls back into a reset method stops on the second pass. For
                // example, showList(true) calls resetSD(true), which fires 123 and calls
                // showList(true) again; that call's resetSD(true) finds the switch already on.
                if (swich.isChecked() != b) {
                    swich.setVisibility(View.VISIBLE);
                    swich.setChecked(b);
                }
            }
        }
    }

    /**
     * Does what a tap on the row does. The toggle always fires onCheckedChanged, which does the
     * actual saving or starts the follow-up action.
     */
    private void changeCheckState(LinearLayout layout, int id) {
        View view = layout.findViewById(id);
        if (view != null) {

            SwitchCompat swich = (SwitchCompat) view.findViewById(R.id.switch_x);

            if (swich == null) {
                swich = (SwitchCompat) findViewById(id + 100);
            }

            if (swich != null) {
                swich.setVisibility(View.VISIBLE);
                swich.toggle();
            }
        }
    }

    /**
     * Uses the same lookup as changeSummary, applied to the title text.
     */
    private void changeTitle(LinearLayout layout, int id, String sum) {
        View view = layout.findViewById(id);
        if (view != null) {

            TextView tvTitle = (TextView) view.findViewById(R.id.title);
            if (tvTitle != null) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(sum);
            }
        }
    }

    /**
     * A subTitle of 0 means no subtitle; the row is then built with null and its subtitle view is
     * hidden.
     */
    private View initItem(int id, int title, int subTitle) {
        String _subTitle = null;
        if (subTitle != 0) {
            _subTitle = getString(subTitle);
        }
        return initItem(id, getString(title), _subTitle);
    }

    /**
     * Inflated with no parent, so the caller must add it to a container. The view id becomes id,
     * so onClick can dispatch on it and the change helpers can find it.
     */
    private View initItem(int id, String title, String subTitle) {
        View v = getLayoutInflater().inflate(R.layout.item_setting, null);
        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        TextView tvSubTitle = (TextView) v.findViewById(R.id.subtitle);


        if (subTitle == null) {
            tvSubTitle.setVisibility(View.GONE);
        } else {
            tvSubTitle.setVisibility(View.VISIBLE);
            tvSubTitle.setText(subTitle);
        }

        tvTitle.setText(title);
        v.setId(id);
        v.setOnClickListener(this);
        return v;
    }

    private View initItemSwitch(int id, int title, int subTitle) {
        String _subTitle = null;
        if (subTitle != 0) {
            _subTitle = getString(subTitle);
        }
        return initItemSwitch(id, getString(title), _subTitle);
    }


    /**
     * Unlike initItem, a given subtitle is set without forcing it visible, so it keeps the
     * layout's default visibility.
     */
    private View initItemSwitch(int id, String title, String subTitle) {
        View v = getLayoutInflater().inflate(R.layout.item_setting_switch, null);
        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        TextView tvSubTitle = (TextView) v.findViewById(R.id.subtitle);


        if (subTitle == null) {
            tvSubTitle.setVisibility(View.GONE);
        } else {
            tvSubTitle.setText(subTitle);
        }

        final SwitchCompat swich = (SwitchCompat) v.findViewById(R.id.switch_x);
        if (swich != null) {
            // The switch's id is moved from R.id.switch_x to id + 100 (row 21's switch becomes
            // 121); onCheckedChanged and the fallback lookups in changeCheck and changeCheckState
            // depend on this mapping.
            swich.setId(id + 100);
            swich.setOnCheckedChangeListener(this);
        }

        tvTitle.setText(title);
        v.setId(id);
        v.setOnClickListener(this);
        return v;
    }


    /**
     * Removes device admin first, since Android will not uninstall a package whose device admin is
     * active, and sets the validCall flag around the removal. It then starts BackupService and
     * opens the system uninstall screen for this package.
     */
    private void unInstall() {
        try {
            DeviceAdminReceiver.validCall = true;
            if (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {
                mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                resetAdvance(false);
            }

            Intent service = new Intent(this, BackupService.class);
            startService(service);
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            startActivity(intent);
            DeviceAdminReceiver.validCall = false;
        } catch (Exception ex) {

        }

    }

    /**
     * lockStyle is read when the popup opens, and choosing the mode already in use does nothing.
     * If the new mode has no stored credential, SetLockActivity opens with request 100 + mode and
     * the style is saved only on an OK result; otherwise the style is saved at once.
     */
    private void showLockModeOption(View v) {
        final int lockStyle = SettingPreference.getInstance().getLockstyle();
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.popup_lock_mode, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                boolean consumed = true;

                if (item.getItemId() == R.id.menu_pin) {
                    if (lockStyle == 0) {
                        if (LockSecurity.getPin(SettingsActivity.this) == null) {
                            openResetPassActivity(1);
                        } else {
                            SettingPreference.getInstance().saveLockstyle(1);
                            resetPin(1);
                        }
                    }
                } else if (item.getItemId() == R.id.menu_pattern) {
                    if (lockStyle == 1) {
                        if (LockSecurity.getPattern(SettingsActivity.this) == null) {
                            openResetPassActivity(0);
                        } else {
                            SettingPreference.getInstance().saveLockstyle(0);
                            resetPin(0);
                        }
                    }

                } else {
                    consumed = false;
                }

                return consumed;
            }
        });
        popupMenu.show();
    }

    /**
     * Request 4 (the document tree picker) is handled separately from the rest. Codes 100 and 101
     * come from openResetPassActivity as 100 + mode, 103 from fake lock setup and 47 from the
     * device admin prompt; 42 and 44 go to the default branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4) {
            // Result of the storage access framework request
            if (StorageUtils.SystemUtil.isAndroid5()) {
                onActivityResultLollipop(requestCode, resultCode, data);
            }
            GalleryLockerApp.enableHomeLock = true;
        } else {
            AdsManager.getInstance().shouldShowAds();

            switch (requestCode) {
                case 47: {
                    GalleryLockerApp.enableHomeLock = true;
                    // A declined prompt leaves the switch off. If the switch had been turned on,
                    // unchecking it fires openDeviceAdmin(false), which does nothing because the
                    // admin never became active.
                    resetAdvance(resultCode == Activity.RESULT_OK);
                    break;
                }
                case 100: {
                    if (resultCode == Activity.RESULT_OK) {
                        SettingPreference.getInstance().saveLockstyle(0);
                        resetPin(0);
                    }
                    break;
                }
                case 101: {
                    if (resultCode == Activity.RESULT_OK) {
                        SettingPreference.getInstance().saveLockstyle(1);
                        resetPin(1);
                    }
                    break;
                }
                case 103: {
                    // The rows are rebuilt whatever the result code, since the stored fake PIN
                    // decides the row text and the check.
                    resetFake();
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Always uses PIN mode (1) with FAKE_MODE set; the result comes back as request 103.
     */
    protected void openSetFakeLockActivity() {
        Intent intent = new Intent(this, SetLockActivity.class);
        intent.putExtra(IConstants.EXTRA_LOCK_MODE, 1);//Mode Pin
        intent.putExtra("FAKE_MODE", true);
        startActivityForResult(intent, 103);
    }

    /**
     * Mode 0 (pattern) gives request 100 and mode 1 (PIN) gives 101; onActivityResult uses these
     * to save the matching lock style.
     */
    protected void openResetPassActivity(int mode) {
        Intent intent = new Intent(this, SetLockActivity.class);
        intent.putExtra(IConstants.EXTRA_LOCK_MODE, mode);
        startActivityForResult(intent, 100 + mode);
    }


    /**
     * With b true, asks the system to activate the admin unless it is already active, and the
     * outcome arrives as request 47. With b false, removes an active admin, updates the row and
     * stores false under the "someone" key.
     */
    private void openDeviceAdmin(boolean b) {
        if (b) {
            if (!mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {
                // Cleared while the system prompt is open; onActivityResult sets it back for
                // request 47.
                GalleryLockerApp.enableHomeLock = false;
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiver);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.txt_unintall_protection));
                startActivityForResult(intent, 47);
            }
        } else {
            DeviceAdminReceiver.validCall = true;
            if (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {
                mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                resetAdvance(false);
                DeviceAdminReceiver.validCall = false;

                SharedPreferences preferences = getSharedPreferences(LanguageDialog.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                preferences.edit().putBoolean("someone", false).commit();
            }
        }

    }

    @Override
    public void onClick(View view) {
        // The switch rows (3, 4, 11, 12, 21, 23) only toggle their switch here, and the toggle's
        // onCheckedChanged does the work. The other rows open screens, dialogs or the popup.
        switch (view.getId()) {
            case 12: {
                changeCheckState(linLock, 12);
                break;
            }
            case 11: {
                changeCheckState(linLock, 11);
                break;
            }
            case 3: {
                // Also set in case 103 of onCheckedChanged, so either way the caller receives
                // RESULT_OK.
                result = Activity.RESULT_OK;
                changeCheckState(linGeneral, 3);
                break;
            }
            case 2: {
                // Enters the credential again for the current lock type; an OK result saves that
                // same style again.
                openResetPassActivity(SettingPreference.getInstance().getLockstyle());
                break;
            }
            case 1: {
                // The popup is anchored to the row's subtitle text.
                showLockModeOption(view.findViewById(R.id.subtitle));
                break;
            }
            case 4: {
                changeCheckState(linFakeLock, 4);
                break;
            }
            case 5: {
                openSetFakeLockActivity();
                break;
            }
            case 21: {
                changeCheckState(linAdvance, 21);
                break;
            }
            case 22: {
                unInstall();
                break;
            }
            case 24: {
                startActivityForResult(new Intent(this, BackUpActivity.class), 44);
                break;
            }

            case 23: {
                changeCheckState(linAdvance, 23);
                break;
            }
            case 31: {
                startActivityForResult(new Intent(this, AboutActivity.class), 42);
                break;
            }
            case 32: {
                AppConsts.onLike(this);
                break;
            }
            case 41:{
                LanguageDialog languageDialog = new LanguageDialog( this);
                languageDialog.show(getSupportFragmentManager(), "language");

                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // result stays RESULT_CANCELED unless the album preview item was changed. The home button
        // also goes through here.
        setResult(result);
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The cases are switch ids, that is, row id + 100.
        switch (compoundButton.getId()) {
            case 123: {
                showList(b, true);
                break;
            }
            case 121: {
                openDeviceAdmin(b);
                break;
            }
            case 111: {
                SettingPreference.getInstance().setPatternHidden(b);
                changeSummary(linLock, 11, getString(b ? R.string.pattern_hidden : R.string.pattern_visible));
                break;
            }
            case 112: {
                SettingPreference.getInstance().setHapticEnabled(b);
                changeSummary(linLock, 12, getString(b ? R.string.vib_enable : R.string.vib_disable));
                break;
            }
            case 104: {
                // Turning the switch on with no fake PIN stored opens PIN setup instead of saving.
                // The switch stays checked until the request-103 result rebuilds the rows from
                // stored state.
                boolean isFake = LockSecurity.getFakePin(this) != null;
                if (b && !isFake) {
                    openSetFakeLockActivity();
                } else {
                    SettingPreference.getInstance().setFakeLock(b);
                    resetFake(b);
                }
                break;
            }
            // Also reached when resetAlbum changes the check from onCreate, which then clears
            // result again.
            case 103: {
                result = Activity.RESULT_OK;
                SettingPreference.getInstance().setAlbumPreview(b);
                changeSummary(linGeneral, 3, getString(b ? R.string.album_preview_on : R.string.album_preview_off));
                break;
            }
        }
    }

    /**
     * isChecked true looks up the SD card path and updates the switch. ask is false from onCreate,
     * so no dialog appears just from opening the screen. resetSD(false) fires onCheckedChanged
     * with 123, which re-enters this method with false and clears the stored storage URI and SD
     * setting.
     */
    private void showList(boolean isChecked, boolean show) {
        if (isChecked) {
            path = StorageUtils.getInstance(this).getSDCardParentPath();
            Log.e("path", "" + path);


            // A null path means no SD card parent path was found. This method's second parameter
            // is passed on as checkFolder's ask argument.
            if (path != null && checkFolder(new File(path), show)) {
                resetSD(true);
            } else {
                resetSD(false);
            }
        } else {
            StorageUtils.setStorageUri(this, null);
            SettingPreference.getInstance().setSdEnable(false);
            resetSD(false);
        }
    }


    /**
     * Returns whether folder can be written to. The Android 5 branch is tested first, so the
     * Kitkat branch handles an external SD card only where isAndroid5 is false. On other storage,
     * writability is tested with a child file named DummyFile. ask only decides whether the SAF
     * guide dialog appears and never changes the result.
     */
    private boolean checkFolder(final File folder, boolean ask) {
        boolean ok = false;

        if (StorageUtils.SystemUtil.isAndroid5() && StorageUtils.getInstance(this).isOnExtSdCard(folder)) {
            if (!folder.exists() || !folder.isDirectory()) {
                return false;
            }

            // On Android 5 or later, verify that SAF is working
            if (!StorageUtils.getInstance(this).isWritableNormalOrSaf(folder)) {
                if (ask) {
                    showGuideDialog(4);
                }
            } else {
                ok = true;
            }

        } else if (StorageUtils.SystemUtil.isKitkat() && StorageUtils.getInstance(this).isOnExtSdCard(folder)) {
            // Assume that Kitkat extSdCard has no problems
            ok = true;
        } else {

            File file = new File(folder, "DummyFile");

            if (StorageUtils.isWritable(file)) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Only code 4 shows a dialog. Its positive button passes the same code on as the request code,
     * so the picker's result arrives as request 4.
     */
    private void showGuideDialog(final int code) {
        if (code == 4) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(SettingsActivity.this);
            mBuilder.setTitle(getString(R.string.action_note));
            mBuilder.setMessage(getString(R.string.sd_saf_message));
            mBuilder.setView(getLayoutInflater().inflate(R.layout.layout_guide, null));
            mBuilder.setPositiveButton(getString(R.string.alert_authorize), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    triggerStorageAccessFramework(code);
                }
            });
            mBuilder.setNegativeButton(R.string.alert_cancel, null);
            mBuilder.create().show();
        }
    }

    /**
     * enableHomeLock is cleared while the system picker is open; onActivityResult sets it back for
     * request 4.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void triggerStorageAccessFramework(final int requestCode) {
        GalleryLockerApp.enableHomeLock = false;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The picked tree is accepted only if it resolves to the same absolute path that showList
     * found and is writable. For example, picking a subfolder of the card gives a different path,
     * so the URI and SD setting are cleared and the switch is turned off. A cancelled picker
     * leaves sdRoot null, which also counts as different.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void onActivityResultLollipop(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4) {
            File sdRoot = null;
            Uri treeUri = null;
            if (resultCode == Activity.RESULT_OK) {
                // Get Uri from Storage Access Framework.
                treeUri = data.getData();

                sdRoot = new File(StorageUtils.getInstance(this).getFullPathFromTreeUri(treeUri));
                // Persist URI - this is required for verification of writability.
                StorageUtils.setStorageUri(this, treeUri.toString());
            }

            boolean diff = !(sdRoot != null && sdRoot.getAbsolutePath().equals(path));

            if (resultCode == Activity.RESULT_OK && !diff && StorageUtils.getInstance(this).isWritableNormalOrSaf(sdRoot)) {
                StorageUtils.setStorageUri(this, treeUri.toString());
                SettingPreference.getInstance().setSdEnable(true);
                resetSD(true);
                // Persist access permissions.
                final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            } else {
                StorageUtils.setStorageUri(this, null);
                SettingPreference.getInstance().setSdEnable(false);
                resetSD(false);
            }
        }
    }

    /**
     * id indexes the language name array. For example, id 2 shows that array's third name followed
     * by " : " and lang_m, while an id past the end shows lang_m alone.
     */
    public void updateLanguage(int id) {
        String[] values = getResources().getStringArray(R.array.array_language_names);
        if (id < values.length) {
            changeSummary(linLang, 41, values[id] + " : " + getString(R.string.lang_m));
        } else {
            changeSummary(linLang, 41, getString(R.string.lang_m));
        }
    }
}
