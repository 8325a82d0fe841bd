// Stand-in for GPUImage's GPUImageRenderer (jp.co.cyberagent.android.gpuimage): keeps the filter, image, rotation and scale type it is handed and draws nothing; only the members this app calls.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageRenderer {

    private final GPUImageFilter filter;
    private Bitmap image;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private GPUImage.ScaleType scaleType = GPUImage.ScaleType.CENTER_CROP;

    public GPUImageRenderer(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * With recycle set, a device uploads the bitmap to a texture and recycles it; here the bitmap
     * is kept as the image, so it is never recycled.
     */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        image = bitmap;
    }

    Bitmap getImage() {
        return image;
    }
}
