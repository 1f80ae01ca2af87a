/*
 * Shows the vault's albums for one media type in a two-column grid and reloads them when asked.
 * getInstance stores the type in the arguments. onCreateView reads the type, registers with
 * HomeActivity as a refresh listener, and picks images for type 0 or videos for any other value.
 * It then starts an async load whose callback fills the adapter, clears its loading flag and
 * rebuilds the options menu. onRefresh clears the adapter and runs the same load again, and
 * onRefresh(boolean) only changes the adapter's album mode.
 */
package com.veltera.gallery.lock.vault.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltera.gallery.lock.vault.HomeActivity;
import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.adapter.IBaseAdapter;
import com.veltera.gallery.lock.vault.adapter.VaultAlbumAdapter;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.lazy.VaultImageLoader;
import com.veltera.gallery.lock.vault.model.AlbumItem;
import com.veltera.gallery.lock.vault.model.VaultItem;
import com.veltera.gallery.lock.vault.vault.ILoadItemListener;
import com.veltera.gallery.lock.vault.vault.LoadMediaAsync;

import java.util.List;

public class VaultAlbumFragment extends Fragment implements
		HomeActivity.IFragmentRefreshListener {
	private VaultAlbumAdapter myAdapter;
	private RecyclerView recyclerView;
	private GridLayoutManager mLayoutManager;
	private VaultImageLoader imageLoader;
	private int type = 0;
	private IConstants.V_MEDIA_TYPE fetchInfo = IConstants.V_MEDIA_TYPE.VAULT_MEDIA_IMAGE;

	/**
	 * The type goes into the argument bundle rather than a field, so it is still there when the
	 * system recreates the fragment.
	 */
	public static VaultAlbumFragment getInstance(int type) {
		VaultAlbumFragment fragment = new VaultAlbumFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.fragment_vault, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
		// Assumes the fragment was made through getInstance; otherwise getArguments returns null.
		type = getArguments().getInt("type");

		// The activity is cast to HomeActivity to register this fragment under its type, so the
		// fragment can only be hosted by that activity.
		imageLoader = VaultImageLoader.getInstance();
		((HomeActivity) getActivity()).addListener(type, this);
		// Only 0 selects images; any other type, such as 1, selects videos.
		if (0 == type) {
			fetchInfo = IConstants.V_MEDIA_TYPE.VAULT_MEDIA_IMAGE;
		} else {
			fetchInfo = IConstants.V_MEDIA_TYPE.VAULT_MEDIA_VIDEO;
		}
		myAdapter = new VaultAlbumAdapter(this, imageLoader, type);
		// Two spans: a grid cell fills one column, every other type spans both.
		mLayoutManager = new GridLayoutManager(getActivity(), 2);
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				// a grid cell takes one column, every other type the full row
				switch (myAdapter.getItemViewType(position)) {
				case IBaseAdapter.VIEW_TYPE_GRID:
					return 1;
				default:
					return 2;
				}
			}

		});
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(myAdapter);
		// Only onLoadAlbum does work here; the per-item onLoad callback is left empty because this
		// screen lists albums.
		LoadMediaAsync.initLoadVaultAsync(getActivity(), fetchInfo,
				new ILoadItemListener() {

					@Override
					public void onLoadAlbum(List<AlbumItem> datas) {
						// An empty or null result adds nothing, but the loading flag is still
						// cleared and the adapter refreshed.
						if (datas != null && datas.size() > 0) {
							myAdapter.addItems(datas);
						}
						myAdapter.setLoading(false);
						myAdapter.refresh();
						// Invalidating the menu makes the menu callbacks run again now that the
						// album list has changed.
						ActivityCompat.invalidateOptionsMenu(getActivity());
					}

					@Override
					public void onLoad(List<VaultItem> datas) throws Exception {
					}
				});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment's options menu callbacks are not called.
		setHasOptionsMenu(true);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 235 triggers a reload, and resultCode is not checked, so a cancelled
		// result also reloads.
		if (requestCode == 235) {
			this.onRefresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRefresh() {
		// Clearing first keeps the new load from adding its albums after the old ones.
		myAdapter.clearDatas();
		LoadMediaAsync.initLoadVaultAsync(getActivity(), fetchInfo,
				new ILoadItemListener() {

					@Override
					public void onLoadAlbum(List<AlbumItem> datas) {
						if (datas != null && datas.size() > 0) {
							myAdapter.addItems(datas);
						}
						myAdapter.setLoading(false);
						myAdapter.refresh();
						ActivityCompat.invalidateOptionsMenu(getActivity());
					}

					@Override
					public void onLoad(List<VaultItem> datas) throws Exception {
					}
				});

	}

	@Override
	public void onRefresh(boolean album) {
		// This can be called before onCreateView has created the adapter, so the null check skips
		// that case.
		if (myAdapter != null) {
			myAdapter.setAlbum(album);
		}
	}
}
