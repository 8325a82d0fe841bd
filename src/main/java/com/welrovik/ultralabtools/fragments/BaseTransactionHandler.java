package com.welrovik.ultralabtools.fragments;

import android.os.Bundle;
import android.view.View;

import com.welrovik.ultralabtools.services.BaseAbstractService;

/**
 * What a fragment may ask of its host activity: navigation, the bound service, network state and
 * messages.
 */
public interface BaseTransactionHandler {
    void changeFragment(Bundle bundle, BaseAbstractFragment fragment);

    void clearCache();

    boolean hasInternetConnection();

    void goBack();

    /**
     * Hands the service to the requester, now if it is bound, otherwise once it connects.
     */
    void requestService(BaseAbstractService.Requester requester);

    void showMessage(String message);

    void showMessageWithAction(String message, String actionTitle, View.OnClickListener action);
}
