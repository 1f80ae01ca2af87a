/*
 * Runs the screen for setting a new pattern or PIN lock. showFragment reads the forget, fake and
 * lock-mode extras into fields and shows the matching fragment. The public callbacks
 * onLockCreated, onLockPatternCreated and onPinFailedToCreate depend on those fields. They store
 * the secret as the real or fake lock and then finish, either opening HomeActivity or returning a
 * result to the caller.
 */
package com.veltera.gallery.lock.vault;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.fragments.SetPINLockFragment;
import com.veltera.gallery.lock.vault.fragments.SetPatternLockFragment;
import com.veltera.gallery.lock.vault.fragments.StartFragment;
import com.veltera.gallery.lock.vault.pref.SettingPreference;
import com.veltera.gallery.lock.vault.views.pattern.LockSettings;

public class SetLockActivity extends BaseActivity {

    /**
     * Set when the screen resets a forgotten lock; it hides the up arrow and makes a successful
     * save open HomeActivity.
     */
    private boolean isForget = false;
    /**
     * Routes the stored secret to the fake PIN or pattern and skips saving the lock style.
     */
    private boolean isFake = false;
    /**
     * Stays 0 when the intent has no extras, so a save from that state records lock style 0.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_lock);
        // On recreation the fragment manager restores the shown fragment itself, so showFragment
        // adds one only to an empty container; it still reads the extras and sets the toolbar.
        showFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // The toolbar's up arrow, shown only outside forget mode, closes the screen without a
        // result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public void onDecline(View v) {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showFragment() {
        Bundle bundle = getIntent().getExtras();
        Fragment fragment = new StartFragment();
        if (bundle != null) {
            if (bundle.containsKey("EXTRA_FORGET")) {
                isForget = getIntent().getBooleanExtra("EXTRA_FORGET", false);
            }

            if (bundle.containsKey("FAKE_MODE")) {
                isFake = getIntent().getBooleanExtra("FAKE_MODE", false);
            }


            // The toolbar is set up only when extras exist, so a launch without extras gets no
            // action bar or up arrow.
            Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(!isForget);

            // 0 = pattern, 1 = PIN
            type = bundle.getInt(IConstants.EXTRA_LOCK_MODE, 1);
            // A missing mode key defaults to 1 and shows the PIN fragment; a value such as 2
            // matches neither branch and keeps StartFragment.
            if (type == 0) {
                mToolbar.setTitle(isForget ? getResources().getString(R.string.reset_pattern) : "");
                fragment = new SetPatternLockFragment();
            } else if (type == 1) {
                // Forget mode takes precedence, so a reset with FAKE_MODE also set still shows the
                // reset title.
                mToolbar.setTitle((isForget) ? getResources().getString(R.string.reset_pin) : isFake ? getResources().getString(R.string.fake_lock_n) : "");
                fragment = new SetPINLockFragment();
            }
        }

        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    public void onLockCreated(String password) {
        if (isFake) {
            LockSettings.LockSecurity.setFakePin(this, password);
        } else {
            LockSettings.LockSecurity.setPin(this, password);
        }
        onLockCreated();
    }

    private void onLockCreated() {
        if (isFake) {
            // The fake path never touches the saved lock style, so the real lock's style is
            // unchanged.
            SettingPreference.getInstance().setFakeLock(true);
            setResult(RESULT_OK);
            finish();
        } else {
            SettingPreference.getInstance().saveLockstyle(type);
            // A launch with no extras, or a forgotten-lock reset, goes on to HomeActivity; any
            // other caller gets RESULT_OK.
            if (getIntent().getExtras() == null || isForget) {
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Returns RESULT_CANCELED, so a caller waiting for a result can tell that no lock was stored.
     */
    public void onPinFailedToCreate() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onLockPatternCreated(char[] pattern) {
        if (isFake) {
            LockSettings.LockSecurity.setFakePattern(this, pattern);
        } else {
            LockSettings.LockSecurity.setPattern(this, pattern);
        }
        onLockCreated();
    }
}
