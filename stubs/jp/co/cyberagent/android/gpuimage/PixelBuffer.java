// Stand-in for GPUImage's PixelBuffer (jp.co.cyberagent.android.gpuimage): an off-screen "render target" that hands back the renderer's image unfiltered, at the buffer's size; only the members this app calls.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class PixelBuffer {

    private final int width;
    private final int height;
    private GPUImageRenderer renderer;

    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(GPUImageRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * A new bitmap the caller owns (it may recycle it): the renderer's image copied, or scaled
     * when its size differs from the buffer's. Null when the renderer has no image.
     */
    public Bitmap getBitmap() {
        Bitmap image = renderer.getImage();
        if (image == null) {
            return null;
        }
        if (image.getWidth() == width && image.getHeight() == height) {
            return image.copy(Bitmap.Config.ARGB_8888, true);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
