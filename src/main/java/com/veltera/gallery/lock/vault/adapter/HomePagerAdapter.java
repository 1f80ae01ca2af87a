package com.veltera.gallery.lock.vault.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.veltera.gallery.lock.vault.HomeActivity;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.fragments.VaultAlbumFragment;

/**
 * The home pager: page 0 holds the photo vault, page 1 the video vault.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    public HomePagerAdapter(HomeActivity activity, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return VaultAlbumFragment.getInstance(position);
    }

    @Override
    public int getCount() {
        return IConstants.MediaType.values().length;
    }

    /** "Photo Vault" or "Video Vault", from the matching MediaType. */
    @Override
    public CharSequence getPageTitle(int position) {
        return IConstants.MediaType.values()[position].toString();
    }
}
