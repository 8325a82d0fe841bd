// Stand-in for GPUImage's GPUImageLookupFilter (jp.co.cyberagent.android.gpuimage): keeps its lookup-table bitmap (second input), runs no shader.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLookupFilter extends GPUImageTwoInputFilter {

    public GPUImageLookupFilter() {
    }
}
