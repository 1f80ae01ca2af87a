/*
 * Draws a PIN keypad key: an inflated layout holding an image button and a white label, sized from
 * the screen height rather than from the parent. The constructor derives pinWidth and the
 * orientation. onFinishInflate adds the inflated layout centred as a square 1.3 times pinWidth on
 * each side. onMeasure fixes the view's own size from pinWidth. The label typeface is loaded once
 * into a static field and shared by all keys. In the layout editor none of this runs and pinWidth
 * stays 100.
 */
package com.veltera.gallery.lock.vault.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.R;

public class PinButton extends FrameLayout {
    private TextView pinText;
    private ImageButton pinBtn;
    private int pinWidth = 100;
    boolean landscape = false;
    private static Typeface tf;

    public PinButton(Context context) {
        this(context, null);
    }

    public PinButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            final Resources resources = context.getResources();
            final DisplayMetrics dm = resources.getDisplayMetrics();
            final int screenHeight = dm.heightPixels;
            final int screenWidth = dm.widthPixels;
            if (screenWidth < screenHeight) {
                landscape = false;

            } else {
                landscape = true;
            }
            // Example: a screen 1920 pixels tall gives 1920 × 0.8 / 5.2 ≈ 295. Orientation comes
            // from comparing the screen's width and height.
            pinWidth = (int) (screenHeight * 0.8f / 5.2f);
            if (tf == null)
            tf = Typeface.createFromAsset(context.getAssets(),
                    String.format("%s.ttf", "Roboto-Medium"));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {

            // Inflated with attachToRoot false so it can be added with explicit centred
            // LayoutParams. With pinWidth 295 the square is 383 pixels.
            final View layout = ((LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.layout_pin_button, this, false);
            pinBtn = (ImageButton) layout.findViewById(R.id.imgBtnPIN);
            pinText = ((TextView) layout.findViewById(R.id.tvTextPIN));

            pinText.setTextColor(Color.WHITE);
            if (tf != null)
                pinText.setTypeface(tf);
            else
                Log.e("TypeFace", "null");

            pinBtn.setBackgroundColor(Color.TRANSPARENT);
            int width = (int) (pinWidth * (1.3f));
            LayoutParams lps = new LayoutParams(width, width);
            lps.gravity = Gravity.CENTER;
            addView(layout, lps);

            invalidate();
        }
    }

    /**
     * The setters reach the children only after onFinishInflate has assigned them, because before
     * that they are null.
     */
    public void setPinDrawable(Drawable drawable) {
        if (pinBtn != null) {
            pinBtn.setImageDrawable(drawable);
            invalidate();
        }
    }

    public void setText(String text) {
        if (pinText != null) {
            pinText.setText(text);
        }
        invalidate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are replaced. With pinWidth 295, portrait gives 354 × 265 and
        // landscape gives 413 × 354.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int H;
        if (landscape) {

            H = (int) (pinWidth * 1.2f);
        } else
            H = (int) (pinWidth * 0.9f);

        int W = (int) (pinWidth * 1.4f);
        if (!landscape) {
            W = (int) (pinWidth * 1.2f);
        }

        setMeasuredDimension(W, H);
    }

    public void setTextColor(int color) {
        if (pinText != null) {
            pinText.setTextColor(color);
            invalidate();
        }

    }

    public void setTextSize(int unit, float size) {
        if (pinText != null) {
            pinText.setTextSize(unit, size);
        }
        invalidate();
    }

}
