package com.veltera.gallery.lock.vault.views.pattern;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public final class UI {

    private UI() {
    }

    /**
     * A floating (dialog-themed) window on a large or extra-large screen is widened to a share of
     * the screen's shorter side, so its content is not squeezed to the dialog's minimum width.
     * Other windows are left alone.
     */
    public static void adjustDialogSizeForLargeScreens(Window window) {
        if (window == null || !window.isFloating())
            return;
        int size = window.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size != Configuration.SCREENLAYOUT_SIZE_LARGE && size != Configuration.SCREENLAYOUT_SIZE_XLARGE)
            return;
        DisplayMetrics dm = window.getContext().getResources().getDisplayMetrics();
        float share = size == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 0.6f : 0.8f;
        int width = (int) (Math.min(dm.widthPixels, dm.heightPixels) * share);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
