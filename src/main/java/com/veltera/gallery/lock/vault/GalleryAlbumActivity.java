/*
 * Shows the device's image or video albums in a two-column grid, choosing the media kind from an
 * int extra where 0 means images and any other value means videos. On Honeycomb and later a
 * RevealBackgroundView expands from the tap point passed by startGalleryAlbumFromLocation, and
 * onStateChange keeps the content invisible until the reveal reports state 2. Albums arrive
 * asynchronously from LoadMediaAsync, whose callback fills the adapter and ends its loading state.
 * A RESULT_OK from request code 2 is passed back to the caller and closes this screen.
 */
package com.veltera.gallery.lock.vault;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;

import com.veltera.gallery.lock.vault.adapter.GalleryAlbumAdapter;
import com.veltera.gallery.lock.vault.adapter.IBaseAdapter;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.model.AlbumItem;
import com.veltera.gallery.lock.vault.model.VaultItem;
import com.veltera.gallery.lock.vault.swipeback.app.SwipeBackActivity;
import com.veltera.gallery.lock.vault.theme.ThemeUtils;
import com.veltera.gallery.lock.vault.vault.ILoadItemListener;
import com.veltera.gallery.lock.vault.vault.LoadMediaAsync;
import com.veltera.gallery.lock.vault.vault.StorageUtils;
import com.veltera.gallery.lock.vault.views.RevealBackgroundView;

import java.util.List;

public class GalleryAlbumActivity extends SwipeBackActivity implements
		RevealBackgroundView.OnStateChangeListener {

	private static String ARG_REVEAL_START_LOCATION = "location";

	private View root;

	private GalleryAlbumAdapter myAdapter;
	private RecyclerView recyclerView;
	private GridLayoutManager mLayoutManager;

	private RevealBackgroundView vRevealBackground;

	/**
	 * Default only; onCreate overwrites it from the media type extra before loading starts.
	 */
	private IConstants.V_MEDIA_TYPE fetchInfo = IConstants.V_MEDIA_TYPE.GALLERY_MEDIA_IMAGE;

	private int type = 0;
	private boolean isFinishs = false;

	private void setupRevealBackground(Bundle savedInstanceState) {
		if (vRevealBackground != null) {
			vRevealBackground.setFillPaintColor(ThemeUtils
					.fetchPrimaryDarkColor(this));
			vRevealBackground.setOnStateChangeListener(this);
			if (savedInstanceState == null) {

				// Set by startGalleryAlbumFromLocation as the screen point the reveal should grow
				// from.
				final int[] startingLocation = getIntent().getIntArrayExtra(
						ARG_REVEAL_START_LOCATION);
				vRevealBackground.getViewTreeObserver().addOnPreDrawListener(
						new ViewTreeObserver.OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								final int[] points;
								// An x of 0 is treated as no location, and the reveal starts from
								// the fixed point 200, 300 instead.
								if (startingLocation[0] == 0) {
									points = new int[] { 200, 300 };
								} else {
									points = new int[] { startingLocation[0],
											startingLocation[1] };
								}

								// Removed on its first call so the animation starts once, after
								// the view has been measured.
								vRevealBackground.getViewTreeObserver()
										.removeOnPreDrawListener(this);
								vRevealBackground.startFromLocation(points);
								return true;
							}
						});

			} else {

				// On recreation the animation is skipped and the background jumps straight to its
				// end state.
				vRevealBackground.setToFinishedFrame();
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Lets any exit transition run before finishing instead of closing at once.
		ActivityCompat.finishAfterTransition(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_album);
		AdsManager.getInstance().initBanner(this);

		root = findViewById(R.id.main_content);

		if (StorageUtils.SystemUtil.isAtLeastVersion(Build.VERSION_CODES.HONEYCOMB)) {
			vRevealBackground = (RevealBackgroundView) findViewById(R.id.vRevealBackground);
			setupRevealBackground(savedInstanceState);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		if (getIntent().hasExtra(IConstants.EXTRA_MEDIA_TYPE)) {
			type = getIntent().getIntExtra(IConstants.EXTRA_MEDIA_TYPE, 0);
		}

		if (type == 0) {
			fetchInfo = IConstants.V_MEDIA_TYPE.GALLERY_MEDIA_IMAGE;
		} else {
			fetchInfo = IConstants.V_MEDIA_TYPE.GALLERY_MEDIA_VIDEO;
		}

		myAdapter = new GalleryAlbumAdapter(this, type);

		mLayoutManager = new GridLayoutManager(this, 2);
		// With two columns, a grid item spanning 1 places two albums per row, while any other view
		// type spans 2 and fills the row alone.
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				// Grid items take one column, everything else spans the full row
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

		LoadMediaAsync.initLoadVaultAsync(this, fetchInfo,
				new ILoadItemListener() {

					@Override
					public void onLoad(List<VaultItem> datas) throws Exception {

					}

					@Override
					public void onLoadAlbum(List<AlbumItem> datas) {

						// Empty or null results add nothing, but loading is still cleared so the
						// list stops showing its loading state.
						if (datas != null && datas.size() > 0) {
							myAdapter.addItems(datas);
						}

						myAdapter.setLoading(false);
						myAdapter.refresh();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 2 with RESULT_OK forwards success to the caller and closes through the
		// transition; every other result only goes through the ad check.
		if (requestCode == 2
				&& resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			onBackPressed();
		}
		else {
			AdsManager.getInstance().shouldShowAds();
		}
	}

	public static void startGalleryAlbumFromLocation(int[] startingLocation,
			int currentItem, HomeActivity homeActivity) {

		Intent intent = new Intent(homeActivity, GalleryAlbumActivity.class);
		// currentItem becomes the media type, so 0 opens image albums and any other value opens
		// video albums.
		intent.putExtra(IConstants.EXTRA_MEDIA_TYPE, currentItem);
		intent.putExtra(ARG_REVEAL_START_LOCATION, startingLocation);
		homeActivity.startActivityForResult(intent, 21);
	}

	@Override
	public void onStateChange(int state) {
		// State 2 ends the reveal and shows the content; earlier states keep the content invisible
		// while the background animates.
		if (2 == state) {
			if (isFinishs) {
				overridePendingTransition(0, 0);
				finish();
			}
			else {
				root.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (isFinishs) {
				vRevealBackground.bringToFront();
			}
			else {
				root.setVisibility(View.INVISIBLE);
			}
		}
	}
}
