/*
 * Draws a seek bar as a row of vertical tick lines with a pill-shaped thumb that shows the current
 * progress number. onMeasure stores the measured size and calls generateLinesCoordinates. That
 * method builds the ticks, the thumb rectangle, the side padding and the bitmap the thumb is
 * painted into, so onDraw needs a measure pass first. On each draw, the leftmost share of ticks
 * matching progress/max uses the indicator color and the rest use dark gray. The thumb bitmap is
 * then repainted and set as the thumb before the superclass draws it.
 */
package com.welrovik.ultrapop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.welrovik.ultrapop.R;

import java.util.ArrayList;
import java.util.Collections;

public class CustomSeekBar extends SeekBar {
    private Paint pSlider;
    private Paint shadow;
    private Paint text;
    private RectF slider;
    private Paint stroke;
    private Paint strokeColor;

    private int height;
    private int width;
    private Canvas thumbCanvas;
    private Bitmap thumbBitmap;

    private ArrayList<Line> coordinates;

    public CustomSeekBar(Context context) {
        super(context);
        initialize();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Ticks are laid out from the center outward. Index 0 is the center line, and each later i
     * adds a pair at centerX plus and minus i * w. Every fifth pair spans h*2 to h*6 like the
     * center line, and the others span h*3 to h*5.
     */
    private void generateLinesCoordinates() {
        // A height of 80 gives h = 10 (integer division), and a width of 600 gives w = 20.
        float h = height / 8;
        float w = width / 30f;
        int i = 0;
        coordinates = new ArrayList<>();
        boolean keepGoing = true;
        float centerX = width / 2;
        while (keepGoing) {
            if (i == 0) {
                coordinates.add(new Line(centerX, h * 2, centerX, h * 6));
            } else {
                coordinates.add(new Line(centerX + i * w, i % 5 == 0 ? h * 2 : h * 3, centerX + i * w, i % 5 == 0 ? h * 6 : h * 5));
                coordinates.add(new Line(centerX - i * w, i % 5 == 0 ? h * 2 : h * 3, centerX - i * w, i % 5 == 0 ? h * 6 : h * 5));
            }
            // The loop stops once two more steps would reach the right edge. With width 600 (w =
            // 20, centerX = 300) it stops after i = 13, giving 1 + 2 * 13 = 27 lines.
            if (centerX + i * w + 2 * w >= width) {
                keepGoing = false;
            }
            i++;
        }
        // Sorting by startX puts the lines in left-to-right order, which onDraw relies on when it
        // colors a prefix of the list.
        Collections.sort(coordinates);
        // With h = 10 the thumb is 90 by 50 px.
        slider = new RectF(0, 0, h * 9, h * 5);
        // Half the thumb width as padding on each side keeps the whole thumb inside the view at
        // progress 0 and at max.
        setPadding((int) (slider.width() * 0.5), 0, (int) (slider.width() * 0.5), 0);
        // A transparent progress drawable hides the standard track, so only the ticks show.
        setProgressDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // A bitmap needs at least one pixel in each direction
        if (slider.width() >= 1 && slider.height() >= 1) {
            thumbBitmap = Bitmap.createBitmap((int) slider.width(), (int) slider.height(), Bitmap.Config.ARGB_8888);
            thumbCanvas = new Canvas(thumbBitmap);
        } else {
            thumbBitmap = null;
        }
    }

    private void initShadowPaint() {
        shadow = new Paint();
        shadow.setColor(Color.BLACK);
        shadow.setAntiAlias(true);
        shadow.setStyle(Paint.Style.STROKE);
        shadow.setStrokeWidth(pxFromDp(1));
    }

    private void initSliderPaint() {
        pSlider = new Paint();
        pSlider.setStyle(Paint.Style.FILL);
        pSlider.setAntiAlias(true);
        pSlider.setColor(Color.WHITE);
    }

    private void initStrokeColorPaint() {
        strokeColor = new Paint();
        strokeColor.setAntiAlias(true);
        strokeColor.setStyle(Paint.Style.STROKE);
        strokeColor.setStrokeWidth(pxFromDp(1));
        strokeColor.setColor(getResources().getColor(R.color.indicator_color));
    }

    private void initStrokePaint() {
        stroke = new Paint();
        stroke.setAntiAlias(true);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(pxFromDp(1));
        stroke.setColor(Color.DKGRAY);
    }

    private void initTextPaint() {
        text = new Paint();
        text.setAntiAlias(true);
        text.setColor(Color.BLACK);
    }

    private void initialize() {
        initSliderPaint();
        initStrokePaint();
        initTextPaint();
        initShadowPaint();
        initStrokeColorPaint();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawColor(getResources().getColor(R.color.black_transparent_80));
        if (slider.width() > 0 && slider.height() > 0 && thumbBitmap != null) {
            // Integer math: 27 lines at progress 50 of 100 give 27 * 50 / 100 = 13 colored lines,
            // the 13 leftmost.
            int colorScale = coordinates.size() * getProgress() / getMax();
            int i = 0;
            for (Line c : coordinates) {
                canvas.drawLine(c.startX, c.startY, c.stopX, c.stopY, i < colorScale ? strokeColor : stroke);
                i++;
            }
            // The white fill is drawn first and the outline over it. A radius of half the height
            // gives fully round ends.
            thumbCanvas.drawRoundRect(slider, slider.height() * 0.5f, slider.height() * 0.5f, pSlider);
            thumbCanvas.drawRoundRect(slider, slider.height() * 0.5f, slider.height() * 0.5f, shadow);
            String textStr = getProgress() + "";
            // The text size is the thumb height divided by scaledDensity.
            float size = pixelsToSp(slider.height());
            text.setTextSize(size);
            Rect bounds = new Rect();
            text.getTextBounds(textStr, 0, textStr.length(), bounds);
            float textHeight = bounds.height();
            float textWidth = text.measureText(textStr);
            // x centers the measured text width. y puts the baseline half the bounds height below
            // the thumb center, so the digits sit vertically centered.
            float x = slider.centerX() - textWidth / 2;
            float y = slider.centerY() + textHeight / 2;
            thumbCanvas.drawText(textStr, x, y, text);
            // A new BitmapDrawable wrapping the repainted bitmap becomes the thumb on every draw,
            // and super.onDraw then draws it.
            setThumb(new BitmapDrawable(getResources(), thumbBitmap));
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes come from the MeasureSpecs passed in, not from the dimensions super.onMeasure
        // settled on.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        generateLinesCoordinates();
    }

    /**
     * Dividing by scaledDensity makes the result follow the user's font scale as well as the
     * screen density.
     */
    public float pixelsToSp(float px) {
        return px / getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * The 1-unit stroke widths of the paints are converted through this.
     */
    public float pxFromDp(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * A tick segment in view pixels. Ordering compares startX alone.
     */
    private class Line implements Comparable<Line> {
        float startX, startY, stopX, stopY;

        public Line(float startX, float startY, float stopX, float stopY) {
            this.startX = startX;
            this.startY = startY;
            this.stopX = stopX;
            this.stopY = stopY;
        }

        @Override
        public int compareTo(Line another) {
            return Float.valueOf(startX).compareTo(another.startX);
        }

        @Override
        public String toString() {
            return "Line{" +
                    "startX=" + startX +
                    ", startY=" + startY +
                    ", stopX=" + stopX +
                    ", stopY=" + stopY +
                    '}';
        }
    }
}
