/*
 * Runs playlist playback of MediaItem entries on exomedia's playlist service, using the playlist
 * manager held by GalleryLockerApp. Notifications and lock-screen controls are both switched off
 * here, so the image and icon hooks hand the base service only fixed or empty values.
 */
package com.veltera.gallery.lock.vault.exoplayer.service;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.veltera.gallery.lock.vault.GalleryLockerApp;
import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.exoplayer.MediaItem;
import com.veltera.gallery.lock.vault.exoplayer.PlaylistManager;
import com.devbrackets.android.exomedia.listener.EMAudioFocusCallback;
import com.devbrackets.android.exomedia.service.EMPlaylistService;

public class AudioService extends EMPlaylistService<MediaItem, PlaylistManager> implements EMAudioFocusCallback {
    private static final int NOTIFICATION_ID = 0;

    /**
     * Volume level the base service reads through getAudioDuckVolume while ducking for audio
     * focus.
     */
    private static final float AUDIO_DUCK_VOLUME = 0.1f;

    /**
     * Neither bitmap is assigned anywhere in this class, since both update hooks below are empty,
     * so their getters return null.
     */
    private Bitmap largeNotificationImage;
    private Bitmap lockScreenArtwork;

    private Bitmap defaultLargeNotificationImage;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    protected float getAudioDuckVolume() {
        return AUDIO_DUCK_VOLUME;
    }

    @Override
    protected PlaylistManager getMediaPlaylistManager() {
        return GalleryLockerApp.getPlaylistManager();
    }

    @Override
    protected PendingIntent getNotificationClickPendingIntent() {
        // Returns null, so no PendingIntent is offered for a notification click.
        return null;
    }

    @Override
    protected boolean getNotificationsEnabled() {
        return false;
    }

    @Override
    protected boolean getLockScreenEnabled() {
        return false;
    }

    @Override
    protected Bitmap getDefaultLargeNotificationImage() {
        // Decodes the launcher icon only on the first call and reuses the cached bitmap
        // afterwards, so later requests skip the decode.
        if (defaultLargeNotificationImage == null) {
            defaultLargeNotificationImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }

        return defaultLargeNotificationImage;
    }

    @Nullable
    @Override
    protected Bitmap getDefaultLargeNotificationSecondaryImage() {
        return null;
    }

    @Override
    protected int getNotificationIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    protected int getLockScreenIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    protected void updateLargeNotificationImage(int closeWidth, MediaItem currentItem) {
    }

    @Override
    protected void updateLockScreenArtwork(MediaItem currentItem) {
    }

    @Nullable
    @Override
    protected Bitmap getLockScreenArtwork() {
        return lockScreenArtwork;
    }

    @Nullable
    @Override
    protected Bitmap getLargeNotificationImage() {
        return largeNotificationImage;
    }
}
