/*
 * Base screen that keeps GalleryLockerApp pointed at the visible activity, applies the theme, and
 * reports each start and stop to BaseApplication through bind and unbind so it can count visible
 * screens. onStop records whether the stop is an orientation change.
 * onRetainCustomNonConfigurationInstance hands that flag to the recreated instance, and onCreate
 * reads it back so its onStart skips bind. The old instance also skipped unbind, so the count
 * stays balanced across a rotation.
 */
package com.veltera.gallery.lock.vault;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.veltera.gallery.lock.vault.theme.ThemeUtils;
import com.veltera.gallery.lock.vault.vault.StorageUtils;

@SuppressLint("NewApi")
public abstract class BaseActivity extends AppCompatActivity {

	private BaseApplication mApplication;
	/**
	 * When true, onStop unbinds even on a rotation and leaves mRotated false, so the next instance
	 * binds again.
	 */
	private boolean mTreatRotationAsAppPause = false;
	private boolean mRotated;

	protected int myTheme = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GalleryLockerApp.setMyActivity(this);
		myTheme = ThemeUtils.onActivityCreateSetTheme(this);
		mApplication = (BaseApplication) getApplication();

		// Null on a fresh launch; after recreation it holds the flag saved by
		// onRetainCustomNonConfigurationInstance.
		final Boolean nonConfigState = (Boolean) getLastCustomNonConfigurationInstance();
		if (nonConfigState == null) {
			mRotated = false;
		} else {
			mRotated = nonConfigState;
		}

		if (StorageUtils.SystemUtil.isAndroid5()) {

			ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
					getResources().getString(R.string.app_name), BitmapFactory.decodeResource(
							this.getResources(), R.drawable.ic_launcher),
					ThemeUtils.fetchPrimaryColor(this));
			setTaskDescription(taskDescription);
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		GalleryLockerApp.setMyActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Another screen may have resumed and registered itself already.
		if (GalleryLockerApp.getCurrentActivity() == this) {
			GalleryLockerApp.setMyActivity(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Calling the superclass method directly bypasses any onBackPressed override in
			// subclasses.
			super.onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!mRotated) {
			mApplication.bind();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Reset first so the flag read in onCreate cannot leak into the value retained for the
		// next instance.
		mRotated = false;
		if (mTreatRotationAsAppPause) {
			mApplication.unbind();
		} else {
			mRotated = isBeingRotated();

			if (!mRotated) {
				mApplication.unbind();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean isBeingRotated() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isChangingConfigurations()) {
			int changingConfig = getChangingConfigurations();
			// Only the orientation bit counts: a change without it returns false, so the app
			// unbinds here and the new instance binds again.
			return (changingConfig & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION;
		}
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return mRotated ? Boolean.TRUE : Boolean.FALSE;
	}

	protected void setTreatRotationAsAppPause(boolean treatRotationAsAppPause) {
		mTreatRotationAsAppPause = treatRotationAsAppPause;
	}
}
