/*
 * Store screen built on the shared store base activity: it supplies the layout and view ids, the
 * adapter, the service intent and the billing key, and turns the billing helper's purchase JSON
 * strings into product ids. In the free flavor, tapping a paid or locked item shows an upsell
 * banner instead of running the base item handling. The banner is inflated off the main thread on
 * first use and then reused, faded in on show, and faded out when it is closed or when the user
 * opens the pro app. onCreate must set bannerFrame before the banner is first shown.
 */
package com.welrovik.ultrapop.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.AsyncLayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.welrovik.basecomponents.services.BaseService;
import com.welrovik.billing.BillingHelperV2;
import com.welrovik.ultralabtools.activity.BaseAbstractStoreActivity;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultrapop.BuildConfig;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.adapter.StoreAdapter;
import com.welrovik.ultrapop.service.ServiceHelper;
import com.welrovik.ultrapop.view.carusel.CarouselView;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * store activity
 */

public class StoreActivity extends BaseAbstractStoreActivity{
    /**
     * Stays null until the first async inflation finishes, and is reused for every later show
     * after that.
     */
    private View banner;
    private FrameLayout bannerFrame;

    private void inflateBanner(AsyncLayoutInflater.OnInflateFinishedListener listener){
        if (banner == null){
            // The layout is inflated off the main thread and the callback runs on the main thread,
            // so the banner's listeners and the frame can be set up inside it.
            new AsyncLayoutInflater(this).inflate(R.layout.banner, null, (view1, resid, parent) -> {
                banner = view1;
                banner.findViewById(R.id.banner_get).setOnClickListener(view -> getProApp());
                banner.findViewById(R.id.banner_close).setOnClickListener(view -> hideBanner());
                // The banner fills the whole frame, which overlays the store content.
                bannerFrame.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                listener.onInflateFinished(view1, resid, parent);
            });
        } else {
            // Once the banner is already inflated, the listener runs right away with the cached
            // view and a null parent.
            listener.onInflateFinished(banner, R.layout.banner, null);
        }
    }

    @Override
    protected int getActivityId() {
        return R.layout.activity_store;
    }

    @Override
    protected BaseAbstractStoreAdapter getAdapter() {
        return new StoreAdapter(R.layout.store_item, StoreActivity.this, null);
    }

    @Override
    protected Flowable<List<String>> getAllPurchases() {
        // Each purchase string is parsed as JSON and its productId read; for example
        // {"productId":"x"} gives "x". A JSON parse failure errors the whole stream. toList
        // gathers the ids into one list, emitted once, and the work runs on the io scheduler.
        return BillingHelperV2.getInstance(this, getBillingKey())
                .getAllPurchasesObservable().flatMapIterable(list -> (ArrayList<String>) list)
                .flatMap(s -> Flowable.fromCallable(() -> new JSONObject(s).getString("productId")))
                .toList().toFlowable().subscribeOn(Schedulers.io());
    }

    @Override
    protected int getBackButtonId() {
        return R.id.store_close;
    }

    @Override
    protected Intent getBackgroundServiceIntent(Activity s) {
        return new Intent(s, ServiceHelper.class);
    }

    protected String getBillingKey() {
        // The flavor check ignores case, and every flavor other than pro gets the free key.
        if ("pro".equalsIgnoreCase(BuildConfig.FLAVOR)) {
            return "YOUR_PRO_BILLING_KEY";
        }
        return "YOUR_FREE_BILLING_KEY";
    }

    @Override
    protected int getGiftId() {
        return R.id.store_gift;
    }

    @Override
    protected int getListId() {
        return R.id.list;
    }

    public void getProApp(){
        // The banner starts fading first, so it is hidden when the user comes back from the store
        // page.
        hideBanner();
        Intent intent;
        // The market URI needs a store app to handle it. Without one, startActivity throws
        // ActivityNotFoundException, and the same details page is opened over https instead.
        try {
             intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.welrovik.ultrapoppro&referrer=utm_source%3Dpass%2520from%2520free%2520app"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.welrovik.ultrapoppro&referrer=utm_source%3Dpass%2520from%2520free%2520app"));
            startActivity(intent);
        }
    }

    @Override
    protected int getProgressId() {
        return R.id.progress;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.root_view);
    }

    @Override
    protected Intent getStoreInIntent() {
        return new Intent(this, StoreInActivity.class);
    }

    @Override
    protected void handleException(Throwable throwable) {
        // Every error is logged and the user sees one generic message, whatever the cause.
        Crashlytics.logException(throwable);
        showMessage("Oops, something went wrong");
    }

    public void hideBanner(){
        Animator fadeOut = AnimatorInflater.loadAnimator(this, android.R.animator.fade_out);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Checks for null because hideBanner can be called when the banner was never
                // inflated. Setting it to GONE after the fade means the invisible banner no longer
                // covers the list or takes its taps.
                if (banner != null){
                    banner.setVisibility(View.GONE);
                }
            }
        });
        fadeOut.setTarget(banner);
        fadeOut.setInterpolator(new LinearInterpolator());
        // The fade-out and fade-in both last 300 ms with linear timing, so hiding and showing look
        // symmetric.
        fadeOut.setDuration(300);
        fadeOut.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before showBanner runs, because the first inflation callback adds the banner
        // to this frame.
        bannerFrame = findViewById(R.id.banner_frame);
    }

    @Override
    public void onItemClicked(StoreModel item, int adapterPosition, View moreButton) {
        // Only the "free" flavor intercepts clicks. In other flavors, and for free-flavor items
        // that are neither PAID nor LOCKED, the click falls through to the base handling.
        switch (BuildConfig.FLAVOR){
            case "free":
                if (item.getType() == StoreModel.Type.PAID || item.getType() == StoreModel.Type.LOCKED) {
                    showBanner();
                    return;
                }
                break;
        }
        super.onItemClicked(item, adapterPosition, moreButton);
    }

    @Override
    protected void onServiceRequested(BaseService service) {

    }

    public void showBanner(){
        inflateBanner((view1, resid, parent) -> {
            ((CarouselView)banner.findViewById(R.id.banner_carousel)).select(0);
            Animator fadeIn = AnimatorInflater.loadAnimator(this, android.R.animator.fade_in);
            fadeIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The banner is made visible at the start of the fade, because hideBanner left
                    // it GONE and the fade-in would otherwise not be seen.
                    banner.setVisibility(View.VISIBLE);
                }
            });
            fadeIn.setTarget(banner);
            fadeIn.setInterpolator(new LinearInterpolator());
            fadeIn.setDuration(300);
            fadeIn.start();
        });
    }
}
