/*
 * Verifies a drawn lock pattern for LockScreenActivity against the pattern stored in LockSettings.
 * onCreateView loads the encrypter first, then sets up the pattern view from the saved haptic and
 * stealth preferences. When the view reports a finished pattern, doComparePattern checks it inside
 * a LoadingDialog task and, on a miss, shows the Wrong state and clears it a second later through
 * the reloader runnable. Starting or clearing a pattern cancels that pending clear; the fifth miss
 * calls the activity's onFailed and a match calls onSuccess.
 */
package com.veltera.gallery.lock.vault.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.LockScreenActivity;
import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.pref.SettingPreference;
import com.veltera.gallery.lock.vault.views.pattern.IEncrypter;
import com.veltera.gallery.lock.vault.views.pattern.InvalidEncrypterException;
import com.veltera.gallery.lock.vault.views.pattern.LPEncrypter;
import com.veltera.gallery.lock.vault.views.pattern.LoadingDialog;
import com.veltera.gallery.lock.vault.views.pattern.LockPatternUtils;
import com.veltera.gallery.lock.vault.views.pattern.LockPatternView;
import com.veltera.gallery.lock.vault.views.pattern.LockSettings;
import com.veltera.gallery.lock.vault.views.pattern.UI;

import java.util.Arrays;
import java.util.List;

public class PatternLockFragment extends Fragment {

    /**
     * Checked with >=, so the fifth wrong pattern triggers onFailed.
     */
    private static final int mMaxRetries = 5;

    private IEncrypter mEncrypter;

    /**
     * Kept as a plain Activity; every LockScreenActivity call below casts it, so the host must be
     * a LockScreenActivity.
     */
    Activity activity;

    // View
    private LockPatternView mLockPatternView;
    private TextView mTextInfo;

    // State
    private int mRetryCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_lock_verify_pattern,
                container, false);
        // initSettings has to run before any comparison, since doComparePattern reads mEncrypter.
        initSettings();
        initContentView(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_forget_pattern, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_change_to_pin);
        if (menuItem != null) {
            // Switching to PIN entry is offered only when a PIN is stored.
            menuItem.setVisible(LockSettings.LockSecurity.getPin(activity) != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_forget) {
            ((LockScreenActivity) activity).forgetPass(0);
        } else if (item.getItemId() == R.id.menu_change_to_pin) {
            ((LockScreenActivity) activity).modeChange(1);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    private void initSettings() {
        try {
            // Loads LPEncrypter by name through the activity's class loader and creates it with
            // its no-argument constructor; any Throwable is replaced by InvalidEncrypterException,
            // which propagates out of onCreateView.
            mEncrypter = (IEncrypter) Class.forName(
                    LPEncrypter.class.getName(), false,
                    activity.getClassLoader()).newInstance();
        } catch (Throwable tr) {
            throw new InvalidEncrypterException();
        }
    }

    private void initContentView(View v) {
        UI.adjustDialogSizeForLargeScreens(activity.getWindow());
        mTextInfo = (TextView) v.findViewById(R.id.textview_info);

        // step pattern view
        mLockPatternView = (LockPatternView) v.findViewById(R.id.view_lock_pattern);

        // Captures the text, display mode and cell list the views hold now so they can be put back
        // after the options below are applied.
        final CharSequence lastInfo = mTextInfo != null ? mTextInfo.getText() : null;
        final LockPatternView.DisplayMode lastMode = mLockPatternView != null ? mLockPatternView.getDisplayMode() : null;
        final List<LockPatternView.Cell> lastPattern = mLockPatternView != null ? mLockPatternView.getPattern() : null;

        // On large and extra-large screens the pattern view is forced to a square of
        // lockpatternview_size pixels; other sizes keep the layout's dimensions.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                final int size = getResources().getDimensionPixelSize(R.dimen.lockpatternview_size);
                final ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
                lp.width = size;
                lp.height = size;
                mLockPatternView.setLayoutParams(lp);
                break;
        }
        // apply the options

        mLockPatternView.setTactileFeedbackEnabled(SettingPreference.getInstance().isHapticEnabled());

        mLockPatternView.setInStealthMode(SettingPreference.getInstance().isPatternHidden());

        mLockPatternView.setOnPatternListener(mLockPatternViewListener);

        // Reapplied only when both the mode and the pattern were read.
        if (lastPattern != null && lastMode != null) {
            mLockPatternView.setPattern(lastMode, lastPattern);
        }

        // update information label
        if (TextUtils.isEmpty(lastInfo)) {
            mTextInfo.setText(R.string.msg_draw_pattern_to_unlock);
        } else {
            mTextInfo.setText(lastInfo);
        }

    }


    /**
     * Compare the drawn pattern with the stored one
     *
     * @param pattern
     */
    private void doComparePattern(final List<LockPatternView.Cell> pattern) {
        // A null pattern is ignored and does not count as an attempt.
        if (pattern == null)
            return;

        mTextInfo.setText(R.string.msg_draw_pattern_to_verifying);

        new LoadingDialog<Void, Void, Boolean>(activity, false) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Do comparing
                char[] pass = LockSettings.LockSecurity.getPattern(activity);
                // No stored pattern yields false, which onPostExecute counts as a wrong attempt.
                if (pass != null) {
                    if (mEncrypter != null) {
                        // With an encrypter, the stored chars are decrypted into a cell list and
                        // compared with the drawn cells.
                        return pattern.equals(mEncrypter.decrypt(activity, pass));
                    } else {
                        // Without one, the stored chars are compared with the SHA-1 string
                        // LockPatternUtils builds from the drawn pattern.
                        return Arrays.equals(pass, LockPatternUtils.patternToSha1(pattern).toCharArray());
                    }
                }
                // no pattern set
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) { // correct
                    ((LockScreenActivity) activity).onSuccess();
                } else { // wrong
                    ++mRetryCount;
                    // With mMaxRetries 5, misses one to four show the Wrong state and the fifth
                    // calls onFailed.
                    if (mRetryCount >= mMaxRetries) {

                        ((LockScreenActivity) activity).onFailed();

                    } else {
                        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        mTextInfo.setText(R.string.msg_try_again);
                        // After 1000 ms the reloader clears the drawing and resets the label,
                        // unless a new pattern starts first.
                        mLockPatternView.postDelayed(mLockPatternViewReloader, 1000);
                    }
                }
            }

        }.execute();
    }


    /**
     * Declared before mLockPatternViewReloader, but reads it only inside callbacks that run after
     * construction, so the reference is set by then.
     */
    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {

        // Cancels any pending reloader so the delayed clear after a wrong pattern cannot wipe a
        // pattern being drawn.
        @Override
        public void onPatternStart() {
            // remove all pending callbacks
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);

            // update interface
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            mTextInfo.setText(R.string.msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternCleared() {
            // remove all pending callbacks
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);

            // update interface
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            mTextInfo.setText(R.string.msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            doComparePattern(pattern);
        }
    };

    private final Runnable mLockPatternViewReloader = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
            // Calls the listener's onPatternCleared directly, so mode and label reset just as when
            // the view reports a clear.
            mLockPatternViewListener.onPatternCleared();
        }
    };
}
