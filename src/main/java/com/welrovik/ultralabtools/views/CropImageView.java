package com.welrovik.ultralabtools.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.welrovik.ultralabtools.utils.Utils;

/**
 * Image view with a crop frame over the image. Dragging inside the frame moves it, dragging near an
 * edge or a corner resizes it; the frame always stays on the image. The frame is free or keeps a
 * custom width:height ratio. The frame is kept in the bitmap's own pixels, so layout changes do not
 * move it.
 */
public class CropImageView extends AppCompatImageView {

    public enum CropMode {RATIO_FREE, RATIO_CUSTOM}

    /**
     * Told the crop size, in bitmap pixels, whenever the frame changes.
     */
    public interface SizeCallback {
        void onCropSizeChanged(RectF cropRect);
    }

    private enum Handle {NONE, MOVE, LEFT, TOP, RIGHT, BOTTOM, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM}

    private CropMode cropMode = CropMode.RATIO_FREE;
    // Width divided by height, used in RATIO_CUSTOM.
    private float customRatio = 1f;
    private SizeCallback sizeCallback;
    // Set from setImageDrawable, which the super constructor may call before the fields below exist.
    private Bitmap bitmap;
    // The frame, in bitmap pixels.
    private final RectF cropRect = new RectF();

    private final Matrix imageToView = new Matrix();
    private final Matrix viewToImage = new Matrix();
    private final RectF imageOnView = new RectF();
    private final RectF frameOnView = new RectF();

    private final Paint overlayPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float handleRadius;
    private float touchRadius;
    private float minFrameSize;

    private Handle handle = Handle.NONE;
    // Where the dragged handle was, minus where the finger was, in bitmap pixels.
    private float touchOffsetX;
    private float touchOffsetY;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The whole image must be visible for the frame to reach every part of it.
        setScaleType(ScaleType.FIT_CENTER);

        overlayPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(Utils.dpToPx(1.5f, getContext()));
        handlePaint.setColor(Color.WHITE);
        handleRadius = Utils.dpToPx(5, getContext());
        touchRadius = Utils.dpToPx(24, getContext());
        minFrameSize = Utils.dpToPx(48, getContext());

        resetFrame();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // Null while the super constructor runs; init() resets the frame then.
        if (cropRect != null) {
            resetFrame();
        }
    }

    /**
     * RATIO_FREE puts the frame around the whole image; RATIO_CUSTOM fits the largest frame of the
     * custom ratio in the middle.
     */
    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
        resetFrame();
    }

    /**
     * Switches to RATIO_CUSTOM with width:height, e.g. 16, 9.
     */
    public void setCustomRatio(int width, int height) {
        customRatio = (float) width / height;
        setCropMode(CropMode.RATIO_CUSTOM);
    }

    /**
     * The callback is told the current size at once when an image is shown, then on every change.
     */
    public void setSizeCallback(SizeCallback sizeCallback) {
        this.sizeCallback = sizeCallback;
        notifySize();
    }

    /**
     * The frame in the shown bitmap's pixels, as a new rect the caller may change.
     */
    public RectF getActualCropRect() {
        return new RectF(cropRect);
    }

    /**
     * The part of the bitmap inside the frame, or the shown bitmap itself when the frame covers all
     * of it. Null without a bitmap.
     */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        Rect rect = getPixelCropRect();
        if (rect.left == 0 && rect.top == 0 && rect.width() == bitmap.getWidth() && rect.height() == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect.isEmpty() || !updateMatrices()) {
            return;
        }
        imageOnView.set(0, 0, getImageWidth(), getImageHeight());
        imageToView.mapRect(imageOnView);
        frameOnView.set(cropRect);
        imageToView.mapRect(frameOnView);

        // Dim the image outside the frame.
        canvas.drawRect(imageOnView.left, imageOnView.top, imageOnView.right, frameOnView.top, overlayPaint);
        canvas.drawRect(imageOnView.left, frameOnView.bottom, imageOnView.right, imageOnView.bottom, overlayPaint);
        canvas.drawRect(imageOnView.left, frameOnView.top, frameOnView.left, frameOnView.bottom, overlayPaint);
        canvas.drawRect(frameOnView.right, frameOnView.top, imageOnView.right, frameOnView.bottom, overlayPaint);

        canvas.drawRect(frameOnView, framePaint);
        canvas.drawCircle(frameOnView.left, frameOnView.top, handleRadius, handlePaint);
        canvas.drawCircle(frameOnView.right, frameOnView.top, handleRadius, handlePaint);
        canvas.drawCircle(frameOnView.left, frameOnView.bottom, handleRadius, handlePaint);
        canvas.drawCircle(frameOnView.right, frameOnView.bottom, handleRadius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cropRect.isEmpty() || !updateMatrices()) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        viewToImage.mapPoints(point);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handle = findHandle(event.getX(), event.getY());
                if (handle == Handle.NONE) {
                    return false;
                }
                touchOffsetX = getHandleX() - point[0];
                touchOffsetY = getHandleY() - point[1];
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (handle == Handle.NONE) {
                    return false;
                }
                if (handle == Handle.MOVE) {
                    moveFrame(point[0] + touchOffsetX, point[1] + touchOffsetY);
                } else {
                    resizeFrame(point[0] + touchOffsetX, point[1] + touchOffsetY);
                }
                notifySize();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle = Handle.NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return true;
    }

    private int getImageWidth() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return 0;
        }
        return bitmap != null ? bitmap.getWidth() : drawable.getIntrinsicWidth();
    }

    private int getImageHeight() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return 0;
        }
        return bitmap != null ? bitmap.getHeight() : drawable.getIntrinsicHeight();
    }

    private void resetFrame() {
        int width = getImageWidth();
        int height = getImageHeight();
        if (width <= 0 || height <= 0) {
            cropRect.setEmpty();
        } else if (cropMode == CropMode.RATIO_CUSTOM) {
            float frameWidth = width;
            float frameHeight = width / customRatio;
            if (frameHeight > height) {
                frameHeight = height;
                frameWidth = height * customRatio;
            }
            cropRect.set((width - frameWidth) * 0.5f, (height - frameHeight) * 0.5f,
                    (width + frameWidth) * 0.5f, (height + frameHeight) * 0.5f);
        } else {
            cropRect.set(0, 0, width, height);
        }
        notifySize();
        invalidate();
    }

    /**
     * The frame rounded to whole pixels and kept inside the image: the size getCroppedBitmap cuts.
     */
    private Rect getPixelCropRect() {
        Rect rect = new Rect();
        cropRect.round(rect);
        rect.intersect(0, 0, getImageWidth(), getImageHeight());
        return rect;
    }

    private void notifySize() {
        if (sizeCallback != null && !cropRect.isEmpty()) {
            sizeCallback.onCropSizeChanged(new RectF(getPixelCropRect()));
        }
    }

    /**
     * Maps bitmap pixels to view pixels the way ImageView draws the drawable (padding, then the
     * image matrix, then the drawable's own density scale). False when there is nothing to map.
     */
    private boolean updateMatrices() {
        Drawable drawable = getDrawable();
        int width = getImageWidth();
        int height = getImageHeight();
        if (drawable == null || width <= 0 || height <= 0) {
            return false;
        }
        imageToView.set(getImageMatrix());
        imageToView.preScale((float) drawable.getIntrinsicWidth() / width, (float) drawable.getIntrinsicHeight() / height);
        imageToView.postTranslate(getPaddingLeft(), getPaddingTop());
        return imageToView.invert(viewToImage);
    }

    /**
     * Corners and edges answer within touchRadius of them, and inside the frame within a quarter
     * of its size at most, so a small frame can still be moved from its middle.
     */
    private Handle findHandle(float x, float y) {
        frameOnView.set(cropRect);
        imageToView.mapRect(frameOnView);
        RectF f = frameOnView;
        if (x < f.left - touchRadius || x > f.right + touchRadius || y < f.top - touchRadius || y > f.bottom + touchRadius) {
            return Handle.NONE;
        }
        float insideX = Math.min(touchRadius, f.width() * 0.25f);
        float insideY = Math.min(touchRadius, f.height() * 0.25f);
        boolean left = x < f.left + insideX;
        boolean right = x > f.right - insideX;
        boolean top = y < f.top + insideY;
        boolean bottom = y > f.bottom - insideY;
        if (left && top) return Handle.LEFT_TOP;
        if (right && top) return Handle.RIGHT_TOP;
        if (left && bottom) return Handle.LEFT_BOTTOM;
        if (right && bottom) return Handle.RIGHT_BOTTOM;
        if (left) return Handle.LEFT;
        if (right) return Handle.RIGHT;
        if (top) return Handle.TOP;
        if (bottom) return Handle.BOTTOM;
        return Handle.MOVE;
    }

    private boolean hasLeft() {
        return handle == Handle.LEFT || handle == Handle.LEFT_TOP || handle == Handle.LEFT_BOTTOM;
    }

    private boolean hasRight() {
        return handle == Handle.RIGHT || handle == Handle.RIGHT_TOP || handle == Handle.RIGHT_BOTTOM;
    }

    private boolean hasTop() {
        return handle == Handle.TOP || handle == Handle.LEFT_TOP || handle == Handle.RIGHT_TOP;
    }

    private boolean hasBottom() {
        return handle == Handle.BOTTOM || handle == Handle.LEFT_BOTTOM || handle == Handle.RIGHT_BOTTOM;
    }

    /**
     * The point of the frame the current handle drags: the side or corner it names, or the
     * top-left corner when the whole frame moves. An edge handle has no point along its edge, so
     * the centre stands in there.
     */
    private float getHandleX() {
        return hasLeft() || handle == Handle.MOVE ? cropRect.left : hasRight() ? cropRect.right : cropRect.centerX();
    }

    private float getHandleY() {
        return hasTop() || handle == Handle.MOVE ? cropRect.top : hasBottom() ? cropRect.bottom : cropRect.centerY();
    }

    private void moveFrame(float left, float top) {
        left = clamp(left, 0, getImageWidth() - cropRect.width());
        top = clamp(top, 0, getImageHeight() - cropRect.height());
        cropRect.offsetTo(left, top);
    }

    /**
     * Moves the dragged side or corner to (x, y) in bitmap pixels, keeping the frame on the image,
     * no smaller than minFrameSize on screen and, in RATIO_CUSTOM, at the custom ratio.
     */
    private void resizeFrame(float x, float y) {
        float width = getImageWidth();
        float height = getImageHeight();
        // Bitmap pixels per view pixel; FIT_CENTER scales both axes alike.
        float minSize = minFrameSize * viewToImage.mapRadius(1f);
        float minWidth = Math.min(minSize, width);
        float minHeight = Math.min(minSize, height);

        if (cropMode != CropMode.RATIO_CUSTOM) {
            if (hasLeft()) cropRect.left = clamp(x, 0, cropRect.right - minWidth);
            if (hasRight()) cropRect.right = clamp(x, cropRect.left + minWidth, width);
            if (hasTop()) cropRect.top = clamp(y, 0, cropRect.bottom - minHeight);
            if (hasBottom()) cropRect.bottom = clamp(y, cropRect.top + minHeight, height);
            return;
        }

        float ratio = customRatio;
        // The smallest frame of this ratio that is at least the minimum both ways.
        float minRatioWidth = Math.max(minWidth, minHeight * ratio);
        if ((hasLeft() || hasRight()) && (hasTop() || hasBottom())) {
            // Corner: the opposite corner stays put.
            float anchorX = hasLeft() ? cropRect.right : cropRect.left;
            float anchorY = hasTop() ? cropRect.bottom : cropRect.top;
            float frameWidth = Math.max(hasLeft() ? anchorX - x : x - anchorX, (hasTop() ? anchorY - y : y - anchorY) * ratio);
            float maxWidth = Math.min(hasLeft() ? anchorX : width - anchorX, (hasTop() ? anchorY : height - anchorY) * ratio);
            frameWidth = clamp(frameWidth, Math.min(minRatioWidth, maxWidth), maxWidth);
            float frameHeight = frameWidth / ratio;
            cropRect.left = hasLeft() ? anchorX - frameWidth : anchorX;
            cropRect.right = cropRect.left + frameWidth;
            cropRect.top = hasTop() ? anchorY - frameHeight : anchorY;
            cropRect.bottom = cropRect.top + frameHeight;
        } else if (hasLeft() || hasRight()) {
            // Side edge: the opposite edge stays, the height follows around the same centre.
            float anchorX = hasLeft() ? cropRect.right : cropRect.left;
            float centerY = cropRect.centerY();
            float frameWidth = hasLeft() ? anchorX - x : x - anchorX;
            float maxWidth = Math.min(hasLeft() ? anchorX : width - anchorX, height * ratio);
            frameWidth = clamp(frameWidth, Math.min(minRatioWidth, maxWidth), maxWidth);
            float frameHeight = frameWidth / ratio;
            cropRect.left = hasLeft() ? anchorX - frameWidth : anchorX;
            cropRect.right = cropRect.left + frameWidth;
            cropRect.top = clamp(centerY - frameHeight * 0.5f, 0, height - frameHeight);
            cropRect.bottom = cropRect.top + frameHeight;
        } else {
            // Top or bottom edge: the opposite edge stays, the width follows around the same centre.
            float anchorY = hasTop() ? cropRect.bottom : cropRect.top;
            float centerX = cropRect.centerX();
            float frameHeight = hasTop() ? anchorY - y : y - anchorY;
            float maxHeight = Math.min(hasTop() ? anchorY : height - anchorY, width / ratio);
            frameHeight = clamp(frameHeight, Math.min(minRatioWidth / ratio, maxHeight), maxHeight);
            float frameWidth = frameHeight * ratio;
            cropRect.top = hasTop() ? anchorY - frameHeight : anchorY;
            cropRect.bottom = cropRect.top + frameHeight;
            cropRect.left = clamp(centerX - frameWidth * 0.5f, 0, width - frameWidth);
            cropRect.right = cropRect.left + frameWidth;
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
