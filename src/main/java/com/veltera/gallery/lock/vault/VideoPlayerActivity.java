/*
 * Plays one video through the app-wide playlist manager. The intent gives either a plain path,
 * played at once, or the path of an encrypted file, which LoadVideo decrypts off the main thread
 * into a fixed temporary file before playback; with neither extra the screen closes. Once a
 * playable path is known it becomes a one-item playlist, the view is handed to the shared manager
 * and item 0 is played, and onPrepared starts the view. Subclasses supply onInit, which onCreate
 * calls in both branches.
 */
package com.veltera.gallery.lock.vault;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;

import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.exoplayer.MediaItem;
import com.veltera.gallery.lock.vault.exoplayer.PlaylistManager;
import com.veltera.gallery.lock.vault.vault.Encrypter;
import com.devbrackets.android.exomedia.EMVideoView;
import com.devbrackets.android.exomedia.manager.EMPlaylistManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays a single video through {@link EMVideoView} and {@link PlaylistManager},
 * decrypting it to a temporary file first when it is stored encrypted.
 */
public abstract class VideoPlayerActivity extends BaseActivity implements MediaPlayer.OnPreparedListener {
    /**
     * Id set on the one-item playlist in setupPlaylistManager.
     */
    public static final int PLAYLIST_ID = 6;

    protected EMVideoView emVideoView;
    protected PlaylistManager playlistManager;
    private MediaItem item;
    /**
     * Holds the plain path from the intent, or the decrypted copy's path once LoadVideo succeeds;
     * onDestroy deletes it only when a LoadVideo task was created, so a plain file given by path
     * is kept.
     */
    private String tempFilePath = null;
    private boolean external = false;

    private LoadVideo _loadVid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_activity);
        emVideoView = (EMVideoView) findViewById(R.id.video_play_activity_video_view);

        // The plain path plays at once, with onInit called before playback is set up; the
        // encrypted path is decrypted first, and onInit runs while decryption is still in
        // progress.
        if (getIntent().hasExtra("path")) {
            tempFilePath = getIntent().getStringExtra("path");
            onInit();
            initializeVideo(tempFilePath);
        } else if (getIntent().hasExtra("encryptedVid")) {
            String path = getIntent().getStringExtra("encryptedVid");
            _loadVid = new LoadVideo();
            _loadVid.execute(path);

            onInit();
        } else {
            finish();
        }
    }


    /**
     * item must be set before init, because setupPlaylistManager finishes the screen when it is
     * null.
     */
    private void initializeVideo(String path) {
        item = new MediaItem(path, "VideoPlayBack",true);
        init();
    }


    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onPause() {
        // Pausing here and in onStop keeps the video from playing on while the screen is hidden.
        if (emVideoView.isPlaying()) {
            emVideoView.pause();

        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (emVideoView.isPlaying()) {
            emVideoView.pause();
        }
        super.onStop();
    }

    /**
     * The decrypted copy lives no longer than the player: a decryption still running is cancelled
     * (its copy goes in onCancelled), a finished one's copy is deleted here. The shared manager lets
     * go of this screen's view, and the view's player is released.
     */
    @Override
    protected void onDestroy() {
        if (_loadVid != null) {
            _loadVid.cancel(true);
            if (tempFilePath != null)
                new File(tempFilePath).delete();
        }
        if (playlistManager != null)
            playlistManager.setVideoView(null);
        emVideoView.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins only once the view's player reports it is prepared.
        emVideoView.start();


    }

    /**
     * The prepared listener is attached before the manager is asked to play, so the callback that
     * starts the view comes back to this activity.
     */
    protected void init() {
        setupPlaylistManager();
        emVideoView.setOnPreparedListener(this);

        playlistManager.setVideoView(emVideoView);
        playlistManager.play(0, false);
    }

    private void setupPlaylistManager() {
        // The manager is shared across the app, so each call replaces its media type, item list
        // and playlist id with this screen's single video.
        playlistManager = GalleryLockerApp.getPlaylistManager();

        List<MediaItem> mediaItems = new LinkedList<>();

        if (item != null) {
            mediaItems.add(item);

            playlistManager.setAllowedMediaType(EMPlaylistManager.MediaType.VIDEO);
            playlistManager.setParameters(mediaItems, 0);
            playlistManager.setPlaylistId(PLAYLIST_ID);

        } else {
            finish();
        }

    }

    protected abstract void onInit();

    /**
     * Decrypts the file named by its single argument and returns the copy's path, or null when
     * that fails.
     */
    private class LoadVideo extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... files) {
            String decryptedPath = null;

            File tempPath = new File(IConstants._I_BASE_PATH + "/.temp");
            if (!tempPath.exists())
                tempPath.mkdirs();

            // The copy always has the same name, so any copy left from an earlier run is deleted
            // before decrypting.
            File tempFile = new File(tempPath, "temp1.mp4");
            if (tempFile.exists())
                tempFile.delete();

            File file = new File(files[0]);
            if (file.exists()) {
                // decryptedPath stays null when the source is missing or decrypt returns false,
                // and onPostExecute then closes the screen.
                if (Encrypter.getInstance().decrypt(file, tempFile))
                    decryptedPath = tempFile.getAbsolutePath();
            }
            return decryptedPath;
        }

        @Override
        protected void onPostExecute(String retParam) {
            super.onPostExecute(retParam);
            if (retParam != null) {
                tempFilePath = retParam;
                // Playback is set up only when external is false; the path is still kept so the
                // copy can be deleted in onDestroy.
                if (!external) {
                    initializeVideo(retParam);
                }
            } else {
                finish();
            }
        }

        @Override
        protected void onCancelled(String retParam) {
            // AsyncTask calls this instead of onPostExecute after cancel, passing doInBackground's
            // result, so a copy finished after onDestroy is still deleted.
            if (retParam != null)
                new File(retParam).delete();
        }
    }
}
