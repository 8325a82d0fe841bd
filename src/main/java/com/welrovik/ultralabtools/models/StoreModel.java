/*
 * Holds one store pack, built either from the server's JSON or from a Parcel, and written back to
 * a Parcel in a fixed field order. The JSON constructor also works out the pack's Type from the
 * price block and copies the store-wide offer into each pack. The Parcel constructor and
 * writeToParcel must list the fields in the same order and with the same read and write calls.
 * equals and hashCode compare every field, so two packs are equal only when all their data and
 * their state match.
 */
package com.welrovik.ultralabtools.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pack of the store catalogue: its data from the store server, its price state and the
 * store-wide offer that came with it.
 */
public class StoreModel implements Parcelable
{
    private int packId;
    private int packVersion;
    /**
     * The last number in the pack's "FolderStore" array.
     */
    private int packType;
    private String packTitle;
    private String packDescription;
    private String productId;
    private String packIcon;
    private String packPreview;
    private float packPrice;
    private String displayPackPrice;
    private String downloadButtonTitle;
    /**
     * FREE is the default, and it stays FREE when the price type matches no case in the JSON
     * constructor.
     */
    private Type type = Type.FREE;
    /**
     * The three offer fields stay null when the pack was built without an offer.
     */
    private String offerProductId;
    private String offerTitle;
    private String offerDescription;
    /**
     * The five action fields stay null unless the price block has an "Action" object.
     */
    private String actionTitle;
    private String actionMessage;
    private String actionSubmitButtonTitle;
    private String actionCancelButtonTitle;
    private String actionUrl;
    private String packAuthor;
    /**
     * Kept as text: it is the "Count" string of the pack-level "Action" object.
     */
    private String size;

    /**
     * State of a pack for the user: how it can be had (FREE, ACTION, PAID, LOCKED) or what has
     * happened to it (PURCHASED, DOWNLOADING, DOWNLOADED).
     */
    public enum Type
    {
        /**
         * Parcels store this by ordinal, so reordering or inserting values changes what
         * already-written parcels read back as.
         */
        FREE, ACTION, PAID, PURCHASED, DOWNLOADED, DOWNLOADING, LOCKED
    }

    /**
     * Leaves every field at its default: numbers 0, strings null, type FREE.
     */
    public StoreModel()
    {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected StoreModel(final Parcel in)
    {
        packId = in.readInt();
        packVersion = in.readInt();
        packType = in.readInt();
        packTitle = in.readString();
        packDescription = in.readString();
        productId = in.readString();
        packIcon = in.readString();
        packPreview = in.readString();
        packPrice = in.readFloat();
        displayPackPrice = in.readString();
        downloadButtonTitle = in.readString();
        // The int is an ordinal; a value outside the enum throws ArrayIndexOutOfBoundsException.
        type = Type.values()[in.readInt()];
        offerProductId = in.readString();
        offerTitle = in.readString();
        offerDescription = in.readString();
        actionTitle = in.readString();
        actionMessage = in.readString();
        actionSubmitButtonTitle = in.readString();
        actionCancelButtonTitle = in.readString();
        actionUrl = in.readString();
        packAuthor = in.readString();
        size = in.readString();
    }

    /**
     * Builds a pack from the store's "Packs" entry and the optional store offer. A missing key in
     * pack throws; the price "Action" block is optional.
     */
    public StoreModel(final JSONObject pack, final JSONObject offer) throws JSONException
    {
        // A null offer is allowed, but an offer without all three keys throws before any pack
        // field is read.
        if (offer != null)
        {
            setOfferDescription(offer.getString("Description"));
            setOfferTitle(offer.getString("Title"));
            setOfferProductId(offer.getString("ProductId"));
        }

        setPackId(pack.getInt("PackId"));
        setPackVersion(pack.getInt("PackVersionId"));
        setPackTitle(pack.getString("Title"));
        setPackDescription(pack.getString("Description"));
        setProductId(pack.getString("ProductId"));
        setPackIcon(pack.getString("Icon"));
        setPackPreview(pack.getString("Preview"));
        // With [3, 7] the pack type is 7; an empty array asks for index -1, and JSONArray throws
        // JSONException.
        final JSONArray folderStore = pack.getJSONArray("FolderStore");
        setPackType(folderStore.getInt(folderStore.length() - 1));

        final JSONObject price = pack.getJSONObject("Price");
        final String priceType = price.getString("Type");
        // Set before the switch: a "PAID" pack with price 0 is FREE.
        setPackPrice((float) price.getDouble("Price"));
        // Any other price type, for example "FREE", leaves the type at its default FREE.
        switch (priceType)
        {
            case "PAID":
                setType(getPackPrice() > 0 ? Type.PAID : Type.FREE);
                break;
            case "PURCHASED":
                setType(Type.PURCHASED);
                break;
            case "ACTION":
                setType(Type.ACTION);
                break;
        }
        setDisplayPackPrice(price.getString("DisplayPrice"));
        setDownloadButtonTitle(price.getString("DownloadButtonTitle"));
        // optJSONObject gives null when the key is missing or not an object, so the action block
        // is optional.
        final JSONObject action = price.optJSONObject("Action");
        if (action != null)
        {
            setActionTitle(action.getString("Title"));
            setActionMessage(action.getString("Message"));
            setActionSubmitButtonTitle(action.getString("ApplyButtonTitle"));
            setActionCancelButtonTitle(action.getString("CancelButtonTitle"));
            // If an "Action" block is present, its "Params" object and its "Url" are required.
            setActionUrl(action.getJSONObject("Params").getString("Url"));
        }
        // The pack's "Author" object is required, and so is its "Name".
        setPackAuthor(pack.getJSONObject("Author").getString("Name"));
        // This is the pack-level "Action" object, not the one inside "Price", and it is required.
        setSize(pack.getJSONObject("Action").getString("Count"));
    }

    public int getPackId()
    {
        return packId;
    }

    public void setPackId(int packId)
    {
        this.packId = packId;
    }

    public int getPackVersion()
    {
        return packVersion;
    }

    public void setPackVersion(int packVersion)
    {
        this.packVersion = packVersion;
    }

    public int getPackType()
    {
        return packType;
    }

    public void setPackType(int packType)
    {
        this.packType = packType;
    }

    public String getPackTitle()
    {
        return packTitle;
    }

    public void setPackTitle(String packTitle)
    {
        this.packTitle = packTitle;
    }

    public String getPackDescription()
    {
        return packDescription;
    }

    public void setPackDescription(String packDescription)
    {
        this.packDescription = packDescription;
    }

    public String getProductId()
    {
        return productId;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public String getPackIcon()
    {
        return packIcon;
    }

    public void setPackIcon(String packIcon)
    {
        this.packIcon = packIcon;
    }

    public String getPackPreview()
    {
        return packPreview;
    }

    public void setPackPreview(String packPreview)
    {
        this.packPreview = packPreview;
    }

    public float getPackPrice()
    {
        return packPrice;
    }

    public void setPackPrice(float packPrice)
    {
        this.packPrice = packPrice;
    }

    public String getDisplayPackPrice()
    {
        return displayPackPrice;
    }

    public void setDisplayPackPrice(String displayPackPrice)
    {
        this.displayPackPrice = displayPackPrice;
    }

    public String getDownloadButtonTitle()
    {
        return downloadButtonTitle;
    }

    public void setDownloadButtonTitle(String downloadButtonTitle)
    {
        this.downloadButtonTitle = downloadButtonTitle;
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public String getOfferProductId()
    {
        return offerProductId;
    }

    public void setOfferProductId(String offerProductId)
    {
        this.offerProductId = offerProductId;
    }

    public String getOfferTitle()
    {
        return offerTitle;
    }

    public void setOfferTitle(String offerTitle)
    {
        this.offerTitle = offerTitle;
    }

    public String getOfferDescription()
    {
        return offerDescription;
    }

    public void setOfferDescription(String offerDescription)
    {
        this.offerDescription = offerDescription;
    }

    public String getActionTitle()
    {
        return actionTitle;
    }

    public void setActionTitle(String actionTitle)
    {
        this.actionTitle = actionTitle;
    }

    public String getActionMessage()
    {
        return actionMessage;
    }

    public void setActionMessage(String actionMessage)
    {
        this.actionMessage = actionMessage;
    }

    public String getActionSubmitButtonTitle()
    {
        return actionSubmitButtonTitle;
    }

    public void setActionSubmitButtonTitle(String actionSubmitButtonTitle)
    {
        this.actionSubmitButtonTitle = actionSubmitButtonTitle;
    }

    public String getActionCancelButtonTitle()
    {
        return actionCancelButtonTitle;
    }

    public void setActionCancelButtonTitle(String actionCancelButtonTitle)
    {
        this.actionCancelButtonTitle = actionCancelButtonTitle;
    }

    public String getActionUrl()
    {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl)
    {
        this.actionUrl = actionUrl;
    }

    public String getPackAuthor()
    {
        return packAuthor;
    }

    public void setPackAuthor(String packAuthor)
    {
        this.packAuthor = packAuthor;
    }

    public String getSize()
    {
        return size;
    }

    public void setSize(String size)
    {
        this.size = size;
    }

    /**
     * 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(packId);
        dest.writeInt(packVersion);
        dest.writeInt(packType);
        dest.writeString(packTitle);
        dest.writeString(packDescription);
        dest.writeString(productId);
        dest.writeString(packIcon);
        dest.writeString(packPreview);
        dest.writeFloat(packPrice);
        dest.writeString(displayPackPrice);
        dest.writeString(downloadButtonTitle);
        // Written as the ordinal, which the Parcel constructor turns back through Type.values().
        dest.writeInt(type.ordinal());
        dest.writeString(offerProductId);
        dest.writeString(offerTitle);
        dest.writeString(offerDescription);
        dest.writeString(actionTitle);
        dest.writeString(actionMessage);
        dest.writeString(actionSubmitButtonTitle);
        dest.writeString(actionCancelButtonTitle);
        dest.writeString(actionUrl);
        dest.writeString(packAuthor);
        dest.writeString(size);
    }

    /**
     * Android finds this field by its name CREATOR in order to rebuild packs from a Parcel.
     */
    public static final Parcelable.Creator<StoreModel> CREATOR = new Parcelable.Creator<StoreModel>()
    {
        @Override
        public StoreModel createFromParcel(final Parcel in)
        {
            return new StoreModel(in);
        }

        @Override
        public StoreModel[] newArray(final int size)
        {
            return new StoreModel[size];
        }
    };

    /**
     * Compares every field, including the price and the Type state.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final StoreModel that = (StoreModel) o;

        // Float.compare treats NaN as equal to NaN but 0.0 as different from -0.0, which matches
        // Float.hashCode in hashCode.
        return packId == that.packId && packVersion == that.packVersion && packType == that.packType
                && Float.compare(that.packPrice, packPrice) == 0 && type == that.type
                && equal(packTitle, that.packTitle) && equal(packDescription, that.packDescription)
                && equal(productId, that.productId) && equal(packIcon, that.packIcon)
                && equal(packPreview, that.packPreview) && equal(displayPackPrice, that.displayPackPrice)
                && equal(downloadButtonTitle, that.downloadButtonTitle)
                && equal(offerProductId, that.offerProductId) && equal(offerTitle, that.offerTitle)
                && equal(offerDescription, that.offerDescription) && equal(actionTitle, that.actionTitle)
                && equal(actionMessage, that.actionMessage)
                && equal(actionSubmitButtonTitle, that.actionSubmitButtonTitle)
                && equal(actionCancelButtonTitle, that.actionCancelButtonTitle)
                && equal(actionUrl, that.actionUrl) && equal(packAuthor, that.packAuthor)
                && equal(size, that.size);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields that equals compares; boxing the float gives a bit-based hash, so
        // equal packs get equal hashes.
        return java.util.Arrays.hashCode(new Object[]{packId, packVersion, packType, packPrice, type,
                packTitle, packDescription, productId, packIcon, packPreview, displayPackPrice,
                downloadButtonTitle, offerProductId, offerTitle, offerDescription, actionTitle,
                actionMessage, actionSubmitButtonTitle, actionCancelButtonTitle, actionUrl,
                packAuthor, size});
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a value.
     */
    private static boolean equal(final Object a, final Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
