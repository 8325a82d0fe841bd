/*
 * Draws the image as usual. Then, while show is true and a drawable is set, it overlays the
 * watermark drawable in the image's bottom-right corner. The canvas is concatenated with the image
 * matrix, so the watermark is placed in the drawable's own pixel coordinates and scales and moves
 * with the image. showLogo toggles the flag and schedules a redraw.
 */
package com.welrovik.ultrapop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.welrovik.ultrapop.R;

public class LogoImageView extends AppCompatImageView {
    private boolean show;
    private static final String TAG = "logd";

    public LogoImageView(Context context) {
        super(context);
        show = true;
    }

    public LogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        show = true;
    }

    public LogoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        show = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (drawable != null && show) {
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            canvas.concat(getImageMatrix());
            Drawable mask = getResources().getDrawable(R.drawable.watermark);
            // The watermark is one eighth of the image width and sits 10 px in from the right and
            // bottom edges. Its height keeps its own aspect ratio through scaleCoef.
            float scaleCoef = w * 0.125f / mask.getIntrinsicWidth();
            int mask_h = (int) (h - 10 - mask.getIntrinsicHeight() * scaleCoef);
            Rect rect = new Rect((int) (w - 10 - w * 0.125f), mask_h, w - 10, h - 10);
            // Example: an 800 by 60 image and a 200 by 100 watermark give scaleCoef 0.5 and rect
            // 690, 0, 790, 50. Since 50 + 20 > 60, overflow is -10, and left and top become 700
            // and 10.
            if (rect.height() + 20 > drawable.getIntrinsicHeight()) {
                // overflow is negative here, so subtracting it moves left and top inward by it.
                int overflow = drawable.getIntrinsicHeight() - rect.height() - 20;
                rect.left -= overflow;
                rect.top -= overflow;
            }
            mask.setBounds(rect);
            mask.draw(canvas);
        }
    }

    public void showLogo(boolean show) {
        this.show = show;
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
