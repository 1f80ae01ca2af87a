/*
 * Gatekeeper screen. onCreate sends the user to SetLockActivity when no lock style is stored (-1),
 * to HomeActivity when the lock is disabled, and otherwise shows a pattern or PIN fragment.
 * Outcomes go through the public onSuccess, onFailed, modeChange and forgetPass. forgetPass asks
 * the device's first Google account to confirm credentials. It then uses mConfirmHandler either to
 * reopen SetLockActivity in reset mode or to show a failure toast.
 */
package com.veltera.gallery.lock.vault;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.fragments.PINLockFragment;
import com.veltera.gallery.lock.vault.fragments.PatternLockFragment;
import com.veltera.gallery.lock.vault.pref.SettingPreference;

public class LockScreenActivity extends BaseActivity {
    /**
     * Lock style from preferences: -1 means none is set, 1 selects the PIN fragment, and any other
     * value selects the pattern fragment.
     */
    private int style = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingPreference pref = SettingPreference.getInstance();
        style = pref.getLockstyle();
        if (style == -1) {
            Intent in = new Intent(this, SetLockActivity.class);
            startActivity(in);
            // finish removes the lock screen from the back stack, so Back does not return to it.
            finish();
        }
        else if (!pref.isEnabled()) {
            Intent in = new Intent(this, HomeActivity.class);
            startActivity(in);
            finish();
        }
        else {
            initScreen();
        }

    }

    private void initScreen() {
        setContentView(R.layout.activity_lock_screen);
        showFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On every configuration change the activity handles itself, the layout is inflated again
        // and a fresh lock fragment replaces the old one, using the current style.
        initScreen();
    }

    private void showFragment() {

        initTheme();
        findViewById(R.id.relLock).setVisibility(View.VISIBLE);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        Fragment fragment = new PatternLockFragment();
        if (style == 1)
            fragment = new PINLockFragment();
        // replace drops whatever fragment is already in the container, so repeated calls leave a
        // single lock fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void initTheme() {
        findViewById(R.id.lin_lock_app_info).setVisibility(View.VISIBLE);
    }

    public void forgetPass(final int mode) {
        try {

            AccountManager am = AccountManager.get(this); // "this" references the current Context

            // Only the first Google account is used; if the array is empty, indexing it throws and
            // the outer catch only prints the trace.
            Account[] accounts = am.getAccountsByType("com.google");
            Account account = accounts[0];
            if (account != null) {
                // confirmCredentials prompts for that account's credentials, and the callback
                // reads booleanResult from the returned bundle.
                am.confirmCredentials(account, null, this, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle bnd = future.getResult();
                            final boolean result = bnd.getBoolean("booleanResult");
                            // Success posts the requested mode and failure posts 100, so a mode
                            // value of 100 would be treated as a failure.
                            mConfirmHandler.sendEmptyMessage(result ? mode : 100);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * msg.what is either 100 for failure or the lock mode to reset; the reset path opens
     * SetLockActivity with EXTRA_FORGET set and closes the lock screen.
     */
    private Handler mConfirmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100)
                Toast.makeText(LockScreenActivity.this, R.string.auth_failed, Toast.LENGTH_LONG).show();
            else {
                Intent in = new Intent(LockScreenActivity.this, SetLockActivity.class);
                in.putExtra(IConstants.EXTRA_LOCK_MODE, msg.what);
                in.putExtra("EXTRA_FORGET", true);
                startActivity(in);
                finish();
            }
        }
    };

    /**
     * Picks the fragment by the same rule as showFragment and stores the mode, so a later
     * configuration change rebuilds the chosen style.
     */
    public void modeChange(int mode) {
        Fragment fragment = new PatternLockFragment();
        if (mode == 1)
            fragment = new PINLockFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        style = mode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 with RESULT_OK goes straight into HomeActivity.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    public void onSuccess() {
        // When home lock is on, only the lock screen is closed; HomeActivity is started only when
        // the flag is off.
        if (!GalleryLockerApp.enableHomeLock)
            startActivity(new Intent(this, HomeActivity.class));
        finish();
    }


    @Override
    public void onBackPressed() {
        // Back is treated as a failed unlock.
        onFailed();
    }

    Handler mHandler = new Handler();

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            onFailed();
        }
    };

    /**
     * Failure sends a HOME intent to show the launcher and closes the lock screen.
     */
    public void onFailed() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
