/*
 * Receives LoadMediaAsync results: onLoadAlbum comes first, then onLoad, whose exceptions the
 * caller catches and prints.
 */
package com.veltera.gallery.lock.vault.vault;

import com.veltera.gallery.lock.vault.model.AlbumItem;
import com.veltera.gallery.lock.vault.model.VaultItem;

import java.util.List;

public interface ILoadItemListener {
    void onLoad(List<VaultItem> items) throws Exception;
    void onLoadAlbum(List<AlbumItem> items);
}
