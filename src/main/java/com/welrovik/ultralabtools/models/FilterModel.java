/*
 * Describes one filter, stored in the ActiveAndroid "Filters" table and passed between components
 * as a Parcel. A filter is either a tone curve (an .acv file) or a lookup-table image, read from
 * app assets or from the file system. getFilter reads that file on every call and returns a new
 * GPUImage filter; the Rx variants run the same work on the io scheduler and deliver the result on
 * the Android main thread. Equality uses only fromAssets, name, path and packName. OverlayMode
 * lists blend modes, each holding one two-input filter, and steps through them in a fixed cycle.
 */
package com.welrovik.ultralabtools.models;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.GPUImageColorBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorDodgeBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDifferenceBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExclusionBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

@Table(name = "Filters")
public class FilterModel extends AbstractFilterModel {

    @Column(name = "fromAssets")
    private boolean fromAssets = false;
    @Column(name = "name")
    private String name;
    @Column(name = "path")
    private String path;
    @Column(name = "packName")
    private String packName;
    /**
     * Stored as a related row; it is not written to the Parcel, so it is null in a model rebuilt
     * from one.
     */
    @Column(name = "FiltersPackModel")
    private FiltersPackModel packModel;
    private String previewPhotoPath;

    private boolean isSelected = false;

    private OverlayMode overlayMode = OverlayMode.NORMAL;

    public FilterModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; -1 stands for a null overlay
     * mode, and any other value indexes OverlayMode.values().
     */
    protected FilterModel(Parcel in) {
        fromAssets = in.readByte() != 0;
        name = in.readString();
        path = in.readString();
        packName = in.readString();
        previewPhotoPath = in.readString();
        isSelected = in.readByte() != 0;
        int tmp = in.readInt();
        overlayMode = tmp == -1 ? null : OverlayMode.values()[tmp];
    }

    /**
     * Compares the same four fields that hashCode uses; preview path, selection, overlay mode and
     * pack model play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (getClass() != o.getClass()) return false;

        FilterModel model = (FilterModel) o;

        if (fromAssets != model.fromAssets) return false;
        if (name != null ? !name.equals(model.name) : model.name != null) return false;
        if (path != null ? !path.equals(model.path) : model.path != null) return false;
        return packName != null ? packName.equals(model.packName) : model.packName == null;
    }

    @Override
    public GPUImageFilter getFilter(Context context) {
        // Locks on this model so that concurrent calls, such as those from the Rx variants, build
        // its filter one at a time.
        synchronized (this) {
            // With no path there is nothing to load, and a plain pass-through filter is returned.
            if (path == null) {
                return new GPUImageFilter();
            }

            //вид фильтра
            boolean isCurve = path.split("\\.")[path.split("\\.").length - 1].equalsIgnoreCase("acv");
            GPUImageFilter filter;

            // "a/b.ACV" ends in "ACV" and gives a tone curve; "a/b.png" gives a lookup filter, as
            // does a path with no dot, whose last segment is the whole path.
            if (isCurve)
                filter = new GPUImageToneCurveFilter();
            else
                filter = new GPUImageLookupFilter();

            // In this case, path is relative to the assets root.
            if (fromAssets) {
                try {
                    InputStream ins = context.getAssets().open(path);
                    // decodeStream can return null, leaving the lookup filter without a bitmap;
                    // GPUFilterTransformation then leaves that filter out.
                    if (isCurve)
                        ((GPUImageToneCurveFilter) filter).setFromCurveFileInputStream(ins);
                    else
                        ((GPUImageLookupFilter) filter).setBitmap(BitmapFactory.decodeStream(ins));

                    if (ins != null)
                        ins.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                if (isCurve) {
                    try {
                        InputStream ins = new FileInputStream(new File(path));
                        ((GPUImageToneCurveFilter) filter).setFromCurveFileInputStream(ins);
                        if (ins != null)
                            ins.close();
                    } catch (Throwable ignored) {
                    }
                } else {
                    // decodeFile returns null for a missing or undecodable file instead of
                    // throwing, so the result is a lookup filter without a bitmap.
                    try {
                        ((GPUImageLookupFilter) filter).setBitmap(BitmapFactory.decodeFile(path));
                    } catch (Throwable ignored) {
                    }

                }
            }
            return filter;
        }
    }

    /**
     * The rectangles, width and flags do not change the result; the same filter as
     * getFilter(context) is built.
     */
    @Override
    public GPUImageFilter getFilter(Context context, RectF center, RectF rect, int width, boolean onlyFlip, boolean fullImage) {
        return getFilter(context);
    }

    @Override
    public Flowable<GPUImageFilter> getFilterRx(Context context) {
        // fromCallable defers the work, so the file is read again on each subscription and only
        // once something subscribes.
        return Flowable.fromCallable(() -> getFilter(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Flowable<GPUImageFilter> getFilterRx(Context context, RectF center, RectF rect, int width, boolean onlyFlip, boolean fullImage) {
        return Flowable.fromCallable(() -> getFilter(context, center, rect, width, onlyFlip, fullImage))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public String getName() {
        return name;
    }

    public OverlayMode getOverlayMode() {
        return overlayMode;
    }

    public String getPackName() {
        return packName;
    }

    public String getPath() {
        return path;
    }

    public String getPreviewPhotoPath() {
        return previewPhotoPath;
    }

    /**
     * Uses the same four fields as equals; with fromAssets true and the three strings null the
     * steps give 1, 31, 961 and 29791.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (fromAssets ? 1 : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (packName != null ? packName.hashCode() : 0);
        return result;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setFromAssets(boolean fromAssets) {
        this.fromAssets = fromAssets;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOverlayMode(OverlayMode overlayMode) {
        this.overlayMode = overlayMode;
    }

    public void setPackModel(FiltersPackModel packModel) {
        this.packModel = packModel;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPreviewPhotoPath(String previewPhotoPath) {
        this.previewPhotoPath = previewPhotoPath;
    }

    /**
     * GPUFilterTransformation builds its cache key from this text, so a change here changes cache
     * keys; selection and overlay mode are not included.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("FilterModel{");
        sb.append("fromAssets=").append(fromAssets);
        sb.append(", name='").append(name).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", packName='").append(packName).append('\'');
        sb.append(", previewPhotoPath='").append(previewPhotoPath).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay in step with the Parcel constructor.
        dest.writeByte(fromAssets ? (byte) 1 : 0);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(packName);
        dest.writeString(previewPhotoPath);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        // Stores the ordinal, so reordering the enum constants changes how a stored value is read
        // back.
        dest.writeInt(overlayMode == null ? -1 : overlayMode.ordinal());
    }

    /**
     * Parcelable's required factory; it rebuilds each model through the Parcel constructor.
     */
    public static final Creator<FilterModel> CREATOR = new Creator<FilterModel>() {
        @Override
        public FilterModel createFromParcel(Parcel in) {
            return new FilterModel(in);
        }

        @Override
        public FilterModel[] newArray(int size) {
            return new FilterModel[size];
        }
    };

    public static final String TAG = "logd";

    /**
     * Each constant builds its filter once, when the enum is initialised, so getFilter on a given
     * mode returns the same instance on every call. NORMAL holds a lookup filter rather than a
     * blend filter.
     */
    public enum OverlayMode {
        NORMAL(new GPUImageLookupFilter()),
        BLEND_SCREEN(new GPUImageScreenBlendFilter()),
        BLEND_LIGHTEN(new GPUImageLightenBlendFilter()),
        BLEND_OVERLAY(new GPUImageOverlayBlendFilter()),
        BLEND_SOFT_LIGHT(new GPUImageSoftLightBlendFilter()),
        BLEND_HARD_LIGHT(new GPUImageHardLightBlendFilter()),
        BLEND_MULTIPLY(new GPUImageMultiplyBlendFilter()),
        BLEND_COLOR_BURN(new GPUImageColorBurnBlendFilter()),
        BLEND_COLOR_DODGE(new GPUImageColorDodgeBlendFilter()),
        BLEND_EXCLUSION(new GPUImageExclusionBlendFilter()),
        BLEND_DIFFERENCE(new GPUImageDifferenceBlendFilter());

        private GPUImageTwoInputFilter filter;

        OverlayMode(GPUImageTwoInputFilter filter) {
            this.filter = filter;
        }

        public GPUImageTwoInputFilter getFilter() {
            return filter;
        }

        /**
         * Steps through the modes in declaration order, and BLEND_DIFFERENCE wraps back to NORMAL.
         * Every constant has its own case, so the default branch is reached by none of them.
         */
        public OverlayMode getNext() {
            OverlayMode m;
            switch (this) {
                case NORMAL:
                    m = BLEND_SCREEN;
                    break;
                case BLEND_SCREEN:
                    m = BLEND_LIGHTEN;
                    break;
                case BLEND_LIGHTEN:
                    m = BLEND_OVERLAY;
                    break;
                case BLEND_OVERLAY:
                    m = BLEND_SOFT_LIGHT;
                    break;
                case BLEND_SOFT_LIGHT:
                    m = BLEND_HARD_LIGHT;
                    break;
                case BLEND_HARD_LIGHT:
                    m = BLEND_MULTIPLY;
                    break;
                case BLEND_MULTIPLY:
                    m = BLEND_COLOR_BURN;
                    break;
                case BLEND_COLOR_BURN:
                    m = BLEND_COLOR_DODGE;
                    break;
                case BLEND_COLOR_DODGE:
                    m = BLEND_EXCLUSION;
                    break;
                case BLEND_EXCLUSION:
                    m = BLEND_DIFFERENCE;
                    break;
                case BLEND_DIFFERENCE:
                    m = NORMAL;
                    break;
                default:
                    m = NORMAL;
            }
            return m;
        }
    }
}
