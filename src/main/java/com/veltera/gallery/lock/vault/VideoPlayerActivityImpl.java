package com.veltera.gallery.lock.vault;

import android.support.v7.app.ActionBar;
import android.view.WindowManager;

/**
 * The video player screen. VideoPlayerActivity decrypts the "encryptedVid" extra to its temp file
 * and plays it through the shared PlaylistManager; this sets the window up for watching.
 */
public class VideoPlayerActivityImpl extends VideoPlayerActivity {

    @Override
    protected void onInit() {
        // the screen stays on while this window is shown, and the video gets the whole of it
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
