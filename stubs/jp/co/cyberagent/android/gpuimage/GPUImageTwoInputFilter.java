// Stand-in for GPUImage's GPUImageTwoInputFilter (jp.co.cyberagent.android.gpuimage): keeps its second input (bitmap or pixel buffer) and hue, runs no shader; only the members this app calls.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

public class GPUImageTwoInputFilter extends GPUImageFilter {

    private Bitmap bitmap;
    private IntBuffer buffer;
    private int bufferWidth;
    private int bufferHeight;
    private int hue;

    public GPUImageTwoInputFilter() {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Second input given as pixels of a width x height image.
     */
    public void setBitmap(IntBuffer buffer, int width, int height) {
        this.buffer = buffer;
        this.bufferWidth = width;
        this.bufferHeight = height;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }
}
