// Stand-in for GPUImage's GPUImageExclusionBlendFilter (jp.co.cyberagent.android.gpuimage): a two-input blend mode that keeps its inputs and runs no shader.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExclusionBlendFilter extends GPUImageTwoInputFilter {

    public GPUImageExclusionBlendFilter() {
    }
}
