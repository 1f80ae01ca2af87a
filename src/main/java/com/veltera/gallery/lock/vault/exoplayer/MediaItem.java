package com.veltera.gallery.lock.vault.exoplayer;

import com.devbrackets.android.exomedia.manager.EMPlaylistManager;

/**
 * One playlist entry: a local media file, its display title and whether it is a video.
 */
public class MediaItem implements EMPlaylistManager.PlaylistItem {
    private final String path;
    private final String title;
    private final boolean isVideo;

    public MediaItem(String path, String title, boolean isVideo) {
        this.path = path;
        this.title = title;
        this.isVideo = isVideo;
    }

    @Override
    public String getMediaUrl() {
        return path;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isVideo() {
        return isVideo;
    }
}
