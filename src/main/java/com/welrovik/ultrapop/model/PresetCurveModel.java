/*
 * Stores a tone-curve preset in the CurvePreset table as three lists of control points, one for
 * each color channel. The points are applied through one cached GPUImageToneCurveFilter. Each new
 * instance starts with random curves: each channel gets 1 to 10 inner points plus endpoints at x 0
 * and x 1, with every y scaled into 0..1.
 */
package com.welrovik.ultrapop.model;

import android.content.Context;
import android.graphics.PointF;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.welrovik.ultralabtools.models.FilterModel;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

@Table(name = "CurvePreset")
public class PresetCurveModel extends FilterModel {
    /**
     * Not a column. It is created on first use and refreshed with the current points on every
     * getFilter call.
     */
    private GPUImageToneCurveFilter filter;

    /**
     * Links the preset to its pack through the PresetCurvePack column, which
     * PresetCurvePack.getPresets queries by.
     */
    @SuppressWarnings("unused")
    @Column(name = "PresetCurvePack")
    private PresetCurvePack packModel;

    private String previewPhotoPath;

    @Column(name = "bluePoints")
    private List<PointF> bluePoints = getRandom();

    @Column(name = "redPoints")
    private List<PointF> redPoints = getRandom();

    @Column(name = "greenPoints")
    private List<PointF> greenPoints = getRandom();

    private List<PointF> getRandom() {
        // randFromTo(1, 10) is inclusive, so a curve has 1 to 10 inner points, or 3 to 12 points
        // in total.
        return generatePoints(randFromTo(1, 10));
    }

    public ArrayList<PointF> generatePoints(int max) {
        ArrayList<PointF> pointFs = new ArrayList<>();
        // The inner points split 0..1 evenly. For example, max 3 gives a step of 0.25 and inner x
        // values of 0.25, 0.5 and 0.75.
        float step = 1f / (max + 1);
        float startY = randFromTo(0, 255);
        float finalY = randFromTo(0, 255);
        pointFs.add(new PointF(0, startY / 255f));
        for (int i = 1; i <= max; i++) {
            float x = i * step * 255;
            // Interpolates linearly from startY toward finalY and rounds up. For example, startY
            // 40, finalY 200, max 3 and i 1 give 160 * 0.25 + 40 = 80.
            float y = (float) Math.ceil((finalY - startY) * (i * step) + startY);
            // Because y lies between two values in 0..255 and the range is 255, the bounds always
            // clamp to 0 and 255. For y 80 they are max(-175, 0) = 0 and min(335, 255) = 255.
            y = getYByPoint(new PointF(i * step, y), 255);
            pointFs.add(new PointF(i * step, y / 255f));
        }
        pointFs.add(new PointF(1, finalY / 255f));
        return pointFs;
    }

    public List<PointF> getBluePoints() {
        return bluePoints;
    }

    @Override
    public GPUImageFilter getFilter(Context context) {
        return getFilter();
    }

    @SuppressWarnings("unchecked")
    public GPUImageToneCurveFilter getFilter() {
        if (filter == null) {
            filter = new GPUImageToneCurveFilter();
        }
        // The lists are copied into arrays on every call, so point changes made through the
        // setters take effect the next time getFilter runs.
        filter.setBlueControlPoints(bluePoints.toArray(new PointF[bluePoints.size()]));
        filter.setGreenControlPoints(greenPoints.toArray(new PointF[greenPoints.size()]));
        filter.setRedControlPoints(redPoints.toArray(new PointF[redPoints.size()]));
        return filter;
    }

    @Override
    public Flowable<GPUImageFilter> getFilterRx(Context context) {
        // getFilter runs only when the Flowable is subscribed, not when this method is called.
        return Flowable.fromCallable(this::getFilter);
    }

    public List<PointF> getGreenPoints() {
        return greenPoints;
    }

    public List<PointF> getRedPoints() {
        return redPoints;
    }

    public float getYByPoint(PointF point, int range) {
        // The bounds are clamped to 0..255 before the random draw.
        return randFromTo(
                point.y - range < 0 ? 0 : point.y - range,
                point.y + range > 255 ? 255 : point.y + range);
    }

    public float randFromTo(float from, float to) {
        // Returns a value from 'from' up to but not including 'to', using a new Random on each
        // call.
        return ((new Random()).nextFloat() * (to - from) + from);
    }

    public int randFromTo(int from, int to) {
        // Inclusive at both ends. For example, (1, 10) calls nextInt(10) and adds 1, giving 1..10.
        return (new Random()).nextInt(to - from + 1) + from;
    }

    public void setBluePoints(List<PointF> bluePoints) {
        this.bluePoints = bluePoints;
    }

    public void setFilter(GPUImageToneCurveFilter filter) {
        this.filter = filter;
    }

    public void setGreenPoints(List<PointF> greenPoints) {
        this.greenPoints = greenPoints;
    }

    public void setPackModel(PresetCurvePack packModel) {
        this.packModel = packModel;
    }

    @Override
    public void setPreviewPhotoPath(String previewPhotoPath) {
        this.previewPhotoPath = previewPhotoPath;
    }

    public void setRedPoints(List<PointF> redPoints) {
        this.redPoints = redPoints;
    }
}
