// Stand-in for ExoMedia 2.x's EMPlaylistManager, which no registry serves in a matching version: holds a list and an
// index; plays a video item in the given EMVideoView and hands an audio item to the media service.
package com.devbrackets.android.exomedia.manager;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.devbrackets.android.exomedia.EMVideoView;
import com.devbrackets.android.exomedia.service.EMPlaylistService;

import java.util.ArrayList;
import java.util.List;

public abstract class EMPlaylistManager<I extends EMPlaylistManager.PlaylistItem> {
    public enum MediaType {
        AUDIO, VIDEO, AUDIO_AND_VIDEO
    }

    public interface PlaylistItem {
        String getMediaUrl();

        String getTitle();

        boolean isVideo();
    }

    private List<I> items = new ArrayList<>();
    private int currentIndex;
    private long playlistId;
    private MediaType allowedType = MediaType.AUDIO_AND_VIDEO;
    private EMVideoView videoView;

    protected abstract Application getApplication();

    protected abstract Class<? extends Service> getMediaServiceClass();

    public void setParameters(List<I> items, int startIndex) {
        this.items = items == null ? new ArrayList<I>() : items;
        currentIndex = Math.max(0, Math.min(startIndex, this.items.size() - 1));
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public void setAllowedMediaType(MediaType type) {
        allowedType = type;
    }

    public void setVideoView(EMVideoView videoView) {
        this.videoView = videoView;
    }

    public I getCurrentItem() {
        return currentIndex >= 0 && currentIndex < items.size() ? items.get(currentIndex) : null;
    }

    /** Plays the item at index unless its type is not allowed (or it is a video and no view is set). */
    public void play(int index, boolean startPaused) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        currentIndex = index;
        I item = items.get(index);
        MediaType type = item.isVideo() ? MediaType.VIDEO : MediaType.AUDIO;
        if (allowedType != MediaType.AUDIO_AND_VIDEO && allowedType != type) {
            return;
        }
        if (item.isVideo()) {
            if (videoView != null) {
                videoView.setVideoPath(item.getMediaUrl());
                if (!startPaused) {
                    videoView.start();
                }
            }
        } else {
            Intent intent = new Intent(getApplication(), getMediaServiceClass());
            intent.putExtra(EMPlaylistService.EXTRA_START_PAUSED, startPaused);
            getApplication().startService(intent);
        }
    }
}
