package com.veltera.gallery.lock.vault;

import android.app.Application;

/**
 * mBoundCount goes from 0 to 1 to fire onAppResume, and from 1 to 0 to fire onAppPause. Each
 * unbind must follow a bind, or the count drops below zero and the edges stop firing.
 */
public abstract class BaseApplication extends Application {
    private int mBoundCount = 0;

    /**
     * Registers a started activity; the first one brings the application to the foreground.
     */
    protected void bind() {
        if (mBoundCount == 0) {
            onAppResume();
        }

        mBoundCount++;
    }

    /**
     * Unregisters a stopped activity; when none remain the application goes to the background.
     */
    protected void unbind() {
        mBoundCount--;

        if (mBoundCount == 0) {
            onAppPause();
        }
    }

    /**
     * Called when the application goes from the background state to the foreground state.
     */
    protected abstract void onAppResume();

    /**
     * Called when the application goes from the foreground state to the background state.
     */
    protected abstract void onAppPause();
}
