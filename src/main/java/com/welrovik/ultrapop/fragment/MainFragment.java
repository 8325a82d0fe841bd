/*
 * Home screen that routes taps through the fragment host. The camera and gallery buttons open the
 * crop screen with the chosen source in the arguments. The feed and store buttons open their
 * screens only when the host reports a connection. The contact, contribute and privacy items start
 * other apps' activities. ButterKnife binds the views in onViewCreated and the Unbinder releases
 * them in onDestroyView, so the bound fields are usable only between those two calls.
 */
package com.welrovik.ultrapop.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultrapop.Constants;
import com.welrovik.ultrapop.R;

/**
 * Home screen: opens a photo from the camera, the gallery or Unsplash, and holds the bottom menu
 * with the store, restore purchases, contact, contribute and privacy items.
 */
public class MainFragment extends BaseAbstractFragment<TransactionHandler> implements Constants {

    @BindView(R.id.store)
    View store;
    @BindView(R.id.restore_purchse)
    View restore;
    @BindView(R.id.chat)
    View contact;
    @BindView(R.id.contribute)
    View contribute;
    @BindView(R.id.privacy_policy)
    View privacy;
    // Host of the upgrade banner in the free build; it stays empty in pro.
    @BindView(R.id.main_banner_frame)
    FrameLayout bannerFrame;
    @BindView(R.id.bottom_sheet_menu)
    View bottomMenu;
    private Unbinder unbinder;

    @Override
    protected int getLayoutId() {
        return R.layout.main_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no view nothing is bound and unbinder stays null, which onDestroyView checks before
        // unbinding.
        if (view != null) {
            unbinder = ButterKnife.bind(this, view);
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls every bound field and removes the click listeners, so none of them may
        // be touched after this point.
        if (unbinder != null)
            unbinder.unbind();
        super.onDestroyView();
    }

    @OnClick(R.id.camera)
    public void openCamera() {
        openPreview(ContentSources.CAMERA);
    }

    @OnClick(R.id.gallery)
    public void openGallery() {
        openPreview(ContentSources.GALLERY);
    }

    private void openPreview(ContentSources source) {
        Bundle args = new Bundle();
        // The source is sent as its enum ordinal, and PreviewFragment maps it back with
        // ContentSources.values(). Reordering the enum therefore changes which source a stored
        // argument means.
        args.putInt(BUNDLE_SOURCE_CONTENT, source.ordinal());
        transactionHandler.changeFragment(args, new PreviewFragment());
    }

    @OnClick(R.id.unsplash)
    public void openUnsplash() {
        // The connection is checked before the fragment is created, so offline the user only sees
        // the message and stays on home.
        if (transactionHandler.hasInternetConnection()) {
            transactionHandler.changeFragment(null, new UnsplashFragment());
        } else {
            transactionHandler.showMessage(getResources().getString(R.string.no_internet_connection));
        }
    }

    @OnClick(R.id.store)
    public void openStore() {
        if (transactionHandler.hasInternetConnection()) {
            transactionHandler.changeFragment(null, new StoreFragment());
            // The store-open event is sent only when online and only after the switch, so offline
            // taps are not counted.
            EventHandler.event(EventHandler.Events.EVENT_STORE_OPEN, getActivity(), null);
        } else {
            transactionHandler.showMessage(getResources().getString(R.string.no_internet_connection));
        }
    }

    /**
     * The success consumer is empty: only an error reaches this fragment, and it shows a generic
     * message.
     */
    @OnClick(R.id.restore_purchse)
    public void restorePurchases() {
        // MainActivity shows the progress and the "no purchases" message and restores the packs.
        transactionHandler.restorePurchases().subscribe(sku -> {
        }, throwable -> transactionHandler.showMessage("Oops, something went wrong"));
    }

    @OnClick(R.id.chat)
    public void sendMessage() {
        try {
            // The contact address comes from resources and becomes a mailto: URI. If no app can
            // take it the throwable is dropped, and the tap does nothing.
            startActivity(new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + getResources().getString(R.string.home_contact_email))));
        } catch (Throwable ignore) {
        }
    }

    @OnClick(R.id.contribute)
    public void contribute() {
        openUrl(getResources().getString(R.string.home_contribute_url));
    }

    @OnClick(R.id.privacy_policy)
    public void privacy() {
        openUrl(getResources().getString(R.string.home_privacy_url));
    }

    private void openUrl(String url) {
        // Any failure to start the viewer, such as no app handling the URL, is swallowed, and the
        // tap has no effect.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable ignore) {
        }
    }

    @OnClick(R.id.more)
    public void openMore() {
        // The menu is opened and closed by visibility alone, and onBackPressed reads that
        // visibility to decide what back does.
        bottomMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.close_more)
    public void closeMore() {
        bottomMenu.setVisibility(View.GONE);
    }

    /**
     * Home is back stack entry 0, so popping it would leave an empty screen: back closes the menu
     * when it is open and otherwise leaves the app.
     */
    @Override
    public void onBackPressed() {
        // bottomMenu is null once the view has been unbound, and in that case back finishes the
        // activity.
        if (bottomMenu != null && bottomMenu.getVisibility() == View.VISIBLE) {
            closeMore();
        } else {
            getActivity().finish();
        }
    }
}
