/*
 * Shows a four-digit PIN keypad for LockScreenActivity and checks the typed digits against the PIN
 * stored in LockSettings. Each key press edits the mPassword buffer, then onPwdChange lights one
 * indicator per digit and, once four digits are present, compares them with the stored PIN. A
 * match calls the activity's onSuccess; a miss shakes the indicator row and clears the buffer when
 * the shake ends, until too many misses make the fragment call onFailed. The options menu offers a
 * forgotten-PIN action and, when a pattern exists, a switch to pattern entry.
 */
package com.veltera.gallery.lock.vault.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.LockScreenActivity;
import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.views.PinButton;
import com.veltera.gallery.lock.vault.views.pattern.LockSettings;

public class PINLockFragment extends Fragment {
    private static final int MAX_ATTEMPT = 5;
    private LockScreenActivity activity;
    /**
     * Keypad ids ordered by digit: index i is the key that initTheme labels i, so btnIds[0] is the
     * 0 key.
     */
    private int btnIds[] = {R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4, R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9};
    private TextView topMessage;
    private ImageView mPinStep1;
    private ImageView mPinStep2;
    private ImageView mPinStep3;
    private ImageView mPinStep4;
    /**
     * Count of wrong four-digit entries; only onPinLockInserted changes it and this class never
     * resets it.
     */
    private int attempt = 0;
    /**
     * Digits typed so far; each digit key appends one, the clear key trims one, and only reset
     * empties it.
     */
    public StringBuilder mPassword = new StringBuilder();
    private View linPinGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a LockScreenActivity, otherwise this cast throws ClassCastException.
        activity = (LockScreenActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_lock_pin, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for this fragment's onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items the activity already added so only the PIN menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_forget_pin, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_change_to_pattern);
        if (menuItem != null) {
            // Switching to pattern entry is offered only when a pattern is stored.
            menuItem.setVisible(LockSettings.LockSecurity.getPattern(activity) != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_forget) {
            // This fragment passes 1 to forgetPass and 0 to modeChange; PatternLockFragment passes
            // the opposite values.
            activity.forgetPass(1);
        } else if (item.getItemId() == R.id.menu_change_to_pattern) {
            activity.modeChange(0);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void initView(View v) {
        topMessage = (TextView) v.findViewById(R.id.pinTvTitle);
        linPinGroup = v.findViewById(R.id.pin_step_group);
        mPinStep1 = (ImageView) v.findViewById(R.id.pin_step_1);
        mPinStep2 = (ImageView) v.findViewById(R.id.pin_step_2);
        mPinStep3 = (ImageView) v.findViewById(R.id.pin_step_3);
        mPinStep4 = (ImageView) v.findViewById(R.id.pin_step_4);
        // clickListener is a field initialised at construction, so it is already set here even
        // though it is declared further down.
        v.findViewById(R.id.pin_unlock_clean).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_unlock_rtn).setOnClickListener(clickListener);
        topMessage.setText(getActivity().getString(R.string.enter_pin));
        initTheme(v);
        for (int i = 0; i < btnIds.length; i++) {
            v.findViewById(btnIds[i]).setOnClickListener(clickListener);
        }
    }

    private void initTheme(View v) {
        // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        float textSize = activity.getResources().getDimension(R.dimen.pin_text_size);
        for (int i = 0; i < btnIds.length; i++) {
            PinButton btn = (PinButton) v.findViewById(btnIds[i]);
            btn.setText("" + i);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        Drawable del = ContextCompat.getDrawable(activity, R.drawable.pin_unlock_ic_clear);
        ((PinButton) v.findViewById(R.id.pin_unlock_clean)).setPinDrawable(del);

        Drawable exit = ContextCompat.getDrawable(activity, R.drawable.pin_unlock_ic_prev);
        ((PinButton) v.findViewById(R.id.pin_unlock_rtn)).setPinDrawable(exit);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pin_unlock_clean) {
                // On an empty buffer nothing is deleted, but the indicators are still refreshed.
                if (mPassword.length() > 0) {
                    mPassword.delete(mPassword.length() - 1, mPassword.length());
                }
                onPwdChange(mPassword.toString());
            } else if (v.getId() == R.id.pin_unlock_rtn) {
                // This keypad key ends the attempt through the activity's failure path instead of
                // editing the input.
                activity.onFailed();
            } else {
                switch (v.getId()) {
                    case R.id.pin_btn1:
                        mPassword.append("1");
                        break;
                    case R.id.pin_btn2:
                        mPassword.append("2");
                        break;
                    case R.id.pin_btn3:
                        mPassword.append("3");
                        break;
                    case R.id.pin_btn4:
                        mPassword.append("4");
                        break;
                    case R.id.pin_btn5:
                        mPassword.append("5");
                        break;
                    case R.id.pin_btn6:
                        mPassword.append("6");
                        break;
                    case R.id.pin_btn7:
                        mPassword.append("7");
                        break;
                    case R.id.pin_btn8:
                        mPassword.append("8");
                        break;
                    case R.id.pin_btn9:
                        mPassword.append("9");
                        break;
                    case R.id.pin_btn0:
                        mPassword.append("0");
                        break;
                }
                onPwdChange(mPassword.toString());
            }
        }
    };

    public void onPwdChange(String password) {
        onStepChange(password.length());
        // Only a length of exactly 4 triggers the check; digits typed while the shake runs push
        // the buffer past 4 and go unchecked until reset clears them.
        if (password.length() == 4) {
            onPinLockInserted();
        }
    }

    private void onPinLockInserted() {
        String passLock = mPassword.toString();
        if (passLock.equals(LockSettings.LockSecurity.getPin(activity))) {
            activity.onSuccess();
        } else {
            attempt++;
            // With MAX_ATTEMPT 5, wrong entries one to five shake the row and the sixth calls
            // onFailed.
            if (attempt > MAX_ATTEMPT) {
                activity.onFailed();
            } else {
                shakeView(linPinGroup);
            }
        }
    }

    private void shakeView(final View v) {
        // Swings the row back and forth by up to 5 pixels along x; CycleInterpolator(5) repeats
        // the swing five times over 400 ms, about 80 ms per cycle.
        Animation shake = new TranslateAnimation(0, 5, 0, 0);
        shake.setInterpolator(new CycleInterpolator(5));
        shake.setDuration(400);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Buffer and indicators are cleared only once the shake ends, so all four dots
                // stay lit while it runs.
                reset();
            }
        });
        v.startAnimation(shake);
    }

    public void onStepChange(int stepCount) {
        mPinStep1.setSelected(false);
        mPinStep2.setSelected(false);
        mPinStep3.setSelected(false);
        mPinStep4.setSelected(false);
        // Counts above 4 match no case and leave all four indicators cleared.
        switch (stepCount) {
            case 0:
                break;
            case 1:
                mPinStep1.setSelected(true);
                break;
            case 2:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                break;
            case 3:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                break;
            case 4:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                mPinStep4.setSelected(true);
                break;
        }
    }

    public void reset() {
        // Clears the indicators and the typed digits; attempt is left unchanged.
        onStepChange(0);
        mPassword.delete(0, mPassword.length());
    }
}
