/*
 * Wraps an activity's content so that it can be dragged away from the left edge. attachToActivity
 * must run first: it moves the decor view's first child into this layout and stores the activity.
 * ViewDragHelper, driven by DragCallback, moves that child; contentLeft tracks its offset for
 * onLayout and for the scrim in drawChild. Release or scrollToFinishActivity starts a settle
 * animation that the settle runnable repeats each frame, and once the content reaches the full
 * width, finishActivity ends the activity.
 */
package com.veltera.gallery.lock.vault.swipeback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds an activity's content. A drag from the left edge slides the content right; let go past
 * 0.3 of the width (or flung right) it slides out and the activity finishes, else it springs back.
 */
public class SwipeBackLayout extends FrameLayout {
    private static final float FINISH_FRACTION = 0.3f;
    /**
     * Scrim alpha when the content has not moved; drawChild lowers it in proportion to the offset.
     */
    private static final int SCRIM_ALPHA = 0x99;
    /** A release faster than this (dp/s) to the right finishes wherever the content is. */
    private static final int FLING_DP = 400;

    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View content;
    /**
     * Last left offset reported by the drag helper; it is read on every layout and draw.
     */
    private int contentLeft;
    private boolean enabled = true;
    /**
     * FLING_DP in pixels: at a density of 3, 400 dp/s becomes 1200 px/s.
     */
    private final float flingVelocity;

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            // continueSettling is true while the view is still moving, so the runnable reposts
            // itself each frame until the slide stops.
            if (dragHelper.continueSettling(false))
                ViewCompat.postOnAnimation(SwipeBackLayout.this, this);
        }
    };

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        flingVelocity = FLING_DP * getResources().getDisplayMetrics().density;
    }

    /** Moves the window's content into this layout and puts this layout in its place. */
    public void attachToActivity(Activity activity) {
        // An attached layout already has a parent, so a second call does nothing.
        if (getParent() != null)
            return;
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View child = decor.getChildAt(0);
        // The child must leave the decor view before addView, since a view can have only one
        // parent.
        decor.removeView(child);
        addView(child);
        content = child;
        // Index 0 puts this layout where the content was.
        decor.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setEnableGesture(boolean enable) {
        enabled = enable;
    }

    /** Slides the content out to the right, then finishes the activity. */
    public void scrollToFinishActivity() {
        // smoothSlideViewTo returns false when there is nothing to animate, so the activity
        // finishes at once.
        if (content != null && dragHelper.smoothSlideViewTo(content, content.getWidth(), content.getTop()))
            ViewCompat.postOnAnimation(this, settle);
        else
            finishActivity();
    }

    private void finishActivity() {
        // Both a finished slide and this method can get here; the isFinishing check ensures finish
        // runs only once, and the zero transition avoids a second exit animation after the slide.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return enabled && content != null && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled || content == null)
            return false;
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this layout.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A layout pass puts the child back at its layout position; the offset restores the drag.
        // With contentLeft 300 and the child back at 0, it moves by 300.
        super.onLayout(changed, left, top, right, bottom);
        // Keep a dragged content where it was.
        if (content != null)
            content.offsetLeftAndRight(contentLeft - content.getLeft());
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean ret = super.drawChild(canvas, child, drawingTime);
        // Dim the uncovered strip, less as the content moves out.
        if (child == content && contentLeft > 0) {
            // At 540 of 1080 px the alpha is 153 * 0.5, giving 76; shifting it into the top byte
            // gives black at that alpha.
            int alpha = (int) (SCRIM_ALPHA * (1 - (float) contentLeft / getWidth()));
            canvas.save();
            canvas.clipRect(0, 0, contentLeft, getHeight());
            canvas.drawColor(alpha << 24);
            canvas.restore();
        }
        return ret;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only drags that start at the left edge, see onEdgeDragStarted.
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (enabled && content != null)
                dragHelper.captureChildView(content, pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper accept horizontal motion as a drag.
            return child.getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Limits the content between its home position and one full width to the right.
            return Math.max(0, Math.min(child.getWidth(), left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeping the current top rules out any vertical movement.
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
            invalidate();
            // Finishing happens once the content is fully off screen; left > 0 keeps a zero-width
            // view from finishing at 0.
            if (left >= changedView.getWidth() && left > 0)
                finishActivity();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int w = releasedChild.getWidth();
            // With a width of 1080 the threshold is 324: released at 400 with no speed, the
            // content slides out; at 400 moving left, it returns; any rightward fling above
            // flingVelocity slides out wherever the content is.
            boolean out = xvel > flingVelocity || (xvel >= 0 && contentLeft > w * FINISH_FRACTION);
            dragHelper.settleCapturedViewAt(out ? w : 0, releasedChild.getTop());
            // settleCapturedViewAt only starts the animation; the settle runnable has to drive it
            // frame by frame.
            ViewCompat.postOnAnimation(SwipeBackLayout.this, settle);
        }
    }
}
