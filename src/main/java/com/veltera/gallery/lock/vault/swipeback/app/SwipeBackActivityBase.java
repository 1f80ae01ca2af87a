package com.veltera.gallery.lock.vault.swipeback.app;

import com.veltera.gallery.lock.vault.swipeback.SwipeBackLayout;

/**
 * Implemented by activities whose content can be swiped away to close them.
 */
public interface SwipeBackActivityBase {
    /**
     * @return the SwipeBackLayout associated with this activity.
     */
    SwipeBackLayout getSwipeBackLayout();

    void setSwipeBackEnable(boolean enable);

    /**
     * Scroll out contents and finish the activity
     */
    void scrollToFinishActivity();
}
