/*
 * Builds the About screen: a toolbar with an up arrow, plus a rate button and a share button
 * tinted with the theme's primary color. onCreate sets the layout and toolbar, then calls
 * initViews. initViews builds the backgrounds and icon through createShapeDrawable and
 * createRoundDrawable, which both size in pixels via dpToPx. It then wires the two click handlers
 * to AppConsts.
 */
package com.veltera.gallery.lock.vault;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.veltera.gallery.lock.vault.common.AppConsts;
import com.veltera.gallery.lock.vault.swipeback.app.SwipeBackActivity;
import com.veltera.gallery.lock.vault.theme.ThemeUtils;
import com.veltera.gallery.lock.vault.vault.StorageUtils;

public class AboutActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Zero elevation draws the toolbar without a shadow.
        ViewCompat.setElevation(toolbar, 0);

        initViews();
    }

    @SuppressLint("NewApi")
    private void initViews() {
        int color = ThemeUtils.fetchPrimaryColor(this);
        // Two separate drawables are built because a StateListDrawable tracks the state of the
        // view it is attached to; one instance shared by both buttons would let a press on one
        // change both.
        Drawable d1 = createShapeDrawable(color);
        Drawable d2 = createShapeDrawable(color);
        // setBackground exists only from API 16, so older releases use setBackgroundDrawable; this
        // branch is why NewApi lint is suppressed on the method.
        if (StorageUtils.SystemUtil.isAtLeastVersion(Build.VERSION_CODES.JELLY_BEAN)) {
            findViewById(R.id.about_lin_rate).setBackground(d1);
            findViewById(R.id.about_lin_share).setBackground(d2);
        } else {
            findViewById(R.id.about_lin_rate).setBackgroundDrawable(d1);
            findViewById(R.id.about_lin_share).setBackgroundDrawable(d2);
        }

        ImageView img = (ImageView) findViewById(R.id.im_share);
        // MULTIPLY multiplies each icon pixel by the primary color, so white areas take the theme
        // color and dark areas stay dark.
        img.setColorFilter(ThemeUtils.fetchPrimaryColor(this), PorterDuff.Mode.MULTIPLY);

        // The play icon is drawn centered on top of a white circle outlined in the primary color.
        Drawable d3 = createRoundDrawable(color, R.drawable.google_play_1);
        ImageView im_play = (ImageView) findViewById(R.id.im_play);
        im_play.setImageDrawable(d3);

        findViewById(R.id.about_lin_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConsts.rateUs(AboutActivity.this);
            }
        });
        findViewById(R.id.about_lin_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConsts.shareApps(AboutActivity.this);
            }
        });
    }

    /**
     * Returns a pill-shaped background: both states have 25dp corners, a 1dp stroke and a white
     * fill. The default state outlines in the given color, and while pressed the outline uses the
     * fixed stroke color. The pressed entry must be added first because StateListDrawable picks
     * the first matching entry, and the empty state set matches everything.
     */
    private Drawable createShapeDrawable(int color) {
        GradientDrawable unSelected = new GradientDrawable();
        unSelected.setShape(GradientDrawable.RECTANGLE);
        int radius = dpToPx(25);
        int stroke = dpToPx(1);
        // Eight values give the x and y radius for each of the four corners, starting top-left and
        // going clockwise.
        unSelected.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        unSelected.setStroke(stroke, 0xffafafaf);
        unSelected.setColor(Color.WHITE);

        GradientDrawable selected = new GradientDrawable();
        selected.setShape(GradientDrawable.RECTANGLE);
        selected.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        selected.setStroke(stroke, color);
        selected.setColor(Color.WHITE);

        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, unSelected);
        sd.addState(new int[]{}, selected);
        return sd;
    }

    /**
     * Stacks two layers: an oval with a thin stroke in the given color, then the icon bitmap.
     * Gravity.CENTER keeps the icon at its natural size, centered, instead of stretching it to the
     * layer bounds.
     */
    private Drawable createRoundDrawable(int color, int iconRes) {
        int radius = dpToPx(28);
        int stroke = dpToPx(0.7f);
        // dpToPx truncates, so 0.7dp becomes 0 on a density-1.0 screen (0.7 × 1.0 = 0.7 → 0);
        // forcing 1 keeps the outline visible.
        if (stroke == 0) stroke = 1;

        GradientDrawable selected = new GradientDrawable();
        selected.setShape(GradientDrawable.OVAL);
        selected.setCornerRadius(radius);
        selected.setStroke(stroke, color);
        selected.setColor(Color.WHITE);

        BitmapDrawable d1 = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), iconRes));
        d1.setGravity(Gravity.CENTER);

        Drawable[] drawables = {selected, d1};
        LayerDrawable sd = new LayerDrawable(drawables);
        return sd;
    }

    /**
     * Converts dp to device pixels with the display density and truncates toward zero; at density
     * 2.0, 25dp gives 50px.
     */
    private int dpToPx(float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
        return (int) px;
    }
}
