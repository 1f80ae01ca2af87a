/*
 * Draws nothing until startFromLocation is called, then grows a filled circle from the given
 * screen point until it reaches the view's farthest corner, and finally paints the whole view as a
 * rectangle. The state field decides what onDraw paints, and changeState is the single place it
 * moves, so the listener hears each real change once. setToFinishedFrame jumps straight to the
 * full fill without animating. The fill colour can be set at any time and takes effect on the next
 * draw.
 */
package com.veltera.gallery.lock.vault.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * A background filled by a circle that grows from a point until it covers the view.
 */
public class RevealBackgroundView extends View {
    /**
     * The three states, in the order they occur, are both what onDraw switches on and what is
     * passed to the listener.
     */
    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_FILL_STARTED = 1;
    public static final int STATE_FINISHED = 2;

    /**
     * Growth duration in milliseconds for the animator.
     */
    private static final int FILL_TIME = 400;

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_NOT_STARTED;
    private float centerX, centerY, radius;
    private OnStateChangeListener listener;

    public RevealBackgroundView(Context context) {
        super(context);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFillPaintColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /** Starts the fill from a point given in screen coordinates. */
    public void startFromLocation(int[] location) {
        int[] own = new int[2];
        getLocationOnScreen(own);
        // The view's own screen position is subtracted to get view-local coordinates; for example,
        // a point at (300, 500) with the view at (0, 200) gives a centre of (300, 300).
        centerX = location[0] - own[0];
        centerY = location[1] - own[1];
        float w = getWidth(), h = getHeight();
        // Distance to the farthest corner.
        float max = (float) Math.hypot(Math.max(centerX, w - centerX), Math.max(centerY, h - centerY));
        // The state is switched before the animator starts so that its first update frames are
        // drawn as a circle.
        changeState(STATE_FILL_STARTED);
        // The radius runs from 0 to the corner distance; for example, a centre of (300, 300) in a
        // 1080 by 1920 view gives hypot(780, 1620), about 1798, which covers every corner when the
        // animation ends.
        ValueAnimator animator = ValueAnimator.ofFloat(0, max).setDuration(FILL_TIME);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end the circle is replaced by a full rectangle, so no edge is left
                // unfilled by rounding.
                changeState(STATE_FINISHED);
            }
        });
        animator.start();
    }

    public void setToFinishedFrame() {
        changeState(STATE_FINISHED);
    }

    private void changeState(int newState) {
        // Calls that repeat the current state are dropped, so neither an invalidate nor a listener
        // callback happens for them.
        if (state == newState)
            return;
        state = newState;
        invalidate();
        if (listener != null)
            listener.onStateChange(newState);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_FINISHED)
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        else if (state == STATE_FILL_STARTED)
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
    }
}
