// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage): OpenGL does not run here, so it keeps the image, filter and surface it is handed and draws nothing; only the members this app calls.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

/**
 * Holds the source image and the current filter. A "filtered" result is an unchanged copy of the
 * source, since no shader runs.
 */
public class GPUImage {

    private final Context context;
    private GLSurfaceView glSurfaceView;
    private GPUImageFilter filter;
    private Bitmap currentBitmap;
    private ScaleType scaleType = ScaleType.CENTER_CROP;
    private float backgroundRed;
    private float backgroundGreen;
    private float backgroundBlue;

    public GPUImage(Context context) {
        this(context, false);
    }

    /**
     * The flag is used by the app's view for layout-editor previews; with no GL it changes
     * nothing here.
     */
    public GPUImage(Context context, boolean editMode) {
        this.context = context;
        this.filter = new GPUImageFilter();
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
    }

    public void setBackgroundColor(float red, float green, float blue) {
        backgroundRed = red;
        backgroundGreen = green;
        backgroundBlue = blue;
    }

    /**
     * Nothing is rendered, so there is nothing to redraw.
     */
    public void requestRender() {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setImage(Bitmap bitmap) {
        currentBitmap = bitmap;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void deleteImage() {
        currentBitmap = null;
    }

    /**
     * Returns a mutable ARGB_8888 copy of the source image (the caller may draw on or recycle
     * it), or null when no image is set.
     */
    public Bitmap getBitmapWithFilterApplied() {
        if (currentBitmap == null) {
            return null;
        }
        return currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * The source image's pixels, row by row, as ARGB ints.
     */
    public IntBuffer getIntBufferWithFilterApplied() {
        int width = currentBitmap.getWidth();
        int height = currentBitmap.getHeight();
        int[] pixels = new int[width * height];
        currentBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return IntBuffer.wrap(pixels);
    }

    public enum ScaleType {CENTER_INSIDE, CENTER_CROP}
}
