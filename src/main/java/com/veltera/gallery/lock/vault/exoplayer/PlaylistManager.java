/*
 * Gives the exomedia playlist manager, typed to MediaItem, the application object from
 * GalleryLockerApp and AudioService as the service class that plays its media.
 */
package com.veltera.gallery.lock.vault.exoplayer;

import android.app.Application;
import android.app.Service;

import com.veltera.gallery.lock.vault.GalleryLockerApp;
import com.veltera.gallery.lock.vault.exoplayer.service.AudioService;
import com.devbrackets.android.exomedia.manager.EMPlaylistManager;

public class PlaylistManager extends EMPlaylistManager<MediaItem> {

    @Override
    protected Application getApplication() {
        return GalleryLockerApp.getApplication();
    }

    @Override
    protected Class<? extends Service> getMediaServiceClass() {
        return AudioService.class;
    }
}
