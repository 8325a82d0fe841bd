/*
 * Describes one downloadable store item. It combines the pack-level data held by StoreModel with
 * the item's action id, title, icon, preview, file, folder value, filter type and VSCO flag. The
 * JSON constructor fills both layers from a pack object and an action object. The parcel pair
 * writes StoreModel's fields first and then these, and reads them back in the same order. equals
 * and hashCode extend StoreModel's versions with the item's own fields.
 */
package com.welrovik.ultralabtools.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class StoreDetailModel extends StoreModel implements Parcelable
{
    private int actionId;
    private String title;
    private String itemType;
    private String itemIcon;
    private String itemPreview;
    private String file;
    private int folderApplication;
    /**
     * Null only when the object is restored from a parcel that carried -1.
     */
    private FilterType filterType;
    private boolean vsco = false;

    /**
     * Maps the store's display strings to filter kinds; toString returns the display string, not
     * the constant name.
     */
    public enum FilterType
    {
        FILTER("LUT FILTER"), TEXTURE("OVERLAY/TEXTURE"), UNKNOWN("UNKNOWN");
        private String filterType;

        FilterType(String type)
        {
            filterType = type;
        }

        /**
         * Compares without regard to case against the display strings: "lut filter" gives FILTER
         * and "Overlay/Texture" gives TEXTURE, while "FILTER", null or anything else gives
         * UNKNOWN.
         */
        public static FilterType getByType(final String type)
        {
            return FILTER.toString().equalsIgnoreCase(type) ? FILTER : TEXTURE.toString().equalsIgnoreCase(type) ? TEXTURE : UNKNOWN;
        }

        @Override
        public String toString()
        {
            return filterType;
        }
    }

    public StoreDetailModel()
    {
        super();
    }

    /**
     * Reads StoreModel's fields first, mirroring writeToParcel. The order below, including vsco
     * before folderApplication, must stay identical to the write.
     */
    protected StoreDetailModel(final Parcel in)
    {
        super(in);
        actionId = in.readInt();
        title = in.readString();
        itemType = in.readString();
        itemIcon = in.readString();
        itemPreview = in.readString();
        file = in.readString();
        vsco = in.readByte() != 0;
        folderApplication = in.readInt();
        final int filterTypeOrdinal = in.readInt();
        filterType = filterTypeOrdinal == -1 ? null : FilterType.values()[filterTypeOrdinal];
    }

    /**
     * Each get call throws if its key is missing or has the wrong type, so any absent field aborts
     * construction. The pack object must hold nested Action and Price objects, and the item count
     * is taken as a string from Action.Count.
     */
    public StoreDetailModel(final JSONObject jsonObject, final JSONObject actionObject) throws Throwable
    {
        super();

        this.setPackId(jsonObject.getInt("PackId"));
        this.setPackVersion(jsonObject.getInt("PackVersionId"));
        this.setPackTitle(jsonObject.getString("Title"));
        this.setPackDescription(jsonObject.getString("Description"));
        this.setProductId(jsonObject.getString("ProductId"));
        this.setPackIcon(jsonObject.getString("Icon"));
        this.setFolderApplication(jsonObject.getInt("FolderApplication"));
        this.setPackPreview(jsonObject.getString("Preview"));
        this.setSize(jsonObject.getJSONObject("Action").getString("Count"));
        final JSONObject priceObject = jsonObject.getJSONObject("Price");
        final String type = priceObject.getString("Type");
        // The price is set before the switch because the PAID branch reads it back.
        this.setPackPrice((float) priceObject.getDouble("Price"));
        // PAID with a price of 0.0 becomes FREE, and with 1.99 it stays PAID. A type other than
        // the three listed leaves whatever type StoreModel already holds.
        switch (type)
        {
            case "ACTION":
                this.setType(Type.ACTION);
                break;
            case "PURCHASED":
                this.setType(Type.PURCHASED);
                break;
            case "PAID":
                this.setType(getPackPrice() > 0 ? Type.PAID : Type.FREE);
                break;
        }
        this.setDisplayPackPrice(priceObject.getString("DisplayPrice"));
        this.setDownloadButtonTitle(priceObject.getString("DownloadButtonTitle"));

        this.setActionId(actionObject.getInt("ActionId"));
        this.setTitle(actionObject.getString("Title"));
        // An unrecognised Type string yields UNKNOWN rather than throwing.
        this.setFilterType(FilterType.getByType(actionObject.getString("Type")));
        this.setItemIcon(actionObject.getString("Icon"));
        this.setItemPreview(actionObject.getString("Preview"));
        this.setFile(actionObject.getString("File"));
        this.setVsco(actionObject.getBoolean("VSCO"));
    }

    public int getActionId()
    {
        return actionId;
    }

    public void setActionId(int actionId)
    {
        this.actionId = actionId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setItemType(String itemType)
    {
        this.itemType = itemType;
    }

    public String getItemIcon()
    {
        return itemIcon;
    }

    public void setItemIcon(String itemIcon)
    {
        this.itemIcon = itemIcon;
    }

    public String getItemPreview()
    {
        return itemPreview;
    }

    public void setItemPreview(String itemPreview)
    {
        this.itemPreview = itemPreview;
    }

    public String getFile()
    {
        return file;
    }

    public void setFile(String file)
    {
        this.file = file;
    }

    public int getFolderApplication()
    {
        return folderApplication;
    }

    public void setFolderApplication(int folderApplication)
    {
        this.folderApplication = folderApplication;
    }

    public FilterType getFilterType()
    {
        return filterType;
    }

    public void setFilterType(FilterType filterType)
    {
        this.filterType = filterType;
    }

    public boolean isVsco()
    {
        return vsco;
    }

    public void setVsco(boolean vsco)
    {
        this.vsco = vsco;
    }

    @Override
    public String toString()
    {
        return "StoreDetailModel{" + "actionId=" + actionId + ", title='" + title + '\'' + ", itemType='" + itemType + '\'' + ", file='" + file + '\'' + '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * StoreModel's fields are written first, then these; the filter type is written as its
     * ordinal, or -1 for null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(actionId);
        dest.writeString(title);
        dest.writeString(itemType);
        dest.writeString(itemIcon);
        dest.writeString(itemPreview);
        dest.writeString(file);
        dest.writeByte((byte) (vsco ? 1 : 0));
        dest.writeInt(folderApplication);
        dest.writeInt(filterType == null ? -1 : filterType.ordinal());
    }

    public static final Parcelable.Creator<StoreDetailModel> CREATOR = new Parcelable.Creator<StoreDetailModel>()
    {
        @Override
        public StoreDetailModel createFromParcel(final Parcel in)
        {
            return new StoreDetailModel(in);
        }

        @Override
        public StoreDetailModel[] newArray(final int size)
        {
            return new StoreDetailModel[size];
        }
    };

    /**
     * The class check means a subclass instance never equals this one. Beyond StoreModel's
     * comparison, it matches action id, VSCO flag, title, item type, icon, preview and file with
     * null-safe checks; folderApplication and filterType are not compared.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        final StoreDetailModel that = (StoreDetailModel) o;

        return actionId == that.actionId && vsco == that.vsco && !(title != null ? !title.equals(that.title) : that.title != null) && !(itemType != null ? !itemType.equals(that.itemType) : that.itemType != null) && !(itemIcon != null ? !itemIcon.equals(that.itemIcon) : that.itemIcon != null) && !(itemPreview != null ? !itemPreview.equals(that.itemPreview) : that.itemPreview != null) && !(file != null ? !file.equals(that.file) : that.file != null);
    }

    /**
     * Uses only fields that equals also compares, so equal objects get equal hashes; vsco,
     * folderApplication and filterType do not contribute.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + actionId;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (itemType != null ? itemType.hashCode() : 0);
        result = 31 * result + (itemIcon != null ? itemIcon.hashCode() : 0);
        result = 31 * result + (itemPreview != null ? itemPreview.hashCode() : 0);
        result = 31 * result + (file != null ? file.hashCode() : 0);
        return result;
    }
}
