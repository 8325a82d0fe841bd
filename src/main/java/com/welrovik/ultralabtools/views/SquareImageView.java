/*
 * Image view that can force a square measured size, picking the side length from the measured
 * width, the height, their average or the smaller of the two according to an XML attribute. It
 * also ignores recycled bitmaps and swallows errors thrown while drawing.
 */
package com.welrovik.ultralabtools.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.welrovik.ultralabtools.R;

public class SquareImageView extends AppCompatImageView {

	private final int NONE = -1;
	private final int BY_WIDTH = 0;
	private final int BY_HEIGHT = 1;
	private final int BY_AVERAGE = 2;
	private final int BY_MIN_VALUE = 3;

	/**
	 * The one-argument constructor skips initialize, so this default of 0 keeps it at BY_WIDTH;
	 * the XML paths default to NONE.
	 */
	private int orientation = 0;
	private int width;
	private int height;

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context, attrs);
	}

	private void initialize(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareImageView);
		this.orientation = a.getInt(R.styleable.SquareImageView_siv_orientation, NONE);

		a.recycle();

		this.setDrawingCacheEnabled(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Throwable thr) {
			// do nothing
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		height = getMeasuredHeight();
		width = getMeasuredWidth();

		// Values other than 0 to 3 match no case and keep the size from super.onMeasure.
		if (orientation != NONE) {
			switch (orientation) {
				case BY_WIDTH:
					setMeasuredDimension(width, width);
					break;
				case BY_HEIGHT:
					setMeasuredDimension(height, height);
					break;
				case BY_AVERAGE:
					// For 300 by 200 this gives 250 by 250; an odd sum truncates.
					setMeasuredDimension((int) ((height + width) * 0.5f), (int) ((height + width) * 0.5f));
					break;
				case BY_MIN_VALUE:
					setMeasuredDimension(Math.min(width, height), Math.min(width, height));
					break;
			}
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// A recycled bitmap is ignored and the current image stays; null still passes through.
		if (bm != null && bm.isRecycled()) {
			// do nothing
		} else {
			super.setImageBitmap(bm);
		}
	}
}
