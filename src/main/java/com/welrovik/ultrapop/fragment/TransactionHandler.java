/*
 * Declares what the store fragments need from whatever implements it: purchase and restore as
 * Flowables of strings, ad toggling, fragment recycling, getting and putting a DataModel, and a
 * Bitmap.
 */
package com.welrovik.ultrapop.fragment;

import android.graphics.Bitmap;

import com.welrovik.ultralabtools.fragments.BaseTransactionHandler;
import com.welrovik.ultralabtools.models.DataModel;

import io.reactivex.Flowable;

public interface TransactionHandler extends BaseTransactionHandler {
    Flowable<String> boughtItem(String key, float askPrice);
    Flowable<String> restorePurchases();
    void showAds(boolean show);
    void recycleFragments();

    DataModel getDataModel();
    void putData(DataModel model);

    Bitmap getFake();
}
