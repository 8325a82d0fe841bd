/*
 * Draws a white bar 8dp tall along the bottom edge of a horizontal scroll view and slides it under
 * whichever child is passed to setSelectedView. That call sets the target rectangle and starts a
 * repeating animator. Each tick moves the drawn rectangle toward the target by speed() pixels and
 * redraws, cancelling once it reaches or passes the target. onMeasure must run first, since the
 * bar's vertical position comes from the stored height.
 */
package com.welrovik.ultralabtools.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;

public class IndicatorScrollView extends HorizontalScrollView implements ValueAnimator.AnimatorUpdateListener {

	/**
	 * Static, so one lock is shared by every instance.
	 */
	private static final Object lock = new Object();
	private ValueAnimator animator;
	private RectF rectF;
	private RectF oldRectF;
	private RectF drawRectF;

	private int width;
	private int height;

	public IndicatorScrollView(Context context) {
		super(context);
		init();
	}

	public IndicatorScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndicatorScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public static float dpFromPx(final Context context, final float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	private void init() {
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);

		animator = ValueAnimator.ofFloat(0f, 1.f);
		animator.addUpdateListener(this);
		// The animated value is never read; a long duration with endless repeats only keeps ticks
		// coming until onAnimationUpdate cancels.
		animator.setDuration(10000);
		animator.setRepeatCount(Integer.MAX_VALUE);
	}

	public static float pxFromDp(final Context context, final float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void onAnimationUpdate(final ValueAnimator animator) {

		synchronized (lock) {
			if (oldRectF == null) {
				animator.cancel();
				return;
			} else {
				// drawRectF and oldRectF become the same object, so each step also moves the start
				// point and the next tick continues from where this one ended.
				this.drawRectF = oldRectF;
			}


			final int speed = speed();


			// Direction comes from comparing target and current left edges; the width is kept by
			// moving both edges by the same step.
			if (rectF.left > oldRectF.left) {

				drawRectF.left += speed;
				drawRectF.right += speed;


				if (drawRectF.left >= rectF.left) {
					drawRectF.left = rectF.left;
					drawRectF.right = rectF.right;
					animator.cancel();
				}
			} else {
				drawRectF.left -= speed;
				drawRectF.right -= speed;

				if (drawRectF.left <= rectF.left) {
					drawRectF.left = rectF.left;
					drawRectF.right = rectF.right;
					animator.cancel();
				}

			}

			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("logd", "onDraw : ");
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		if (drawRectF != null){
			canvas.drawRect(drawRectF, paint);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		width = getMeasuredWidth();
		height = getMeasuredHeight();
	}

	public void setSelectedView(final View view) {
		// The bar's current position (or, before any frame, the previous target) becomes the start
		// point. On the first call there is none, so the bar starts at the target and the first
		// frame snaps.
		this.oldRectF = this.drawRectF != null ? this.drawRectF : this.rectF;
		final int left = view.getLeft();
		final int right = view.getRight();

		// The target spans the child's left-to-right extent and the bottom 8dp; with density 2
		// that is height minus 16 to height.
		this.rectF = new RectF(left, height - pxFromDp(getContext(), 8), right, height);
		Log.d("logd", "setSelectedView : " + this.rectF);

		if (this.oldRectF == null) {
			this.oldRectF = this.rectF;
		}
		animator.start();
	}

	public int speed() {
		// One tenth of the remaining distance, so the bar eases out: 250 px away gives a step of
		// 25, while 5 px away truncates to 0 and is raised to 1.
		int speed = Math.abs((int)((rectF.left - drawRectF.left)/10));
		speed = ((speed <= 0)? 1 : speed);
		return speed;
	}
}
