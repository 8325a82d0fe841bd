// Stand-in for GPUImage's Rotation enum (jp.co.cyberagent.android.gpuimage): only the constant this app uses.
package jp.co.cyberagent.android.gpuimage;

public enum Rotation {
    NORMAL
}
