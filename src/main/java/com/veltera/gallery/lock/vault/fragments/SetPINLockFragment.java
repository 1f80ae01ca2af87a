/*
 * Collects a four-digit PIN twice on a keypad and hands it to SetLockActivity once both entries
 * match. Each digit click appends to mPassword. onPwdChange then redraws the four progress dots
 * and, at length four, runs onPinLockInserted, which switches between create and confirm modes.
 * Between steps startAgainAnim slides the dot group out, clears the buffer, retitles the screen
 * and slides the group back in, with bAnimIng blocking keypad input for that span. A mismatch
 * shakes the dots, returns to create mode and then runs the same slide sequence.
 */
package com.veltera.gallery.lock.vault.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.SetLockActivity;
import com.veltera.gallery.lock.vault.views.PinButton;

public class SetPINLockFragment extends Fragment {
    /**
     * Index order matters: initTheme labels the button at index i with the digit i, so pin_btn3
     * must sit at index 3 to show "3".
     */
    private int[] btnIds = {R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4,
            R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9};
    /**
     * Digits typed in the current step; cleared by reset() after each slide-out animation.
     */
    public StringBuilder mPassword = new StringBuilder();
    private SetLockActivity activity;
    private MODE currentMode = MODE.MODE_CREATE;
    private TextView topMessage;
    /**
     * First PIN entered, compared against the second entry in confirm mode; it is replaced, never
     * cleared, when the mode falls back to create.
     */
    private String enteredPin = null;
    private View linPinGroup;


    private ImageView mPinStep1;
    private ImageView mPinStep2;
    private ImageView mPinStep3;
    private ImageView mPinStep4;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While the slide animation runs, every key press, including delete, is dropped so the
            // buffer cannot change in the middle of a reset.
            if (!bAnimIng) { // ignore when anim playing
                if (v.getId() == R.id.pin_unlock_clean) {
                    // Delete on an empty buffer leaves it empty but still refreshes the dots.
                    if (mPassword.length() > 0) {
                        mPassword.delete(mPassword.length() - 1,
                                mPassword.length());
                    }
                    onPwdChange(mPassword.toString());
                } else if (v.getId() == R.id.pin_unlock_rtn) {
                    // Hands the cancel to the activity; initView sets this button invisible.
                    activity.onPinFailedToCreate();
                } else {
                    // Each digit button appends its digit, and the onPwdChange call below checks
                    // for the fourth one. Example: pressing 1, 9, 0, 5 leaves "1905" and triggers
                    // onPinLockInserted on the last press.
                    switch (v.getId()) {
                        case R.id.pin_btn0:
                            mPassword.append("0");
                            break;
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
                        default:
                            break;
                    }
                    onPwdChange(mPassword.toString());
                }
            }
        }
    };

    /**
     * Create mode asks for the first PIN, confirm mode for the repeat; it is called only after an
     * animation, so the layout's own title shows at first.
     */
    private String getTitleForMode(MODE mode) {
        return (mode == MODE.MODE_CREATE) ? getActivity().getResources().getString(R.string.select_first_pin) :
                getActivity().getResources().getString(R.string.confirm_pin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException unless the host is a SetLockActivity, which the
        // callbacks and resource lookups rely on.
        activity = (SetLockActivity) getActivity();

        View v = inflater.inflate(R.layout.fragment_lock_pin, container, false);
        initView(v);
        return v;
    }


    private void initView(View v) {
        topMessage = (TextView) v.findViewById(R.id.pinTvTitle);
        linPinGroup = v.findViewById(R.id.pin_step_group);
        mPinStep1 = (ImageView) v.findViewById(R.id.pin_step_1);
        mPinStep2 = (ImageView) v.findViewById(R.id.pin_step_2);
        mPinStep3 = (ImageView) v.findViewById(R.id.pin_step_3);
        mPinStep4 = (ImageView) v.findViewById(R.id.pin_step_4);
        initTheme(v);
        v.findViewById(R.id.pin_btn1).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn2).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn3).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn4).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn5).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn6).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn7).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn8).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn9).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn0).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_unlock_clean).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_unlock_rtn).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_unlock_rtn).setVisibility(View.INVISIBLE);
    }

    private void initTheme(View v) {
        // getDimension returns pixels, hence COMPLEX_UNIT_PX below, so the size is not scaled a
        // second time.
        float textSize = activity.getResources().getDimension(R.dimen.pin_text_size);
        for (int i = 0; i < btnIds.length; i++) {
            PinButton btn = (PinButton) v.findViewById(btnIds[i]);
            btn.setText(i + "");
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        Drawable del = ContextCompat.getDrawable(activity,
                R.drawable.pin_unlock_ic_clear);
        PinButton btnDel = (PinButton) v.findViewById(R.id.pin_unlock_clean);
        btnDel.setPinDrawable(del);

        Drawable exit = ContextCompat.getDrawable(activity,
                R.drawable.pin_unlock_ic_prev);
        PinButton btnExit = (PinButton) v.findViewById(R.id.pin_unlock_rtn);
        btnExit.setPinDrawable(exit);
    }

    public void onPwdChange(String password) {
        // change step set
        onStepChange(password.length());
        // Only exactly four digits complete an entry; in the first-entry case startAgainAnim then
        // blocks further input until reset() clears the buffer.
        if (password.length() == 4) {
            onPinLockInserted();
        }
    }

    private void onPinLockInserted() {
        // The first entry, or any entry after a mismatch has reset the mode to create, becomes the
        // new enteredPin and starts the confirm step. Example: 1234 then 1243 shakes and returns
        // to create, and the next four digits replace 1234.
        if (currentMode == MODE.MODE_CREATE || enteredPin == null) {
            currentMode = MODE.MODE_CONFIRM;
            enteredPin = mPassword.toString();
            startAgainAnim(linPinGroup);
        } else if (currentMode == MODE.MODE_CONFIRM && enteredPin != null) {
            String confirmPin = mPassword.toString();
            // A matching second entry is passed to the activity; the buffer and dots are left as
            // they are.
            if (confirmPin.equals(enteredPin)) {
                activity.onLockCreated(confirmPin);
            } else {
                currentMode = MODE.MODE_CREATE;
                shakeView(linPinGroup);
            }
        }
    }

    private void shakeView(View v) {
        // Moves the view 5 pixels along x; CycleInterpolator(5) swings it back and forth five
        // times within the 400 ms.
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

                // After the shake, the same slide-out and reset run as after the first entry,
                // clearing the wrong digits and showing the create title.
                startAgainAnim(linPinGroup);
            }
        });
        v.startAnimation(shake);

    }

    /**
     * Every dot is reset first, then the first stepCount dots are marked pressed; 2 fills dots one
     * and two, and any count outside 0..4 leaves all four empty.
     */
    public void onStepChange(int stepCount) {
        mPinStep1.setImageResource(R.drawable.white_pin_ic_normal);
        mPinStep2.setImageResource(R.drawable.white_pin_ic_normal);
        mPinStep3.setImageResource(R.drawable.white_pin_ic_normal);
        mPinStep4.setImageResource(R.drawable.white_pin_ic_normal);
        switch (stepCount) {
            case 0:
                // not input
                break;
            case 1:
                mPinStep1.setImageResource(R.drawable.w_pin_ic_press);
                break;
            case 2:
                mPinStep1.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep2.setImageResource(R.drawable.w_pin_ic_press);
                break;
            case 3:
                mPinStep1.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep2.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep3.setImageResource(R.drawable.w_pin_ic_press);
                break;
            case 4:
                mPinStep1.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep2.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep3.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep4.setImageResource(R.drawable.w_pin_ic_press);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the dots and the typed digits; reached only through onAnimEnd.
     */
    private void reset() {
        onStepChange(0);
        mPassword.delete(0, mPassword.length());
    }

    /**
     * True from the start of the slide-out until the slide-in ends; read by the click listener.
     */
    boolean bAnimIng = false;

    enum MODE {
        MODE_CREATE,
        MODE_CONFIRM
    }

    /**
     * Runs while the group is slid out, so the cleared dots and new title appear as it slides back
     * in; the caller has already set currentMode.
     */
    private void onAnimEnd() {
        reset();
        topMessage.setText(getTitleForMode(currentMode));
    }

    /**
     * Sets the input lock before starting, then chains the slide-in and the reset from the
     * slide-out's end callback.
     */
    private void startAgainAnim(final View view) {
        bAnimIng = true;
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.set_pin_right_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startEndAnim(view);
                onAnimEnd();
            }
        });
        view.startAnimation(animation);
    }


    private void startEndAnim(final View view) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.set_pin_in_anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Keypad input is re-enabled only here.
                bAnimIng = false;

            }
        });
        view.startAnimation(animation);
    }
}
