// Stand-in for GPUImage's GPUImageToneCurveFilter (jp.co.cyberagent.android.gpuimage): keeps its control points (read from Photoshop .acv curve files too) and hue, runs no shader; only the members this app calls.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {

    private PointF[] rgbCompositeControlPoints = identity();
    private PointF[] redControlPoints = identity();
    private PointF[] greenControlPoints = identity();
    private PointF[] blueControlPoints = identity();
    private int hue;

    public GPUImageToneCurveFilter() {
    }

    /**
     * The straight curve (0,0) - (0.5,0.5) - (1,1), which leaves a channel unchanged.
     */
    private static PointF[] identity() {
        return new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1f, 1f)};
    }

    /**
     * Reads an .acv file: big-endian shorts giving a version, the number of curves, then for each
     * curve its point count and (output, input) pairs in 0..255. The curves are, in order, the
     * RGB composite, red, green and blue; points are scaled to 0..1. A file that cannot be read
     * leaves the curves as they were.
     */
    public void setFromCurveFileInputStream(InputStream input) {
        try {
            DataInputStream in = new DataInputStream(input);
            in.readShort(); // version
            int curveCount = in.readShort();
            PointF[][] curves = new PointF[curveCount][];
            for (int i = 0; i < curveCount; i++) {
                int pointCount = in.readShort();
                PointF[] points = new PointF[pointCount];
                for (int j = 0; j < pointCount; j++) {
                    float y = in.readShort() / 255f;
                    float x = in.readShort() / 255f;
                    points[j] = new PointF(x, y);
                }
                curves[i] = points;
            }
            if (curveCount > 0) rgbCompositeControlPoints = curves[0];
            if (curveCount > 1) redControlPoints = curves[1];
            if (curveCount > 2) greenControlPoints = curves[2];
            if (curveCount > 3) blueControlPoints = curves[3];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public PointF[] getRedControlPoints() {
        return redControlPoints;
    }

    public void setRedControlPoints(PointF[] points) {
        redControlPoints = points;
    }

    public PointF[] getGreenControlPoints() {
        return greenControlPoints;
    }

    public void setGreenControlPoints(PointF[] points) {
        greenControlPoints = points;
    }

    public PointF[] getBlueControlPoints() {
        return blueControlPoints;
    }

    public void setBlueControlPoints(PointF[] points) {
        blueControlPoints = points;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }
}
