// Stand-in for GPUImage's GPUImageFilter (jp.co.cyberagent.android.gpuimage): a pass-through filter that keeps its intensity and runs no shader; only the members this app calls.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    private float intensity = 1f;

    public GPUImageFilter() {
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Frees the GL program and textures on a device; this stand-in holds none.
     */
    public void recycle() {
    }
}
