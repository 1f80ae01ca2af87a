/*
 * Full-screen viewer for a list of image paths passed in the intent extras "images" and "index".
 * Each path becomes a VaultItem in MyPagerAdapter. Each page loads its image through a private
 * Picasso instance that has ImageDecoder added as a request handler. Prev and next buttons step
 * through pages with wraparound, and a counter shows the position. The bottom bar and action bar
 * are shown or hidden by single taps, system UI visibility changes and a delayed mRunnable on
 * mHandler. Tap and visibility paths that show the controls schedule that runnable, and those that
 * hide them cancel it.
 */
package com.veltera.gallery.lock.vault;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.model.VaultItem;
import com.veltera.gallery.lock.vault.vault.ImageDecoder;
import com.veltera.gallery.lock.vault.views.ExtendedViewPager;
import com.veltera.gallery.lock.vault.views.TouchImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends BaseActivity implements GestureDetector.OnDoubleTapListener {
    private ExtendedViewPager pager;
    private MyPagerAdapter adapter;
    private LinearLayout linBottom;
    private ImageButton imgNext, imgPrev;
    private TextView tvCount;
    private ActionBar mActionBar;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setShowHideAnimationEnabled(true);

        Picasso picassoInstance = new Picasso.Builder(getApplicationContext()).addRequestHandler(new ImageDecoder()).build();
        List<String> items = getIntent().getStringArrayListExtra("images");
        // Starting page, which defaults to 0 when the extra is absent.
        cIndex = getIntent().getIntExtra("index", 0);

        pager = (ExtendedViewPager) findViewById(R.id.pager);
        linBottom = (LinearLayout) findViewById(R.id.linFullViewBottom);
        imgNext = (ImageButton) findViewById(R.id.imgNext);
        imgPrev = (ImageButton) findViewById(R.id.imgPrev);
        tvCount = (TextView) findViewById(R.id.textCount);
        adapter = new MyPagerAdapter(this, picassoInstance, items);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The counter is 1-based: position 2 of 5 items reads "3/5".
                tvCount.setText((position + 1) + "/" + adapter.getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Initial counter text for the starting page; for example, index 0 with 5 items shows
        // "1/5".
        tvCount.setText((cIndex + 1) + "/" + adapter.getCount());
        pager.setCurrentItem(cIndex);
        imgPrev.setOnClickListener(clicked);
        imgNext.setOnClickListener(clicked);
        init();
    }

    @Override
    protected void onDestroy() {
        // The viewer's own Picasso goes with it: its threads stop and its cache is dropped.
        adapter.picassoInstance.shutdown();
        super.onDestroy();
    }

    private int cIndex = 0;
    private View.OnClickListener clicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imgNext) {
                int index = pager.getCurrentItem();
                // Next wraps past the end: on page 4 of 5 the index becomes 5 and resets to 0.
                if (++index >= adapter.getCount())
                    index = 0;
                pager.setCurrentItem(index, true);
            } else if (view.getId() == R.id.imgPrev) {
                int index = pager.getCurrentItem();
                // Prev wraps before the start: from page 0 the index goes to -1 and becomes 4 when
                // there are 5 pages.
                if (--index < 0)
                    index = adapter.getCount() - 1;
                pager.setCurrentItem(index, true);
            }

            // Any button press restarts the 2-second auto-hide countdown, removing a pending one
            // first so only one stays queued.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 2000);
        }
    };
    private Handler mHandler = new Handler();

    @SuppressLint("NewApi")
    private void init() {
        final View decorView = getWindow().getDecorView();
        // Below Ice Cream Sandwich nothing is dimmed, no auto-hide is scheduled and no visibility
        // listener is set.
        if (IConstants.API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hideNavigationBar();
            mHandler.postDelayed(mRunnable, 3000);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // With LOW_PROFILE cleared, the controls show and auto-hide is scheduled for 2
                    // seconds later; with it set, they are hidden and any pending hide is
                    // cancelled.
                    if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
                        linBottom.setVisibility(View.VISIBLE);
                        if (mActionBar != null && !mActionBar.isShowing())
                            mActionBar.show();
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.postDelayed(mRunnable, 2000);
                    } else {
                        mHandler.removeCallbacks(mRunnable);
                        linBottom.setVisibility(View.GONE);
                        if (mActionBar != null && mActionBar.isShowing())
                            mActionBar.hide();
                    }
                }
            });
        }
    }

    /**
     * Auto-hide step that acts only while the bottom bar is visible, hiding both the bar and the
     * action bar.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (linBottom.getVisibility() == View.VISIBLE) {
                linBottom.setVisibility(View.GONE);
                if (mActionBar != null && mActionBar.isShowing())
                    mActionBar.hide();
            }
        }
    };

    @SuppressLint("NewApi")
    private void hideNavigationBar() {
        try {
            View decorView = getWindow().getDecorView();
            // Only LOW_PROFILE is requested, which dims the system bars; exceptions from
            // setSystemUiVisibility are ignored and leave the UI as it was.
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            decorView.setSystemUiVisibility(uiOptions);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Double taps are not consumed here.
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (linBottom.getVisibility() == View.VISIBLE) {
            linBottom.setVisibility(View.GONE);
            if (mActionBar != null && mActionBar.isShowing())
                mActionBar.hide();
            mHandler.removeCallbacks(mRunnable);
        } else {
            mHandler.removeCallbacks(mRunnable);
            linBottom.setVisibility(View.VISIBLE);
            if (mActionBar != null && !mActionBar.isShowing())
                mActionBar.show();
            mHandler.postDelayed(mRunnable, 3000);
        }
        return true;
    }

    /**
     * Static, so it holds no implicit reference to the outer activity; the activity it needs is
     * passed in explicitly.
     */
    private static class MyPagerAdapter extends PagerAdapter {
        private PhotoViewActivity activity;
        /**
         * Package-private so the activity's onDestroy can shut this Picasso instance down.
         */
        Picasso picassoInstance;
        List<VaultItem> mItems = new ArrayList<>();
        MyPagerAdapter(PhotoViewActivity activity, Picasso picassoInstance, List<String> items) {
            this.picassoInstance = picassoInstance;
            this.activity = activity;
            // Paths whose VaultItem constructor throws are dropped, so getCount can be lower than
            // the number of paths passed.
            for (String path : items) {
                try {
                    mItems.add(new VaultItem(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With a non-null root, the two-argument inflate attaches layout_image to a new
            // LinearLayout and returns that wrapper, so v is the view the container holds.
            View v = activity.getLayoutInflater().inflate(R.layout.layout_image, new LinearLayout(activity));
            TouchImageView img = (TouchImageView) v.findViewById(R.id.imgZoomView);
            // Registers the activity, which implements GestureDetector.OnDoubleTapListener, as the
            // image view's double-tap listener.
            img.setOnDoubleTapListener(activity);
            VaultItem item = mItems.get(position);
            // The load string joins the prefix, thumb path and rotation with colons and is handed
            // to the Picasso instance that has ImageDecoder added; the listener changes the
            // ViewSwitcher's displayed child.
            picassoInstance.load("ecrypted:" + item.getThumbPath() + ":" + item.getRotation()).into(img, new ImageLoadListener((ViewSwitcher) v.findViewById(R.id.viewSwicher)));

            container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object from instantiateItem is the wrapper view itself, so it is removed
            // directly; isViewFromObject relies on the same identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Returning null saves no adapter state.
            return null;
        }


        /**
         * Holds the ViewSwitcher on child 1 while loading and switches to child 0 once Picasso
         * reports success; on error only a log line is written, so child 1 stays shown.
         */
        private class ImageLoadListener implements com.squareup.picasso.Callback {
            private ViewSwitcher viewSwitcher;

            private ImageLoadListener(ViewSwitcher viewSwitcher) {
                this.viewSwitcher = viewSwitcher;
                this.viewSwitcher.setDisplayedChild(1);
            }

            @Override
            public void onError() {
                Log.e("ERROR", "onError");
            }

            @Override
            public void onSuccess() {
                try {
                    viewSwitcher.setDisplayedChild(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }
}
