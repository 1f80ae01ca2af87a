/*
 * Records a new unlock pattern in two draws and passes its encoded form to SetLockActivity. The
 * LockPatternView listener sends each finished drawing to doCheckAndCreatePattern. That method
 * rejects drawings under four cells, encodes the first drawing into savedPattern, and on the
 * second draw decodes it and compares. mBtnOkCmd tracks the step: the confirm button moves
 * CONTINUE to DONE, and in DONE it delivers savedPattern. Wrong or too-short drawings are cleared
 * one second later by mLockPatternViewReloader.
 */
package com.veltera.gallery.lock.vault.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.SetLockActivity;
import com.veltera.gallery.lock.vault.pref.SettingPreference;
import com.veltera.gallery.lock.vault.views.pattern.IEncrypter;
import com.veltera.gallery.lock.vault.views.pattern.InvalidEncrypterException;
import com.veltera.gallery.lock.vault.views.pattern.LPEncrypter;
import com.veltera.gallery.lock.vault.views.pattern.LoadingDialog;
import com.veltera.gallery.lock.vault.views.pattern.LockPatternUtils;
import com.veltera.gallery.lock.vault.views.pattern.LockPatternView;
import com.veltera.gallery.lock.vault.views.pattern.LockPatternView.Cell;
import com.veltera.gallery.lock.vault.views.pattern.LockPatternView.DisplayMode;
import com.veltera.gallery.lock.vault.views.pattern.UI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SetPatternLockFragment extends Fragment {
    private SetLockActivity activity;

    private Button mBtnConfirm;
    private View mFooter;
    private LockPatternView mLockPatternView;
    private TextView mTextInfo;
    private IEncrypter mEncrypter = null;
    /**
     * Encoded first drawing; null means the next valid drawing is stored rather than compared.
     */
    private char[] savedPattern = null;
    /**
     * Set only by getInstance, so an instance made with the plain constructor skips the
     * demonstration animation.
     */
    private boolean isFirst = false;

    private ButtonOkCommand mBtnOkCmd;
    /**
     * Drawings with fewer cells than this are rejected: 3 cells fail, 4 pass.
     */
    private int mMinWiredDots = 4;

    private enum ButtonOkCommand {
        CONTINUE,
        FORGOT_PATTERN,
        DONE
    }

    /**
     * This factory marks the instance so the demonstration pattern plays once the view is created.
     */
    public static SetPatternLockFragment getInstance() {
        SetPatternLockFragment fragment = new SetPatternLockFragment();
        fragment.isFirst = true;
        return fragment;
    }

    private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000L;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (SetLockActivity) getActivity();

        View rootView = inflater.inflate(R.layout.fragment_lock_set_pattern, container, false);
        initSettings();
        initContentView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isFirst)
            animate();
    }

    private void initSettings() {
        try {
            // Loads LPEncrypter through the activity's class loader without initialising it at
            // load time, then instantiates it. Any failure, such as a missing class or
            // constructor, surfaces as InvalidEncrypterException.
            mEncrypter = (IEncrypter) Class.forName(
                    LPEncrypter.class.getName(), false, activity.getClassLoader())
                    .newInstance();
        } catch (Throwable e) {
            throw new InvalidEncrypterException();
        }
    }

    private void initContentView(View v) {
        UI.adjustDialogSizeForLargeScreens(activity.getWindow());
        mTextInfo = (TextView) v.findViewById(R.id.textview_info);
        mLockPatternView = (LockPatternView) v.findViewById(R.id.view_lock_pattern);
        mLockPatternView.setVisibility(View.VISIBLE);
        mFooter = v.findViewById(R.id.viewgroup_footer);
        v.findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animate();
            }
        });

        mBtnConfirm = (Button) v.findViewById(R.id.button_confirm);

        CharSequence infoText = null;
        if (mTextInfo != null)
            infoText = mTextInfo.getText();

        DisplayMode lastDisplayMode = null;
        if (mLockPatternView != null)
            lastDisplayMode = mLockPatternView.getDisplayMode();

        List<Cell> lastPattern = null;
        if (mLockPatternView != null) {
            lastPattern = mLockPatternView.getPattern();
        }

        // On large and extra-large screens the pattern view is forced to a square of the
        // lockpatternview_size dimension; other sizes keep the layout's size.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                int maxSize = getResources().getDimensionPixelSize(R.dimen.lockpatternview_size);

                ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
                lp.width = maxSize;
                lp.height = maxSize;

                mLockPatternView.setLayoutParams(lp);
        }
        // Haptic feedback follows the user setting; turning stealth mode off keeps drawn lines
        // visible.
        mLockPatternView.setTactileFeedbackEnabled(SettingPreference.getInstance().isHapticEnabled());
        mLockPatternView.setInStealthMode(false);
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);
        if (lastPattern != null && lastDisplayMode != null) {
            mLockPatternView.setPattern(lastDisplayMode, lastPattern);
        }

        mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);
        mFooter.setVisibility(View.VISIBLE);

        if (infoText != null) {
            mTextInfo.setText(infoText);
        } else {
            mTextInfo.setText(R.string.msg_draw_an_unlock_pattern);
        }

        // A fresh fragment starts in the CONTINUE step; FORGOT_PATTERN has no case below and
        // leaves the button text unchanged.
        if (mBtnOkCmd == null)
            mBtnOkCmd = ButtonOkCommand.CONTINUE;

        switch (mBtnOkCmd) {
            case CONTINUE:
                mBtnConfirm.setText(R.string.cmd_continue);
                break;

            case DONE:
                mBtnConfirm.setText(R.string.cmd_confirm);
                break;
        }

        Boolean enabled = null;
        if (mBtnConfirm != null)
            enabled = mBtnConfirm.isEnabled();

        if (enabled != null)
            mBtnConfirm.setEnabled(enabled);
    }

    protected void animate() {
        // Plays a four-cell pattern from genCaptchaPattern in Animate mode as a demonstration; the
        // help button replays it.
        ArrayList<Cell> pattern = LockPatternUtils.genCaptchaPattern(4);
        mLockPatternView.setPattern(DisplayMode.Animate, pattern);
    }

    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
            // Cancels a pending delayed clear so it cannot wipe the drawing just started.
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(DisplayMode.Correct);
            mTextInfo.setText(R.string.msg_release_finger_when_done);
            mBtnConfirm.setEnabled(false);

            // In the first step, starting a new drawing discards the earlier one, so the latest
            // valid drawing is the one recorded; in DONE it is kept for the comparison.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE)
                savedPattern = null;
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(DisplayMode.Correct);
            mBtnConfirm.setEnabled(false);

            // The message follows the step: draw a pattern in CONTINUE, redraw to confirm in DONE.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
                savedPattern = null;
                mTextInfo.setText(R.string.msg_draw_an_unlock_pattern);
            } else
                mTextInfo.setText(R.string.msg_redraw_pattern_to_confirm);
        }

        @Override
        public void onPatternCellAdded(List<Cell> pattern) {

        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            doCheckAndCreatePattern(pattern);
        }
    };

    /**
     * Posted with a one-second delay after a rejected drawing, so the Wrong display stays visible
     * before the grid is cleared.
     */
    private final Runnable mLockPatternViewReloader = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
            mLockPatternViewListener.onPatternCleared();
        }
    };

    private final View.OnClickListener mBtnConfirmOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first press moves to the confirm step; the button stays disabled until
            // doCheckAndCreatePattern sees a match.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
                mBtnOkCmd = ButtonOkCommand.DONE;
                mLockPatternView.clearPattern();

                mTextInfo.setText(R.string.msg_redraw_pattern_to_confirm);
                mBtnConfirm.setText(R.string.cmd_confirm);
                mBtnConfirm.setEnabled(false);
            } else {
                // savedPattern holds the encoded form, not the cells, and that is what the
                // activity receives.
                if (savedPattern != null) {
                    activity.onLockPatternCreated(savedPattern);
                }
            }
        }
    };

    /**
     * do create and confirm.
     *
     * @param pattern the drawn pattern
     */
    private void doCheckAndCreatePattern(final List<LockPatternView.Cell> pattern) {
        // Too short: shows Wrong with the minimum-dots message and clears after
        // DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW, leaving savedPattern untouched.
        if (pattern.size() < mMinWiredDots) {
            mLockPatternView.setDisplayMode(DisplayMode.Wrong);
            mTextInfo.setText(R.string.apmsg_connect_min_dots);

            mLockPatternView.postDelayed(mLockPatternViewReloader,
                    DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
            return;
        }

        // do confirm

        if (savedPattern != null) {
            // Confirm step: the comparison runs in doInBackground and onPostExecute updates the
            // views. With an encrypter the saved value is decrypted back to cells and compared as
            // lists; otherwise the new drawing's SHA-1 string is compared character by character.
            new LoadingDialog<Void, Void, Boolean>(activity, false) {
                @Override
                protected Boolean doInBackground(Void... params) {
                    if (mEncrypter != null) {
                        return pattern.equals(mEncrypter.decrypt(activity, savedPattern));
                    } else {
                        return Arrays.equals(savedPattern, LockPatternUtils.patternToSha1(pattern)
                                .toCharArray());
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    // A match enables the confirm button. A mismatch keeps it off, shows Wrong and
                    // clears the grid after a second, keeping savedPattern for another try.
                    if (result) {
                        mTextInfo.setText(R.string.msg_your_new_unlock_pattern);
                        mBtnConfirm.setEnabled(true);
                    } else {
                        mTextInfo.setText(R.string.msg_redraw_pattern_to_confirm);
                        mBtnConfirm.setEnabled(false);
                        mLockPatternView.setDisplayMode(DisplayMode.Wrong);
                        mLockPatternView.postDelayed(mLockPatternViewReloader,
                                DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
                    }
                }
            }.execute();
            return;
        }

        // First step: encodes the drawing the same way the confirm check decodes it, stores it in
        // savedPattern and enables Continue.
        new LoadingDialog<Void, Void, char[]>(activity, false) {
            @Override
            protected char[] doInBackground(Void... params) {

                if (mEncrypter != null) {
                    return mEncrypter.encrypt(activity, pattern);
                }
                return LockPatternUtils.patternToSha1(pattern).toCharArray();
            }

            @Override
            protected void onPostExecute(char[] result) {
                super.onPostExecute(result);

                savedPattern = result;
                mTextInfo.setText(R.string.msg_pattern_recorded);
                mBtnConfirm.setEnabled(true);
            }
        }.execute();
    }
}
