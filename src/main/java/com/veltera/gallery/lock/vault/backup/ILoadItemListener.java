/*
 * Receives the image and video item lists that LoadMediaAsync builds.
 */
package com.veltera.gallery.lock.vault.backup;

import com.veltera.gallery.lock.vault.model.VaultItem;

import java.util.List;

public interface ILoadItemListener{
	public void onLoad(List<VaultItem> images, List<VaultItem> videos)throws Exception;
}
