/*
 * Draws a filled circle in the paint colour, with a radius of half the view's shorter side, and
 * centres a check icon on it while selected. The icon is loaded once into a static field shared by
 * every instance, with bounds set to its intrinsic size. rect is refreshed on each measure pass
 * and read by onDraw.
 */
package com.veltera.gallery.lock.vault.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.veltera.gallery.lock.vault.R;

public class SelectView extends View {

	private static Drawable drawable;
	private Paint paint;
	private Rect rect;
	private boolean selected;

	public SelectView(Context context) {
		super(context);
		init();
	}

	public SelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SelectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SelectView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		if (drawable == null) {
			drawable = ContextCompat.getDrawable(getContext(),
					R.drawable.icon_check_light);
			if (drawable != null) {
				drawable.setBounds(new Rect(0, 0,
						drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight()));
			}
		}
		this.rect = new Rect();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		selected = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: an 80 × 60 view gets a radius-30 circle at (40, 30), and a 24 × 24 icon is
		// translated to (28, 18).
		int min = rect.width() > rect.height() ? rect.height() : rect.width();
		canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), min / 2.0f,
				paint);
		if (selected) {
			if (drawable != null) {
				// save and restoreToCount keep the translation from affecting later drawing on the
				// canvas.
				int rc = canvas.save();
				Rect dRect = drawable.getBounds();
				canvas.translate(rect.centerX() - dRect.width() / 2.0f,
						rect.centerY() - dRect.height() / 2.0f);
				drawable.draw(canvas);
				canvas.restoreToCount(rc);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	public void setColor(int color) {
		paint.setColor(color);
		postInvalidate();
	}

	@Override
	public void setSelected(boolean b) {
		selected = b;
		postInvalidate();
	}

}
