// Stand-in for GPUImage's GPUImageColorBurnBlendFilter (jp.co.cyberagent.android.gpuimage): a two-input blend mode that keeps its inputs and runs no shader.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorBurnBlendFilter extends GPUImageTwoInputFilter {

    public GPUImageColorBurnBlendFilter() {
    }
}
