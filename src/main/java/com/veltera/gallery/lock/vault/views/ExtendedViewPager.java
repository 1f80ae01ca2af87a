package com.veltera.gallery.lock.vault.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that leaves a drag to a zoomed TouchImageView while the image can still pan that way.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A finger moving right (dx > 0) asks the image to show more of its left side.
        if (v instanceof TouchImageView)
            return ((TouchImageView) v).canScrollHorizontally(-dx);
        return super.canScroll(v, checkV, dx, x, y);
    }
}
