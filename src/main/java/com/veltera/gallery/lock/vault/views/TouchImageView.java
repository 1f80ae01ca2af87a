/*
 * Shows an image fitted inside the view and lets the user zoom it by pinch or double tap, and pan
 * it with the fingers while it is zoomed. One matrix holds the image's scale and offset, and zoom
 * tracks that scale relative to the fitted one. Both gestures go through zoomTo, which keeps zoom
 * between 1 and MAX_ZOOM. Every matrix change passes through apply, which limits the offset before
 * handing the matrix to the view. A new drawable or a new view size resets the fit.
 * canScrollHorizontally lets ExtendedViewPager pass a drag to the image while there is still
 * hidden content on that side.
 */
package com.veltera.gallery.lock.vault.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageView fitted to its size that zooms by pinch or double tap and pans while zoomed.
 * Taps go to the listener set with setOnDoubleTapListener.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f, DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix matrix = new Matrix();
    /**
     * A scratch array for reading and writing the matrix values, reused on every call.
     */
    private final float[] m = new float[9];
    /** Zoom relative to the fitted image: 1 is fitted. */
    private float zoom = 1f;
    /**
     * The pointers' centre from the previous touch event; each pan moves the image by the
     * difference from it.
     */
    private float lastX, lastY;
    private GestureDetector.OnDoubleTapListener tapListener;
    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Once a pinch begins, the parent, such as the pager, can no longer take over the
                // touch stream.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so multiplying it into zoom
                // adds up over the whole pinch; zoomTo then clamps the result.
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return tapListener != null ? tapListener.onSingleTapConfirmed(e) : performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A listener that returns true keeps the double tap for itself. Otherwise the tap
                // toggles: any zoom above 1 goes back to the fitted size, and the fitted size goes
                // to 2.5 around the tap point.
                if (tapListener == null || !tapListener.onDoubleTap(e))
                    zoomTo(zoom > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return tapListener != null && tapListener.onDoubleTapEvent(e);
            }
        });
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        tapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // fit returns early while the view has no size yet; onSizeChanged fits the image later.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** True when the zoomed image has hidden content on that side (negative: left). */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        // At zoom 1 the image fits inside the view, so the pager gets every horizontal drag.
        if (d == null || zoom <= 1f)
            return false;
        matrix.getValues(m);
        float x = m[Matrix.MTRANS_X], w = d.getIntrinsicWidth() * m[Matrix.MSCALE_X];
        // A half-pixel margin absorbs float rounding after bound has put an edge exactly on the
        // view border. For example, in a 1080 wide view, an image 2000 wide at x = -920 can scroll
        // left, but its right edge at 1080 is not past 1080.5, so it cannot scroll right.
        return direction < 0 ? x < -0.5f : x + w > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        scaler.onTouchEvent(e);
        gestures.onTouchEvent(e);
        // Pan by the movement of the pointers' centre, leaving out a pointer going up.
        int action = e.getActionMasked();
        // On ACTION_POINTER_UP the lifting pointer is still in the event. Leaving it out puts the
        // centre where the remaining fingers are, so the next move does not jump.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
        float sx = 0, sy = 0;
        int n = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (i != skip) {
                sx += e.getX(i);
                sy += e.getY(i);
                n++;
            }
        }
        if (n == 0)
            return true;
        sx /= n;
        sy /= n;
        // Only move events pan, and only when zoomed in. Down and pointer events just record the
        // centre, so the first move is measured from the press point.
        if (action == MotionEvent.ACTION_MOVE && zoom > 1f) {
            matrix.postTranslate(sx - lastX, sy - lastY);
            apply();
        }
        lastX = sx;
        lastY = sy;
        return true;
    }

    private void zoomTo(float target, float fx, float fy) {
        // For example, at zoom 2.5 a scale factor of 2 asks for 5, which is clamped to 4, so the
        // matrix is scaled by 1.6.
        target = Math.max(1f, Math.min(MAX_ZOOM, target));
        float f = target / zoom;
        zoom = target;
        // Scaling about the focus point keeps the image point under the fingers in place, until
        // apply bounds the offset.
        matrix.postScale(f, f, fx, fy);
        apply();
    }

    /** Fits the whole image in the view, centred. */
    private void fit() {
        Drawable d = getDrawable();
        // Null while the super constructor sets an image from attributes.
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        // For example, a 1080 by 1920 view and a 4000 by 3000 image give min(0.27, 0.64) = 0.27.
        // The width then fills the view, and apply centres the image, which is 810 pixels tall,
        // vertically.
        float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(s, s);
        zoom = 1f;
        apply();
    }

    /** Keeps the image centred on an axis it does not fill, and its edges outside the view otherwise. */
    private void apply() {
        Drawable d = getDrawable();
        if (d != null) {
            matrix.getValues(m);
            m[Matrix.MTRANS_X] = bound(m[Matrix.MTRANS_X], getWidth(), d.getIntrinsicWidth() * m[Matrix.MSCALE_X]);
            m[Matrix.MTRANS_Y] = bound(m[Matrix.MTRANS_Y], getHeight(), d.getIntrinsicHeight() * m[Matrix.MSCALE_Y]);
            matrix.setValues(m);
        }
        setImageMatrix(matrix);
    }

    private static float bound(float trans, float view, float content) {
        // Content smaller than the view is centred; for example, a view 1920 tall with content 810
        // tall gives an offset of 555.
        if (content <= view)
            return (view - content) / 2;
        // Larger content keeps its offset between view - content and 0, so no gap opens at either
        // edge.
        return Math.max(view - content, Math.min(0, trans));
    }
}
