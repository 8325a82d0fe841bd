/*
 * Draws a seek bar with a range of 0 to 360 as a horizontal gradient strip through the COLORS
 * stops, with a thumb drawable placed by progress. initialize runs from every constructor. It
 * fixes the range, loads the thumb and builds the gradient once. onDraw then recomputes both
 * bounds from the canvas size on each pass and draws them itself, without calling the superclass
 * drawing.
 */
package com.welrovik.ultrapop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultrapop.R;

public class ColoredSeekBar extends SeekBar {
    private static final String TAG = "logd";
    /**
     * The first and last stops are both Color.RED, so the two ends of the strip show the same
     * color.
     */
    public static final int[] COLORS = new int[]{Color.RED, Color.parseColor("#e5de55"), Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private float unit;
    private Drawable gradient;
    private Drawable thumb;

    public ColoredSeekBar(Context context) {
        super(context);
        initialize();
    }

    public ColoredSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ColoredSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private Drawable getGradient() {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, COLORS);
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setShape(GradientDrawable.RECTANGLE);
        return drawable;
    }

    private void initialize() {
        setMax(360);
        setProgress(360);
        thumb = getResources().getDrawable(R.drawable.thumb);
        gradient = getGradient();
        // unit is the value Utils.dpToPx returns for 4f. The strip is one unit tall, and the thumb
        // is two units wide and six units tall, both centered on the canvas middle.
        unit = Utils.dpToPx(4f, getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            gradient.setBounds(getPaddingLeft(),
                    (int) (canvas.getHeight() * 0.5f - unit * 0.5f),
                    canvas.getWidth() - getPaddingRight(),
                    (int) (canvas.getHeight() * 0.5f + unit * 0.5f));
            gradient.draw(canvas);
            // Example: progress 180 of 360, a 500-px canvas and 20 px of padding on each side give
            // shift 0.5 and shiftPx 0.5 * 460 + 20 = 250, the middle of the strip.
            float shift = (float) getProgress() / getMax();
            int shiftPx = (int) ((shift * (canvas.getWidth() - getPaddingRight() - getPaddingLeft())) + getPaddingLeft());
            Rect thumbBounds = new Rect((int) (shiftPx - unit), (int) (canvas.getHeight() * 0.5f - unit * 3), (int) (shiftPx + unit), (int) (canvas.getHeight() * 0.5f + unit * 3));
            thumb.setBounds(thumbBounds);
            thumb.draw(canvas);
        }
    }
}
