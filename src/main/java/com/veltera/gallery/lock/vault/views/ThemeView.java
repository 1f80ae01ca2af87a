/*
 * Paints a disc in the current colour, sized to the shorter side of the view, and overlays a
 * centred check icon when selected. A single static icon, bounded to its intrinsic size, is shared
 * across all instances. onMeasure keeps rect equal to the measured size so onDraw can centre both
 * shapes.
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

public class ThemeView extends View {

	private static Drawable drawable;
	private Paint paint;
	private Rect rect;
	private boolean selected;

	public ThemeView(Context context) {
		super(context);
		init();
	}

	public ThemeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ThemeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ThemeView(Context context, AttributeSet attrs, int defStyleAttr,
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
		// Example: a 100 × 120 view gets a radius-50 circle centred at (50, 60), and a 24 × 24
		// icon is translated to (38, 48).
		int min = rect.width() > rect.height() ? rect.height() : rect.width();
		canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), min / 2.0f,
				paint);
		if (selected) {
			if (drawable != null) {
				// The canvas state is saved and restored so the translation applies only to the
				// icon.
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
