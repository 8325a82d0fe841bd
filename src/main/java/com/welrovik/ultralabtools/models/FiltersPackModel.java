/*
 * Stores a filter pack as a row of the Packs table through ActiveAndroid column annotations, and
 * passes it between Android components as a Parcelable. Name, asset flag, preview, state, price
 * and product id are stored columns. The filter list and the selection flag live only in memory
 * and in parcels. getFilters loads the pack's filters lazily through getMany, caches them and
 * stamps the pack preview onto each one, while update merges store-side fields from another pack.
 */
package com.welrovik.ultralabtools.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "Packs")
public class FiltersPackModel extends AbstractPackModel
{
    @Column(name = "packName")
    private String packName;

    @Column(name = "fromAssets")
    private boolean fromAssets = false;

    @Column(name = "previewPhoto")
    private String previewPhoto;

    /**
     * Defaults to INSTALLED here and FREE below; either becomes null only when a parcel carries -1
     * for it.
     */
    @Column(name = "packState")
    private PackState packState = PackState.INSTALLED;

    @Column(name = "packPrice")
    private PackPrice packPrice = PackPrice.FREE;

    @Column(name = "productId")
    private String productId;

    /**
     * Not a column: set by setFilters, by the parcel constructor, or on the first getFilters call;
     * null means not loaded yet.
     */
    private List<FilterModel> filters;

    /**
     * Selection flag that is not stored in the table but is kept across parcelling.
     */
    private boolean isSelected = false;

    public FiltersPackModel()
    {
        super();
    }

    @Override
    public String getPackName()
    {
        return packName;
    }

    public void setPackName(String packName)
    {
        this.packName = packName;
    }

    public void setFilters(List<FilterModel> filters)
    {
        this.filters = filters;
    }

    public void setFromAssets(boolean fromAssets)
    {
        this.fromAssets = fromAssets;
    }

    @Override
    public boolean isFromAssets()
    {
        return fromAssets;
    }

    /**
     * The getMany lookup uses FiltersPackModel as the foreign-key column name and runs only while
     * filters is null. Each call then reapplies this pack's preview path to every filter, so a
     * preview changed with setPreviewPhoto also reaches filters already cached.
     */
    public List<FilterModel> getFilters()
    {
        if (filters == null)
            filters = getMany(FilterModel.class, "FiltersPackModel");

        for (FilterModel model : filters)
        {
            model.setPreviewPhotoPath(this.getPreviewPhoto());
        }

        return filters;
    }

    @Override
    public int getPreviewPhotoResource()
    {
        // Packs expose their preview by path through getPreviewPhotoPath, so the resource id is 0.
        return 0;
    }

    @Override
    public String getPreviewPhotoPath()
    {
        return getPreviewPhoto();
    }

    public String getPreviewPhoto()
    {
        return previewPhoto;
    }

    public void setPreviewPhoto(String previewPhoto)
    {
        this.previewPhoto = previewPhoto;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Field order here is the wire format and must match the parcel constructor read for read.
     * Enums are written as ordinals, with -1 for null, so reordering the PackState or PackPrice
     * constants changes what a stored ordinal decodes to.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.packName);
        dest.writeByte(this.fromAssets ? (byte) 1 : (byte) 0);
        dest.writeString(this.previewPhoto);
        dest.writeInt(this.packState == null ? -1 : this.packState.ordinal());
        dest.writeInt(this.packPrice == null ? -1 : this.packPrice.ordinal());
        dest.writeString(this.productId);
        dest.writeTypedList(this.filters);
        dest.writeByte(isSelected ? (byte) 1 : (byte) 0);
    }

    protected FiltersPackModel(Parcel in)
    {
        this.packName = in.readString();
        this.fromAssets = in.readByte() != 0;
        this.previewPhoto = in.readString();
        int tmpPackState = in.readInt();
        this.packState = tmpPackState == -1 ? null : PackState.values()[tmpPackState];
        int tmpPackPrice = in.readInt();
        this.packPrice = tmpPackPrice == -1 ? null : PackPrice.values()[tmpPackPrice];
        this.productId = in.readString();
        this.filters = in.createTypedArrayList(FilterModel.CREATOR);
        this.isSelected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<FiltersPackModel> CREATOR = new Parcelable.Creator<FiltersPackModel>()
    {
        public FiltersPackModel createFromParcel(Parcel source)
        {
            return new FiltersPackModel(source);
        }

        public FiltersPackModel[] newArray(int size)
        {
            return new FiltersPackModel[size];
        }
    };

    public void setPackState(PackState packState)
    {
        this.packState = packState;
    }

    @Override
    public PackState getPackState()
    {
        return packState;
    }

    public void setPackPrice(PackPrice packPrice)
    {
        this.packPrice = packPrice;
    }

    @Override
    public PackPrice getPackPrice()
    {
        return packPrice;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    @Override
    public String getProductId()
    {
        return productId;
    }

    public void setIsSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    @Override
    public String toString()
    {
        // Only the name and asset flag appear in the log text.
        return "FiltersPackModel{" +
                "packName='" + packName + '\'' +
                ", fromAssets=" + fromAssets +
                '}';
    }

    /**
     * Copies only price, product id and preview from model; name, state, asset flag, filters and
     * selection keep their current values. model must be non-null.
     */
    public void update(FiltersPackModel model)
    {
        this.packPrice = model.packPrice;
        this.productId = model.productId;
        this.previewPhoto = model.previewPhoto;
    }
}
