/*
 * Shows one store pack's detail screen: a list of its items, an optional header and footer, a
 * slide-up sheet with the full item list, and a bottom action area whose buttons depend on the
 * pack's type. onViewCreated wires the views in initialize, then gets the pack either from the
 * fragment arguments or by looking up a forced product id in the service's store data. updateData
 * asks the service for the pack's items, and listConsumer fills the adapters and configures the
 * action area. Clicks lead to buying, a prompt action or a download through BaseImageService.
 * Subclasses supply every view id, both adapters and the purchase flow.
 */
package com.welrovik.ultralabtools.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInListAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen base that subclasses finish by returning layout ids and adapters. The transaction handler
 * T gives access to services, messages, connectivity checks and back navigation. The fragment
 * handles every click in the action area itself.
 */
public abstract class BaseAbstractStoreInFragment<T extends BaseTransactionHandler> extends BaseAbstractFragment<T> implements View.OnClickListener {

    /**
     * Length in milliseconds of both the list-sheet slide and the offer slide.
     */
    public static final int DURATION = 300;
    protected TextView title;
    protected StoreModel storeModel;
    protected View closeOffer;
    protected View footer;
    protected View header;
    protected View offerView;
    protected View downloadButton;
    protected View actionView;

    /**
     * Main list adapter. It gets the optional header, the footer and the filtered items from
     * listConsumer.
     */
    protected BaseAbstractStoreInAdapter adapter;
    protected ProgressDialog progressDialog;
    protected RecyclerView list;
    protected View progress;
    private TextView downloadButtonTitle;
    private TextView actionButton;
    private TextView offerDescription;
    private TextView offerAction;
    /**
     * Full item list of the current pack. It is set only from a non-empty service result and also
     * sizes the progress dialog and the download count.
     */
    protected List<StoreDetailModel> storeDetailList;
    /**
     * Installed pack names read from the service in updateData. It stays null until the first
     * service request has run.
     */
    protected List<String> installedPacks;
    /**
     * Every store pack, from either the arguments or the service. downloadAllPacks picks the PAID
     * ones from it.
     */
    protected List<StoreModel> packLists;

    protected View storeInListView;
    protected View storeInListClose;

    /**
     * Adapter of the slide-up sheet. Unlike the main adapter, it always gets the unfiltered item
     * list.
     */
    protected BaseAbstractStoreInListAdapter storeInListAdapter;

    /**
     * Handles the pack items on the main thread. A null or empty result sends a new request for
     * the same product instead of showing anything. While attached it fills the header, hides the
     * spinner and shows only the items flagged isVsco, adding the footer that opens the sheet,
     * when at least one is flagged. Otherwise it shows everything. For example, 5 items with 2
     * flagged put 2 in the main list with a footer, and 5 in the sheet.
     */
    private Consumer<List<StoreDetailModel>> listConsumer = storeDetailList -> {
        if (storeDetailList != null && !storeDetailList.isEmpty()) {
            this.storeDetailList = storeDetailList;
            if (isAttached) {
                if (header != null) {
                    // A subclass returns -1 from the header text id getters to leave that text
                    // out. The image id has no such escape and must exist in the header layout.
                    if (-1 != getHeaderTitleId())
                        ((TextView) header.findViewById(getHeaderTitleId())).setText(storeModel.getPackTitle() != null ? storeModel.getPackTitle().toUpperCase() : "");
                    if (-1 != getHeaderDescription())
                        ((TextView) header.findViewById(getHeaderDescription())).setText(storeModel.getPackDescription() != null ? storeModel.getPackDescription().toUpperCase() : "");
                    Glide.with(context).load(storeModel.getPackPreview()).into(((ImageView) header.findViewById(getHeaderImageId())));
                    adapter.setHeader(header, true);
                }
                progress.setVisibility(View.GONE);

                List<StoreDetailModel> newList = new ArrayList<>();
                for (StoreDetailModel sdm : storeDetailList) if (sdm.isVsco()) newList.add(sdm);
                if (!newList.isEmpty()) adapter.setFooter(footer);

                adapter.addAll(newList.isEmpty() ? storeDetailList : newList);
                list.setAdapter(adapter);

                // The sheet always gets the stored full list, whatever the main list filter kept.
                storeInListAdapter.addAll(this.storeDetailList);

                configureActionView();
            }
        } else {
            updateData(storeModel.getProductId());
        }
    };

    protected abstract BaseAbstractStoreInAdapter getAdapter();

    protected abstract int getListId();

    /**
     * Returns -1 when the header has no title text view.
     */
    protected abstract int getHeaderTitleId();

    /**
     * Returns -1 when the header has no description text view.
     */
    protected abstract int getHeaderDescription();

    protected abstract int getHeaderImageId();

    protected abstract int getTitleId();

    protected abstract int getBackButtonId();

    protected abstract int getOfferViewId();

    protected abstract int getOfferActionId();

    protected abstract int getActionViewId();

    protected abstract int getProgressId();

    protected abstract int getDownloadButtonId();

    protected abstract int getDownloadButtonTitleId();

    protected abstract int getActionButtonId();

    protected abstract int getOfferDescriptionId();

    protected abstract BaseAbstractStoreInListAdapter getListAdapter();

    protected abstract int getStoreInListId();

    protected abstract int getStoreInListViewId();

    protected abstract int getCloseStoreInListButton();

    /**
     * Returns -1 for no header. initialize then leaves header null and listConsumer skips the
     * header setup.
     */
    protected abstract int getHeaderViewId();

    /**
     * Must be a real layout, because initialize inflates it without checking for -1.
     */
    protected abstract int getFooterViewId();

    protected abstract int getStoreInListTitle();

    protected abstract int getCloseOfferButtonId();

    /**
     * Sets up the bottom action area for the pack type. The download button is always made
     * visible. ACTION, FREE and PURCHASED hide the offer panel and make the title clickable. PAID
     * fills the offer texts, with "BUY OFFER" when there is no offer title, and makes the buy,
     * offer, close and title views clickable. DOWNLOADED and DOWNLOADING only change the label and
     * add no click listener. Every clickable case upper-cases getDownloadButtonTitle, so it must
     * be non-null for those types.
     */
    private void configureActionView() {
        downloadButton.setVisibility(View.VISIBLE);
        switch (storeModel.getType()) {
            case ACTION:
                offerView.setVisibility(View.GONE);
                downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                downloadButtonTitle.setOnClickListener(this);
                break;
            case FREE:
            case PURCHASED:
                offerView.setVisibility(View.GONE);
                downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                downloadButtonTitle.setOnClickListener(this);
                break;
            case PAID:
                actionButton.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                String st = storeModel.getOfferDescription();
                offerDescription.setText(st == null ? "" : st.toUpperCase());
                st = storeModel.getOfferTitle();
                offerAction.setText(st == null ? "BUY OFFER" : st.toUpperCase());
                actionButton.setOnClickListener(this);
                offerAction.setOnClickListener(this);
                closeOffer.setOnClickListener(this);
                downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                downloadButtonTitle.setOnClickListener(this);
                break;
            case DOWNLOADED:
                downloadButtonTitle.setText(getResources().getString(R.string.downloaded));
                break;
            case DOWNLOADING:
                downloadButtonTitle.setText(getResources().getString(R.string.downloading));
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initialize must run before either branch, because both write to title and
        // storeInListView and updateData later reaches the list and progress views.
        if (view != null) {
            initialize();

            // A forced product id means the screen was opened by id alone. The pack is then found
            // in the service's full store data instead of the arguments.
            if (getArguments().containsKey("bundle.force.product.id")) {
                transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
                    @Override
                    public void requestService(BaseImageService service) {
                        service.getStoreData()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(packLists -> {
                                    BaseAbstractStoreInFragment.this.packLists = packLists;
                                    // Finds the first pack whose product id matches the forced
                                    // one, ignoring case. It makes that pack current, loads its
                                    // items, sets both titles and logs the open event, then
                                    // returns. If no pack matches, the loop ends and the screen
                                    // closes.
                                    for (StoreModel storeModel : packLists) {
                                        if (!storeModel.getProductId().equalsIgnoreCase(getArguments().getString("bundle.force.product.id"))) {
                                            continue;
                                        }
                                        BaseAbstractStoreInFragment.this.storeModel = storeModel;
                                        BaseAbstractStoreInFragment.this.updateData(BaseAbstractStoreInFragment.this.storeModel.getProductId());
                                        title.setText(BaseAbstractStoreInFragment.this.storeModel.getPackTitle().toUpperCase());
                                        ((TextView) storeInListView.findViewById(getStoreInListTitle())).setText(BaseAbstractStoreInFragment.this.storeModel.getPackTitle());
                                        EventHandler.event(EventHandler.Events.EVENT_PACK_OPEN, view.getContext(), BaseAbstractStoreInFragment.this.storeModel.getProductId());
                                        return;
                                    }
                                    onBackPressed();
                                }, e -> {
                                    // A failed store-data request also closes the screen, since
                                    // there is no pack to show.
                                    onBackPressed();
                                });
                    }
                });
            } else {
                // Normal path: the caller passes the pack and the full pack list as parcelables.
                // With no pack, nothing is loaded and the spinner stays.
                this.storeModel = getArguments().getParcelable("bundle.filter");
                if (storeModel != null) {
                    packLists = getArguments().getParcelableArrayList("bundle.pack.list");
                    updateData(storeModel.getProductId());
                    title.setText(storeModel.getPackTitle().toUpperCase());
                    ((TextView) storeInListView.findViewById(getStoreInListTitle())).setText(storeModel.getPackTitle());
                    EventHandler.event(EventHandler.Events.EVENT_PACK_OPEN, view.getContext(), storeModel.getProductId());
                }
            }
        }
    }

    /**
     * Finds every view once and keeps it in fields. Later methods rely on these, so it must run
     * before any of them. The header and footer are inflated without a parent because the adapter
     * inserts them later. Tapping the footer opens the sheet.
     */
    private void initialize() {
        list = (RecyclerView) view.findViewById(getListId());
        adapter = getAdapter();
        list.setAdapter(adapter);
        progress = view.findViewById(getProgressId());
        title = (TextView) view.findViewById(getTitleId());
        view.findViewById(getBackButtonId()).setOnClickListener(v -> onBackPressed());

        closeOffer = view.findViewById(getCloseOfferButtonId());
        downloadButtonTitle = (TextView) view.findViewById(getDownloadButtonTitleId());
        downloadButton = view.findViewById(getDownloadButtonId());
        offerDescription = (TextView) view.findViewById(getOfferDescriptionId());
        actionButton = (TextView) view.findViewById(getActionButtonId());
        offerAction = (TextView) view.findViewById(getOfferActionId());

        offerView = view.findViewById(getOfferViewId());
        actionView = view.findViewById(getActionViewId());
        // UNSPECIFIED specs let the views get their natural heights before layout. The offer
        // deltas and closeList read these measured heights.
        actionView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        storeInListView = view.findViewById(getStoreInListViewId());
        storeInListView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        storeInListAdapter = getListAdapter();
        ((RecyclerView) storeInListView.findViewById(getStoreInListId())).setAdapter(storeInListAdapter);
        storeInListClose = storeInListView.findViewById(getCloseStoreInListButton());
        storeInListClose.setOnClickListener(v -> closeList());

        header = getHeaderViewId() == -1 ? null : LayoutInflater.from(getActivity()).inflate(getHeaderViewId(), null);
        footer = LayoutInflater.from(context).inflate(getFooterViewId(), null);
        footer.setOnClickListener(v -> openList());
    }

    /**
     * Hook that updateData calls with the service before it reads installed packs. It does nothing
     * here, so subclasses can override it to use the service.
     */
    public void onServiceRequested(BaseAbstractService abstractService) {

    }

    /**
     * Slides the sheet down from its resting place by its measured height. While it moves, the
     * close button fades out over 200 ms. The sheet is set GONE at the end, which is what
     * onBackPressed checks to decide between closing the sheet and leaving.
     */
    protected void closeList() {
        PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, storeInListView.getMeasuredHeight());
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(storeInListView, propertyValuesHolder);
        objectAnimator.setDuration(DURATION);
        objectAnimator.setInterpolator(new FastOutSlowInInterpolator());
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                storeInListView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                storeInListClose.animate().alpha(0).setDuration(200).start();
            }
        });
        objectAnimator.start();
    }

    /**
     * Slides the sheet up to its resting place. It starts one action-button height above the
     * bottom of the screen. For example, a 1920 px screen and a 144 px button start it at 1776 px.
     * It becomes visible and its close button fades in as the animation starts, so it is never
     * seen at the old offset.
     */
    protected void openList() {
        int fromY = getResources().getDisplayMetrics().heightPixels - actionButton.getHeight();
        PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, fromY, 0);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(storeInListView, propertyValuesHolder);
        objectAnimator.setDuration(DURATION);
        objectAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                storeInListView.setVisibility(View.VISIBLE);
                storeInListClose.animate().alpha(1).setDuration(200).start();
            }
        });
        objectAnimator.start();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 4 and 8 are the request codes doAction uses for the follow link and the store
        // page. When either activity returns, the current pack is downloaded, whatever resultCode
        // says.
        switch (requestCode) {
            case 4:
            case 8:
                if (this.storeModel != null) {
                    List<String> list = new ArrayList<>();
                    list.add(storeModel.getProductId());
                    download(list);
                }
                break;
        }
    }

    @Override
    public void showProgress(boolean show) {
        showProgress(show, 0);
    }

    /**
     * A progress of 0 means indeterminate; any other value is drawn against the maximum. The first
     * call only creates the dialog, showing it if asked, and does not apply the progress value.
     * Its maximum comes from storeDetailList, so the pack items must have loaded before that first
     * call. Hiding cancels the dialog but keeps it for reuse.
     */
    public void showProgress(boolean show, int progress) {
        if (progressDialog != null) {
            if (show) {
                if (progress == 0) {
                    progressDialog.setIndeterminate(true);
                } else {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgress(progress);
                }
                progressDialog.show();
            } else {
                progressDialog.cancel();
            }
        } else {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Downloading...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(storeDetailList.size());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            if (show) progressDialog.show();
        }
    }

    /**
     * Matches the pack title, not the product id, against the installed names. installedPacks must
     * already be set by updateData.
     */
    protected boolean isDownloaded() {
        return installedPacks.contains(storeModel.getPackTitle());
    }

    @Override
    public void onBackPressed() {
        // When the sheet is open, Back closes it. Otherwise navigation goes back through the
        // handler, if there is one.
        if (storeInListView.getVisibility() == View.VISIBLE) {
            closeList();
        } else  {
            if (transactionHandler != null) {
                transactionHandler.goBack();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the open event logged in onViewCreated, so it is sent only when a pack was
        // set.
        if (this.storeModel != null) {
            EventHandler.event(EventHandler.Events.EVENT_PACK_CLOSE, context, storeModel.getProductId());
        }
    }

    /**
     * Downloads the given product ids through the image service. It passes the item count, or 0
     * before the items have loaded, and the current dialog theme. Only a finished download of the
     * pack on screen changes this screen. It hides the offer and switches the download title to a
     * disabled "downloaded" label, so it cannot start again. Other packs finishing in the same
     * queue change nothing here.
     */
    public void download(List<String> packQueue) {
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService baseService) {
                baseService.download(getActivity(), packQueue, true, getDialogTheme(), storeDetailList == null ? 0 : storeDetailList.size(), new BaseImageService.FiltersDownloadListener() {
                    @Override
                    public void onDownloadFinish() {
                    }

                    @Override
                    public void onCancel() {
                        transactionHandler.showMessage("Canceled");
                    }

                    @Override
                    public void onFilterDownloaded(StoreDetailModel pack) {
                    }

                    @Override
                    public void onDownloadError(String message) {
                        transactionHandler.showMessage(message);
                    }

                    @Override
                    public void onPackDownloaded(String productId) {
                        if (storeModel.getProductId().equalsIgnoreCase(productId)) {
                            hideOffer();
                            // Guards the resource lookup, which can throw if the fragment has been
                            // detached before the download ends. The view changes below still run.
                            try {
                                downloadButtonTitle.setText(getResources().getString(R.string.downloaded));
                            } catch (Throwable t) {
                            }
                            downloadButtonTitle.setOnClickListener(null);
                            downloadButtonTitle.setClickable(false);
                            downloadButtonTitle.setEnabled(false);
                            offerView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the queue from every pack in packLists whose type is PAID and downloads them in one
     * call. The offer dialog in buyOffer uses it after an offer is bought.
     */
    private void downloadAllPacks() {
        List<String> packList = new ArrayList<>();
        for (StoreModel storeModel : packLists) {
            if (storeModel.getType() == StoreModel.Type.PAID && storeModel.getType() != StoreModel.Type.DOWNLOADED)
                packList.add(storeModel.getProductId());
        }
        download(packList);
    }

    @Override
    public void onClick(View v) {
        // The connection check comes before the id dispatch, so every click is refused without a
        // connection, including closing the offer.
        if (!transactionHandler.hasInternetConnection()) {
            transactionHandler.showMessage(getResources().getString(R.string.no_internet_connection));
            return;
        }
        final int id = v.getId();
        if (id == getActionButtonId()) {
            buyPack();
        } else if (id == getOfferActionId()) {
            buyOffer();
        } else if (id == getDownloadButtonTitleId()) {
            List<String> packQueue = new ArrayList<>();
            packQueue.add(storeModel.getProductId());
            // Upper action by type: ACTION runs the prompt, FREE and PURCHASED download at once.
            // PAID shows the offer panel when the pack has an offer product, otherwise it starts
            // the purchase directly.
            switch (storeModel.getType()) {
                case ACTION:
                    doAction();
                    break;
                case FREE:
                    download(packQueue);
                    break;
                case PURCHASED:
                    download(packQueue);
                    break;
                case PAID:
                    if (storeModel.getOfferProductId() != null) {
                        showOffer();
                    } else {
                        buyPack();
                    }
                    break;
                default:
                    break;
            }
        } else if (id == getCloseOfferButtonId()) {
            hideOffer();
        }
    }

    /**
     * Starts the purchase through the subclass's flow. A non-null emission counts as success, logs
     * the purchase and downloads this pack; a null one does nothing. Any error only shows a
     * message.
     */
    public void buyPack() {
        boughtItem(storeModel.getProductId(), storeModel.getPackPrice()).subscribe(s -> {
            if (s != null) {
                EventHandler.event(EventHandler.Events.EVENT_PACK_BUYED, BaseAbstractStoreInFragment.this.context, storeModel.getProductId());
                List<String> packQueue = new ArrayList<>();
                packQueue.add(storeModel.getProductId());
                download(packQueue);
            }
        }, error -> {
            transactionHandler.showMessage("Error when buying a item");
        });
    }

    /**
     * Emits a non-null string when the purchase succeeds. The callers here subscribe without
     * choosing a scheduler.
     */
    protected abstract Flowable<String> boughtItem(String productId, float packPrice);

    private void buyOffer() {
        if (this.storeModel.getOfferProductId() != null) {
            // The offer title gives the price. For example, "ALL FOR 4.99." loses the letters, the
            // space and the trailing dot and parses as 4.99. A null title gives 0, and text that
            // still does not parse, such as "1.2.3", also falls back to 0.
            String price = storeModel.getOfferTitle();
            if (price == null) price = "0.0";
            float p;
            try {
                // keep only the numeric part of the offer title as the price
                p = Float.valueOf(price.replaceAll("[^\\d.]+|\\.(?!\\d)", ""));
            } catch (Throwable t) {
                p = 0f;
            }
            boughtItem(this.storeModel.getOfferProductId(), p)
                    .subscribe(s -> {
                        if (s != null) {
                            this.transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
                                @Override
                                public void requestService(BaseImageService baseImageService) {
                                }
                            });
                            // After a successful offer purchase, a themed dialog offers to
                            // download every PAID pack at once. The negative button uses the
                            // pack's cancel label and only dismisses.
                            EventHandler.event(EventHandler.Events.EVENT_OFFER_BUYED, context, this.storeModel.getOfferProductId());
                            new MaterialDialog.Builder(context).theme(getDialogTheme())
                                    .contentColorRes(getDialogTheme() == Theme.LIGHT ? R.color.mpd_text_light : R.color.mpd_text_dark)
                                    .content("Download all purchased packs?")
                                    .titleColorRes(getDialogTheme() == Theme.LIGHT ? R.color.mpd_text_light : R.color.mpd_text_dark)
                                    .title("Purchase action")
                                    .positiveText("Download")
                                    .onPositive((dialog, which) -> downloadAllPacks())
                                    .negativeText(this.storeModel.getActionCancelButtonTitle())
                                    .onNegative((dialog, which) -> dialog.dismiss())
                                    .show();
                        }
                    }, error -> {
                        this.transactionHandler.showMessage("Error when buying a item");
                    });
        } else {
            transactionHandler.showMessage("Error when buying offers");
        }
    }

    /**
     * Shows the pack's prompt. On confirm, the display price text, upper-cased, names the action.
     * FOLLOW opens the pack's action link with code 4. FEEDBACK and REVIEW open the app's store
     * page with code 8. Any other word does nothing.
     */
    public void doAction() {
        new AlertDialog.Builder(context).setMessage(storeModel.getActionMessage()).setTitle(storeModel.getActionTitle())
                .setPositiveButton(storeModel.getActionSubmitButtonTitle(), (dialog, which) -> {
                    String action = storeModel.getDisplayPackPrice().toUpperCase();
                    if (action.equalsIgnoreCase("FOLLOW")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // If parsing or launching fails, for example when no activity can handle
                        // the link, a fixed fallback address is tried. A second failure is
                        // silently dropped.
                        try {
                            intent.setData(Uri.parse(storeModel.getActionUrl()));
                            startActivityForResult(intent, 4);
                        } catch (Exception e) {
                            intent.setData(Uri.parse("https://www.instagram.com/example/"));
                            try {
                                startActivityForResult(intent, 4);
                            } catch (Throwable t) {
                            }
                        }
                    } else if (action.equalsIgnoreCase("FEEDBACK")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            // The market scheme needs a store app. Without one, the launch throws
                            // and the same page opens through the web address.
                            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                            startActivityForResult(intent, 8);
                        } catch (Exception e) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                            try {
                                startActivityForResult(intent, 8);
                            } catch (Throwable t) {
                            }
                        }
                    } else if (action.equalsIgnoreCase("REVIEW")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                            startActivityForResult(intent, 8);
                        } catch (Exception e) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                            try {
                                startActivityForResult(intent, 8);
                            } catch (Throwable t) {
                            }
                        }
                    }
                })
                .setNegativeButton(storeModel.getActionCancelButtonTitle(), (dialog, which) -> {
                    dialog.cancel();
                }).show();
    }

    /**
     * Distance the action area travels when the offer is shown: its measured height minus the
     * download button's. For example, 400 px and 120 px give 280 px, so only the button part stays
     * in place. Both deltas rely on the measure calls in initialize.
     */
    protected int getFromYDelta() {
        return actionView.getMeasuredHeight() - downloadButton.getMeasuredHeight();
    }

    /**
     * Same distance as getFromYDelta, so hiding moves the area back by exactly what showing moved
     * it.
     */
    protected int getToYDelta() {
        return actionView.getMeasuredHeight() - downloadButton.getMeasuredHeight();
    }

    /**
     * Slides the action area up from the offset into place and makes it visible as it starts.
     * Clearing the running animation first lets a quick show after a hide start cleanly.
     */
    protected void showOffer() {
        actionView.clearAnimation();
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, getFromYDelta(), 0);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setInterpolator(new LinearOutSlowInInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                actionView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        actionView.startAnimation(translateAnimation);
    }

    /**
     * Slides the action area down by the offset and sets it GONE when the slide ends. Because of
     * this, the offer panel stays hidden after the slide and no longer takes space.
     */
    protected void hideOffer() {
        actionView.clearAnimation();
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, getToYDelta());
        translateAnimation.setDuration(DURATION);
        translateAnimation.setInterpolator(new FastOutSlowInInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                actionView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        actionView.startAnimation(translateAnimation);
    }

    /**
     * Asks the handler for the image service, records the installed packs, then loads the pack
     * items on the io scheduler and delivers them on the main thread. Success goes to
     * listConsumer. A failure goes to throwableConsumer, which calls this method again later, so
     * loading repeats until it succeeds or returns items.
     */
    protected void updateData(String productId) {
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService s) {
                onServiceRequested(s);
                installedPacks = s.getInstalledPacks();
                s.getStoreDetailData(productId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(listConsumer, throwableConsumer);
            }
        });
    }

    /**
     * Logs the failure and tries the current pack again after 10000 ms. It posts on the fragment
     * view, so the retry only runs while that view is still posting. It reads storeModel when it
     * fires, not when the error arrives.
     */
    private Consumer<Throwable> throwableConsumer = throwable -> {
        Log.d(TAG, "Error retrieve data from store with error: " + throwable);
        this.view.postDelayed(() -> updateData(storeModel.getProductId()), 10000);
    };

}
