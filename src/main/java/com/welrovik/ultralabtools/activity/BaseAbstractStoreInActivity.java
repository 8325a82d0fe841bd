/*
 * Base screen for one store pack: it works out which pack to show from the launching intent, loads
 * that pack's filter details through BaseImageService, and drives the buy, offer, action and
 * download controls. onCreate first calls initialize, which binds every view through the ID
 * getters a subclass supplies, and only then resolves storeModel, either by fetching all store
 * data and matching a forced product ID or by reading parcelable extras. updateData subscribes to
 * the detail stream; listConsumer fills the main adapter and the slide-up list adapter, then
 * configureActionView labels and wires the download button by pack type. Clicks pass through
 * onClick into purchase via the subclass's boughtItem, the follow or review action flow, or
 * download, whose completion sets a result carrying the refresh-filters action. The offer panel
 * and the full list slide in and out with animations that use heights measured during initialize.
 */
package com.welrovik.ultralabtools.activity;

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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements View.OnClickListener so one onClick serves the action, offer, close-offer and
 * download-title views; it tells them apart by comparing the clicked view's ID with the subclass's
 * ID getters.
 */
public abstract class BaseAbstractStoreInActivity extends BaseAbstractActivity implements View.OnClickListener {

    /**
     * Duration in milliseconds shared by openList, closeList, showOffer and hideOffer; the list's
     * close button fades separately over 200 ms.
     */
    public static final int DURATION = 300;

    /**
     * The pack on screen, set in onCreate; configureActionView, onClick, the purchase methods and
     * the download listener all dereference it, so they rely on onCreate having found a pack.
     */
    protected StoreModel storeModel;
    /**
     * Every pack in the store, filled from the service or from the "bundle.pack.list" extra;
     * downloadAllPacks scans it for paid packs.
     */
    protected List<StoreModel> packLists;
    /**
     * Null when getHeaderViewId returns -1; otherwise inflated once in initialize and bound when
     * details arrive.
     */
    protected View header;

    /**
     * Tapping it opens the slide-up list; it is attached to the adapter only when at least one
     * detail is a vsco item.
     */
    protected View footer;

    protected RecyclerView list;
    protected TextView title;
    protected View progress;

    protected BaseAbstractStoreInAdapter adapter;
    protected BaseAbstractStoreInListAdapter storeInListAdapter;
    protected View offerView;
    protected View actionView;
    protected View downloadButton;
    protected View closeOffer;
    protected View storeInListView;
    protected View storeInListClose;

    /**
     * Full detail list as last delivered; its size is passed to the download service and used as
     * the progress dialog's maximum.
     */
    protected List<StoreDetailModel> storeDetailList;
    /**
     * Installed pack names from the service, read each time updateData runs; isDownloaded checks
     * the pack title against it.
     */
    protected List<String> installedPacks;
    /**
     * Holds only the newest subscription, either the detail request or the 10-second retry timer,
     * and that is what onDestroy disposes.
     */
    private Disposable detailDisposable;
    protected ProgressDialog progressDialog;
    /**
     * Returned with RESULT_OK once a download finishes, so the caller receives the
     * "action.refresh.filters" action.
     */
    private Intent resultIntent = new Intent().setAction("action.refresh.filters");
    private TextView offerDescription;
    private TextView actionButton;
    private TextView offerAction;
    private TextView downloadButtonTitle;

    /**
     * -1 means the screen has no header: initialize inflates none and listConsumer skips all
     * header binding.
     */
    protected abstract int getHeaderViewId();

    /**
     * Unlike the header, the footer is always inflated in initialize, so this must name a real
     * layout.
     */
    protected abstract int getFooterViewId();

    protected abstract int getListId();

    protected abstract int getProgressId();

    protected abstract int getTitleId();

    protected abstract int getBackButtonId();

    /**
     * Called once in initialize; that adapter later receives the header, the footer and the
     * filtered detail list.
     */
    protected abstract BaseAbstractStoreInAdapter getAdapter();

    /**
     * Receives the complete, unfiltered detail list shown in the slide-up list opened from the
     * footer.
     */
    protected abstract BaseAbstractStoreInListAdapter getListAdapter();

    protected abstract int getHeaderImageId();

    /**
     * -1 skips setting the header title; getHeaderDescription follows the same -1 rule, while the
     * header image ID has no such check.
     */
    protected abstract int getHeaderTitleId();

    protected abstract int getHeaderDescription();

    protected abstract int getActionViewId();

    protected abstract int getDownloadButtonId();

    protected abstract int getDownloadButtonTitleId();

    protected abstract int getOfferViewId();

    protected abstract int getCloseOfferButtonId();

    protected abstract int getOfferDescriptionId();

    protected abstract int getActionButtonId();

    protected abstract int getOfferActionId();

    protected abstract int getStoreInListViewId();

    protected abstract int getStoreInListId();

    protected abstract int getCloseStoreInListButton();

    protected abstract int getStoreInListTitle();

    /**
     * Besides styling dialogs, this picks the light or dark text colour resources in the offer
     * dialog and is handed to the download service.
     */
    protected Theme getDialogTheme() {
        return Theme.LIGHT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize has to run first, because both branches below write into title and
        // storeInListView.
        initialize();

        // With a forced product ID the pack is not passed in, so the whole store is fetched and
        // searched for it.
        if (getIntent().hasExtra("bundle.force.product.id")) {

            requestService(new BaseAbstractService.Requester<BaseImageService>() {
                @Override
                public void requestService(BaseImageService service) {
                    service.getStoreData()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(packLists -> {
                                // Kept before matching so downloadAllPacks can later reach every
                                // pack, not just the chosen one.
                                BaseAbstractStoreInActivity.this.packLists = packLists;

                                for (StoreModel storeModel : packLists) {
                                    // The match ignores case; the first matching pack is used and
                                    // returning ends the scan.
                                    if (storeModel.getProductId().equalsIgnoreCase(getIntent().getStringExtra("bundle.force.product.id"))) {
                                        BaseAbstractStoreInActivity.this.storeModel = storeModel;
                                        updateData(BaseAbstractStoreInActivity.this.storeModel.getProductId());

                                        // The screen title is shown upper-case while the list
                                        // title keeps the pack title as stored.
                                        title.setText(BaseAbstractStoreInActivity.this.storeModel.getPackTitle().toUpperCase());
                                        ((TextView) storeInListView.findViewById(getStoreInListTitle())).setText(
                                                BaseAbstractStoreInActivity.this.storeModel.getPackTitle()
                                        );
                                        //track pack open
                                        EventHandler.event(EventHandler.Events.EVENT_PACK_OPEN, BaseAbstractStoreInActivity.this, BaseAbstractStoreInActivity.this.storeModel.getProductId());
                                        return;
                                    }
                                }

                                // Reached only when no pack matched; a failed store request leaves
                                // the screen the same way.
                                onBackPressed();
                            }, throwable -> BaseAbstractStoreInActivity.this.onBackPressed());
                }
            });
        } else {
            // Without a forced ID the pack and its siblings arrive as parcelable extras; if the
            // pack extra is missing nothing loads and the progress view stays up.
            storeModel = getIntent().getParcelableExtra("bundle.filter");
            if (storeModel != null) {
                packLists = getIntent().getParcelableArrayListExtra("bundle.pack.list");
                updateData(storeModel.getProductId());

                title.setText(storeModel.getPackTitle().toUpperCase());
                ((TextView) storeInListView.findViewById(getStoreInListTitle())).setText(storeModel.getPackTitle());
                //track pack open
                EventHandler.event(EventHandler.Events.EVENT_PACK_OPEN, this, storeModel.getProductId());
            }
        }
    }

    /**
     * Hook run each time updateData gets the service, before installed packs and details are read;
     * empty here so subclasses can override it.
     */
    public void onServiceRequested(BaseAbstractService service) {
    }

    /**
     * Loads details for productId; the retry timer in throwableConsumer calls it again after a
     * failure.
     */
    protected void updateData(final String productId) {
        requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService service) {
                BaseAbstractStoreInActivity.this.onServiceRequested(service);
                // Read synchronously, before the detail request is subscribed.
                installedPacks = service.getInstalledPacks();

                // Work runs on the io scheduler and results come back on the main thread, since
                // both consumers touch views.
                detailDisposable = service
                        .getStoreDetailData(productId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(listConsumer, throwableConsumer);

            }
        });
    }

    /**
     * Handles a successful detail load: binds the header, hides progress, fills both adapters and
     * then configures the download button.
     */
    private Consumer<List<StoreDetailModel>> listConsumer = new Consumer<List<StoreDetailModel>>() {
        @Override
        public void accept(final List<StoreDetailModel> storeDetailList) {

            BaseAbstractStoreInActivity.this.storeDetailList = storeDetailList;

            // Title and description fall back to empty text when the model value is null;
            // otherwise both are upper-cased.
            if (header != null) {
                if (-1 != getHeaderTitleId())
                    ((TextView) header.findViewById(getHeaderTitleId())).setText(storeModel.getPackTitle() != null ? storeModel.getPackTitle().toUpperCase() : "");
                if (-1 != getHeaderDescription())
                    ((TextView) header.findViewById(getHeaderDescription())).setText(storeModel.getPackDescription() != null ? storeModel.getPackDescription().toUpperCase() : "");
                Glide.with(BaseAbstractStoreInActivity.this).load(storeModel.getPackPreview()).into((ImageView) header.findViewById(getHeaderImageId()));
                adapter.setHeader(header, true);
            }

            // Progress is hidden only here, so a failed load keeps it visible while retries run.
            progress.setVisibility(View.GONE);
            // Collects the vsco items; for example five details with two vsco items give a
            // two-item list here.
            List<StoreDetailModel> tempStoreDetailList = new ArrayList<>();
            for (StoreDetailModel storeDetailModel : storeDetailList) {
                if (storeDetailModel.isVsco()) {
                    tempStoreDetailList.add(storeDetailModel);
                }
            }

            // A footer is added only when vsco items exist, so the full list stays reachable
            // through it.
            if (!tempStoreDetailList.isEmpty()) {
                adapter.setFooter(footer);
            }

            // With two vsco items out of five the main list shows just those two; with none it
            // shows all five.
            adapter.addAll(!tempStoreDetailList.isEmpty() ? tempStoreDetailList : storeDetailList);
            list.setAdapter(adapter);
            // The slide-up list always gets every detail, whatever the main list shows.
            storeInListAdapter.addAll(BaseAbstractStoreInActivity.this.storeDetailList);
            // Runs after details arrive, so the download button becomes visible only once data is
            // loaded.
            configureActionView();
        }
    };

    /**
     * Handles a failed detail load by telling the user and scheduling another attempt.
     */
    private Consumer<Throwable> throwableConsumer = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
            throwable.printStackTrace();
            showMessage("Can't get filters information");
            // Replaces detailDisposable with a main-thread timer that re-runs updateData for the
            // same pack after 10 seconds; each new failure schedules another, so attempts repeat
            // every 10 seconds until one succeeds or onDestroy disposes the latest timer.
            detailDisposable = Flowable.timer(10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribe(aLong -> updateData(storeModel.getProductId()));
        }
    };

    /**
     * Sets the download button's label and listeners from the pack type; offerView is hidden for
     * ACTION, FREE and PURCHASED, while PAID wires the offer buttons instead.
     */
    private void configureActionView() {
        downloadButton.setVisibility(View.VISIBLE);
        switch (storeModel.getType()) {
            case ACTION:
                offerView.setVisibility(View.GONE);
                downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                downloadButtonTitle.setOnClickListener(this);
                break;
            case PAID:
                actionButton.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                String offerDescription = storeModel.getOfferDescription();
                this.offerDescription.setText(offerDescription == null ? "" : offerDescription.toUpperCase());

                String offerTitle = storeModel.getOfferTitle();
                // Falls back to "BUY OFFER" when the model gives no offer title.
                this.offerAction.setText(offerTitle == null ? "BUY OFFER" : offerTitle.toUpperCase());


                actionButton.setOnClickListener(this);
                offerAction.setOnClickListener(this);
                closeOffer.setOnClickListener(this);

                downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                downloadButtonTitle.setOnClickListener(this);

                break;
            case FREE:
                offerView.setVisibility(View.GONE);
                downloadButtonTitle.setText("DOWNLOAD");
                downloadButtonTitle.setOnClickListener(this);
                break;
            case PURCHASED:
                offerView.setVisibility(View.GONE);
                downloadButtonTitle.setText("DOWNLOAD");
                downloadButtonTitle.setOnClickListener(this);
                break;
            // No click listener is set for DOWNLOADED or DOWNLOADING, and onClick has no case for
            // them either, so the button only shows a status.
            case DOWNLOADED:
                downloadButtonTitle.setText(getResources().getString(R.string.downloaded));

                break;
            case DOWNLOADING:
                downloadButtonTitle.setText(getResources().getString(R.string.downloading));
                break;
        }
    }

    /**
     * Binds every view by subclass ID, creates both adapters and sets up the header and footer; it
     * only reads IDs and layouts, not storeModel.
     */
    private void initialize() {
        list = (RecyclerView) findViewById(getListId());
        adapter = getAdapter();
        list.setAdapter(adapter);

        progress = findViewById(getProgressId());
        title = (TextView) findViewById(getTitleId());
        findViewById(getBackButtonId()).setOnClickListener(v -> onBackPressed());

        closeOffer = findViewById(getCloseOfferButtonId());

        downloadButtonTitle = (TextView) findViewById(getDownloadButtonTitleId());
        downloadButton = findViewById(getDownloadButtonId());
        offerDescription = (TextView) findViewById(getOfferDescriptionId());

        actionButton = (TextView) findViewById(getActionButtonId());
        offerAction = (TextView) findViewById(getOfferActionId());
        offerView = findViewById(getOfferViewId());
        actionView = findViewById(getActionViewId());
        // Measured with no constraints so getMeasuredHeight is already valid before the first
        // layout pass, which showOffer and hideOffer depend on.
        actionView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        storeInListView = findViewById(getStoreInListViewId());
        // Measured for the same reason: closeList slides the list down by this measured height.
        storeInListView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);


        storeInListAdapter = getListAdapter();
        RecyclerView inList = (RecyclerView) storeInListView.findViewById(getStoreInListId());
        inList.setAdapter(storeInListAdapter);

        storeInListClose = storeInListView.findViewById(getCloseStoreInListButton());
        storeInListClose.setOnClickListener(v -> closeList());

        header = getHeaderViewId() == -1 ? null : LayoutInflater.from(this).inflate(getHeaderViewId(), null);
        footer = LayoutInflater.from(this).inflate(getFooterViewId(), null);
        // The footer is the only control that opens the slide-up list.
        footer.setOnClickListener(v -> openList());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whatever resultCode comes back, so any return from those screens starts downloading
        // the current pack.
        switch (requestCode) {
            // returning from the follow (4) or review (8) screens unlocks the pack
            case 4:
            case 8:
                if (storeModel != null) {
                    List<String> tempDownloadQueue = new ArrayList<>();
                    tempDownloadQueue.add(storeModel.getProductId());
                    download(tempDownloadQueue);
                }
                break;
        }
    }

    @Override
    protected void checkNotDownloaded() {
    }

    @Override
    public void onBackPressed() {
        // Back first closes the slide-up list if it is open; only a second press finishes the
        // screen.
        if (storeInListView.getVisibility() == View.VISIBLE) {
            closeList();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Checked before any dispatch, so with no connection even closing the offer panel only
        // shows the message.
        if (!hasInternetConnection()) {
            showMessage(getResources().getString(R.string.no_internet_connection));
            return;
        }

        int id = v.getId();
        if (id == getActionButtonId()) {
            buyPack();
        } else if (id == getOfferActionId()) {
            buyOffer();
        } else if (id == getDownloadButtonTitleId()) {
            List<String> tempDownloadQueue = new ArrayList<>();
            tempDownloadQueue.add(storeModel.getProductId());
            // The same download-title tap means something different for each pack type.
            switch (storeModel.getType()) {
                case ACTION:
                    doAction();
                    break;
                case FREE:
                    download(tempDownloadQueue);
                    break;
                case PAID:
                    // A paid pack with an offer opens the offer panel; without one it goes
                    // straight to buying the pack.
                    if (storeModel.getOfferProductId() != null) {
                        showOffer();
                    }
                    else {
                        buyPack();
                    }
                    break;
                case PURCHASED:
                    download(tempDownloadQueue);
                    break;
            }
        } else if (id == getCloseOfferButtonId()) {
            hideOffer();
        }
    }

    /**
     * Buys the offer product using a price parsed from the offer title, then offers to download
     * all purchased packs.
     */
    private void buyOffer() {
        if (storeModel.getOfferProductId() != null) {
            String offerTitle = storeModel.getOfferTitle();
            // A missing title parses as 0.0.
            offerTitle = offerTitle == null ? "0.0" : offerTitle;
            float price = 0.0f;
            try {
                // Strips everything except digits and dots that are followed by a digit, so "BUY
                // FOR 4.99" becomes "4.99" and then 4.99f; text with no digits leaves an empty
                // string, the parse throws and price stays 0.0f.
                price = Float.valueOf(offerTitle.replaceAll("[^\\d.]+|\\.(?!\\d)", ""));
            } catch (Throwable tr) {
            }

            boughtItem(storeModel.getOfferProductId(), price)
                    .subscribe(s -> {
                        // Only a non-null result counts as a completed purchase; an error shows a
                        // message instead.
                        if(s != null) {
                            requestService(new BaseAbstractService.Requester<BaseImageService>() {
                                @Override
                                public void requestService(BaseImageService service) {

                                }
                            });
                            //track offer buyed
                            EventHandler.event(EventHandler.Events.EVENT_OFFER_BUYED, BaseAbstractStoreInActivity.this, storeModel.getOfferProductId());

                            new MaterialDialog.Builder(BaseAbstractStoreInActivity.this)
                                    .theme(getDialogTheme())
                                    .contentColorRes(getDialogTheme() == Theme.LIGHT ? R.color.mpd_text_light : R.color.mpd_text_dark)
                                    .content("Download all purchased packs?")
                                    .titleColorRes(getDialogTheme() == Theme.LIGHT ? R.color.mpd_text_light : R.color.mpd_text_dark)
                                    .title("Purchase action")
                                    .positiveText("Download")
                                    .onPositive((dialog, which) -> {
                                        // Queues every paid pack from packLists, not just the one
                                        // on screen.
                                        downloadAllPacks();
                                    })
                                    .negativeText(storeModel.getActionCancelButtonTitle())
                                    .onNegative((dialog, which) -> dialog.dismiss()).show();
                        }
                    }, throwable -> {
                        showMessage("Error when buying a item");
                    });
        } else {
            showMessage("Error when buying offers");
        }
    }

    /**
     * Buys the current pack at its model price and, when the purchase returns a result, downloads
     * that pack right away.
     */
    public void buyPack() {
        boughtItem(storeModel.getProductId(), storeModel.getPackPrice())
                .subscribe(s -> {
                    if(s != null) {
                        //track paсk buyed
                        EventHandler.event(EventHandler.Events.EVENT_PACK_BUYED, BaseAbstractStoreInActivity.this, storeModel.getProductId());

                        List<String> tempDowloadQueue = new ArrayList<>();
                        tempDowloadQueue.add(storeModel.getProductId());
                        download(tempDowloadQueue);
                    }
                }, throwable -> {
                    showMessage("Error when buying a item");
                });
    }

    /**
     * Subclasses perform the purchase; callers treat a non-null emitted string as success and an
     * error as failure.
     */
    protected abstract Flowable<String> boughtItem(String productId, float price);

    /**
     * Collects the product IDs of packs typed PAID and hands them to download as one queue.
     */
    private void downloadAllPacks() {
        List<String> productIds = new ArrayList<>();
        for (StoreModel storeModel : packLists) {
            if ((storeModel.getType() == StoreModel.Type.PAID) && (storeModel.getType() != StoreModel.Type.DOWNLOADED)) {
                productIds.add(storeModel.getProductId());
            }
        }
        download(productIds);
    }

    protected void openList() {
        // Start offset below the final position: on a 1920 px screen with a 144 px action button
        // the list starts 1776 px down and slides to 0.
        int height = getResources().getDisplayMetrics().heightPixels - actionButton.getHeight();
        PropertyValuesHolder animationHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, height, 0);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(storeInListView, animationHolder);
        animator.setDuration(DURATION);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Made visible only when the slide starts, so it is not shown at its resting
                // position first.
                storeInListView.setVisibility(View.VISIBLE);
                storeInListClose.animate().alpha(1).setDuration(200).start();
            }
        });
        animator.start();
    }

    protected void closeList() {
        // Slides down by its own measured height, then turns GONE at the end, which is what
        // onBackPressed checks.
        PropertyValuesHolder animationHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, storeInListView.getMeasuredHeight());
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(storeInListView, animationHolder);
        animator.setDuration(DURATION);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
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
        animator.start();
    }

    protected void showOffer() {
        actionView.clearAnimation();
        // Starts the panel offset by getFromYDelta and slides it to its layout position; for a 400
        // px panel and a 120 px download button it starts 280 px lower.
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
     * Measured panel height minus measured download button height, both available from the measure
     * calls in initialize.
     */
    protected int getFromYDelta() {
        return actionView.getMeasuredHeight() - downloadButton.getMeasuredHeight();
    }

    protected int getToYDelta() {
        return actionView.getMeasuredHeight() - downloadButton.getMeasuredHeight();
    }

    protected void hideOffer() {
        actionView.clearAnimation();
        // Slides the panel down by getToYDelta and hides it only when the animation ends, so the
        // slide stays visible.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, getToYDelta());
        translateAnimation.setDuration(DURATION);
        translateAnimation.setInterpolator(new FastOutSlowInInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        actionView.startAnimation(translateAnimation);
    }

    /**
     * Hands packQueue to the service, which drives the download and reports back through the
     * listener below.
     */
    public void download(final List<String> packQueue) {
        requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService service) {
                service.download(BaseAbstractStoreInActivity.this,
                        packQueue, true, getDialogTheme(),
                        storeDetailList == null ? 0 : storeDetailList.size(),
                        new BaseImageService.FiltersDownloadListener() {
                            @Override
                            public void onPackDownloaded(final String productId) {
                                // Only the pack on screen updates this screen's controls; other
                                // packs in the queue are ignored here.
                                if (storeModel.getProductId().equalsIgnoreCase(productId)) {
                                    hideOffer();
                                    try {
                                        downloadButtonTitle.setText(getResources().getString(R.string.downloaded));
                                    } catch (Throwable e) {
                                    }
                                    // Removing the listener and disabling the button stops a
                                    // second download of the same pack.
                                    downloadButtonTitle.setOnClickListener(null);
                                    downloadButtonTitle.setClickable(false);
                                    downloadButtonTitle.setEnabled(false);
                                    offerView.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFilterDownloaded(StoreDetailModel filterModel) {
                            }

                            @Override
                            public void onDownloadFinish() {
                                // Marks the result for the caller once the whole queue finishes.
                                setResult(RESULT_OK, resultIntent);
                            }

                            @Override
                            public void onDownloadError(String message) {
                                showMessage(message);
                            }

                            @Override
                            public void onCancel() {
                                showMessage("Canceled");
                            }
                        });
            }
        });
    }

    /**
     * Shows the pack's action dialog; confirming opens an external page and its return is handled
     * in onActivityResult.
     */
    public void doAction() {
        new AlertDialog.Builder(this)
                .setMessage(storeModel.getActionMessage())
                .setTitle(storeModel.getActionTitle())
                .setPositiveButton(storeModel.getActionSubmitButtonTitle(), (dialog, which) -> {

                    // The action keyword is read from displayPackPrice; values other than FOLLOW,
                    // FEEDBACK and REVIEW make the confirm button do nothing.
                    String action = storeModel.getDisplayPackPrice().toUpperCase();
                    if (action.equalsIgnoreCase("FOLLOW")) {
                        // displayPackPrice
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            intent.setData(Uri.parse(storeModel.getActionUrl()));
                            // Request code 4 makes onActivityResult download the pack on return.
                            startActivityForResult(intent, 4);
                        } catch (Exception e) {
                            // If the action URL cannot be opened, a fixed web address is tried
                            // instead; a second failure is ignored.
                            intent.setData(Uri.parse("https://social.example/sampleapp/"));
                            try {
                                startActivityForResult(intent, 4);
                            } catch (Throwable tr) {
                            }
                        }
                    } else if (action.equalsIgnoreCase("FEEDBACK")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            // Tries the store app's market scheme first and falls back to the web
                            // store page; REVIEW below does the same with code 8.
                            intent.setData(Uri.parse("market://details?id=" + BaseAbstractStoreInActivity.this.getPackageName()));
                            startActivityForResult(intent, 8);
                        } catch (Exception e) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + BaseAbstractStoreInActivity.this.getPackageName()));
                            try {
                                startActivityForResult(intent, 8);
                            } catch (Throwable tr) {
                            }
                        }
                    } else if (action.equalsIgnoreCase("REVIEW")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            intent.setData(Uri.parse("market://details?id=" + BaseAbstractStoreInActivity.this.getPackageName()));
                            startActivityForResult(intent, 8);
                        } catch (Exception e) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + BaseAbstractStoreInActivity.this.getPackageName()));
                            try {
                                startActivityForResult(intent, 8);
                            } catch (Throwable tr) {
                            }
                        }
                    }
                })
                .setNegativeButton(storeModel.getActionCancelButtonTitle(), (dialog, which) -> dialog.cancel())
                .show();
    }

    @Override
    public void showProgress(boolean isShow) {
        // Without a progress value the dialog shows as indeterminate.
        showProgress(isShow, 0);
    }

    public void showProgress(boolean isShow, int currentProgress) {
        if (progressDialog != null) {
            if (isShow) {
                // Zero means no progress known yet, so the bar is indeterminate; any other value
                // sets the bar position.
                if (currentProgress == 0) {
                    progressDialog.setIndeterminate(true);
                } else {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgress(currentProgress);
                }
                progressDialog.show();
            } else {
                progressDialog.cancel();
            }
        } else {
            // The first call only builds the dialog, with its maximum set to the detail count;
            // currentProgress is applied from the next call on.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Downloading...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(storeDetailList.size());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            if (isShow) {
                progressDialog.show();
            }
        }
    }

    protected boolean isDownloaded() {
        // Compares the pack title, not the product ID, against the installed list.
        return installedPacks.contains(storeModel.getPackTitle());
    }

    @Override
    protected int getFragmentContainer() {
        return 0;
    }

    @Override
    protected void trackPurchase(String productId, float price) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes whichever detail subscription or retry timer is current, so no result or retry
        // reaches the destroyed screen.
        if (detailDisposable != null) {
            detailDisposable.dispose();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The close event is tracked only when a pack was resolved, matching the open event sent
        // in onCreate.
        if(storeModel != null) {
            //track pack close
            EventHandler.event(EventHandler.Events.EVENT_PACK_CLOSE, this, storeModel.getProductId());
        }
    }
}
