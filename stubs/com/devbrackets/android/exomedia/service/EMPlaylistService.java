// Stand-in for ExoMedia 2.x's EMPlaylistService, which no registry serves in a matching version: plays the manager's
// current audio item with a MediaPlayer and follows audio focus. Notification and lock-screen controls are not
// drawn (the app turns both off); their hooks are kept for subclasses.
package com.devbrackets.android.exomedia.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.devbrackets.android.exomedia.manager.EMPlaylistManager;

import java.io.IOException;

/**
 * Plays the manager's current audio item through a MediaPlayer. Each start command releases the
 * previous player, prepares the new one asynchronously, and starts it once audio focus is granted,
 * unless start-paused was asked. Completion or a data-source error stops the service. Focus loss
 * ducks or pauses playback, and regaining focus resumes it. None of the notification or
 * lock-screen hooks is ever called here.
 */
public abstract class EMPlaylistService<I extends EMPlaylistManager.PlaylistItem, M extends EMPlaylistManager<I>>
        extends Service implements AudioManager.OnAudioFocusChangeListener {
    public static final String EXTRA_START_PAUSED = "EMPlaylistService.startPaused";

    private MediaPlayer player;
    private AudioManager audioManager;
    private boolean pausedForFocus;

    protected abstract int getNotificationId();

    protected abstract float getAudioDuckVolume();

    protected abstract M getMediaPlaylistManager();

    protected abstract PendingIntent getNotificationClickPendingIntent();

    protected abstract boolean getNotificationsEnabled();

    protected abstract boolean getLockScreenEnabled();

    protected abstract Bitmap getDefaultLargeNotificationImage();

    protected abstract Bitmap getDefaultLargeNotificationSecondaryImage();

    protected abstract int getNotificationIconRes();

    protected abstract int getLockScreenIconRes();

    protected abstract void updateLargeNotificationImage(int closeWidth, I currentItem);

    protected abstract void updateLockScreenArtwork(I currentItem);

    protected abstract Bitmap getLockScreenArtwork();

    protected abstract Bitmap getLargeNotificationImage();

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final I item = getMediaPlaylistManager().getCurrentItem();
        releasePlayer();
        if (item == null || item.isVideo()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        final boolean startPaused = intent != null && intent.getBooleanExtra(EXTRA_START_PAUSED, false);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (!startPaused && audioManager.requestAudioFocus(EMPlaylistService.this,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mp.start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopSelf();
            }
        });
        try {
            player.setDataSource(item.getMediaUrl());
            player.prepareAsync();
        } catch (IOException e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onAudioFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            onAudioFocusGained();
        } else {
            onAudioFocusLost(change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        }
    }

    /** Restores full volume and resumes what a focus loss paused. */
    public boolean onAudioFocusGained() {
        if (player == null) {
            return false;
        }
        player.setVolume(1f, 1f);
        if (pausedForFocus) {
            pausedForFocus = false;
            player.start();
        }
        return true;
    }

    /** Ducks to getAudioDuckVolume() when allowed, otherwise pauses. */
    public boolean onAudioFocusLost(boolean canDuckAudio) {
        if (player == null || !player.isPlaying()) {
            return false;
        }
        if (canDuckAudio) {
            player.setVolume(getAudioDuckVolume(), getAudioDuckVolume());
        } else {
            player.pause();
            pausedForFocus = true;
        }
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            pausedForFocus = false;
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
