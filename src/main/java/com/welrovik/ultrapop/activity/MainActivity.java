/*
 * Hosts the single fragment container and serves as the TransactionHandler that fragments call
 * into: it pushes fragments onto the back stack, holds the shared DataModel and the bitmap decoded
 * from fake_image, and wraps billing purchase and restore flows with progress and snackbar
 * feedback. An image URI delivered by intent becomes a PreviewFragment on resume, after the stack
 * is trimmed back to its first entry. Fragments other than MainFragment are tracked weakly as they
 * attach, so recycleFragments can remove them together. Remote config is fetched once and shared
 * as a cached Flowable that the ad-type lookups read.
 */
package com.welrovik.ultrapop.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.utils.Log;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.welrovik.billing.BillingHelper;
import com.welrovik.ultralabtools.activity.BaseAbstractActivity;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.models.DataModel;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultralabtools.utils.FileUtils;
import com.welrovik.ultrapop.Constants;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.fragment.MainFragment;
import com.welrovik.ultrapop.fragment.PreviewFragment;
import com.welrovik.ultrapop.fragment.TransactionHandler;
import com.welrovik.ultrapop.service.ServiceHelper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseAbstractActivity implements TransactionHandler {

    /**
     * Filled by onAttachFragment and emptied by recycleFragments; weak references keep this list
     * from holding a fragment alive after it is gone.
     */
    private List<WeakReference<Fragment>> weakReferencesFragments = new ArrayList<>();
    /**
     * Set by putData and returned by getDataModel; null until a fragment first calls putData.
     */
    private DataModel dataModel;
    /**
     * Decoded once in onCreate and returned by getFake.
     */
    private Bitmap fake;

    @Override
    public Bitmap getFake() {
        return fake;
    }

    @Override
    protected int getFragmentContainer() {
        return R.id.fragment_container;
    }

    @Override
    protected int getActivityId() {
        return R.layout.activity_main;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.activity_parent);
    }

    @Override
    protected Intent getBackgroundServiceIntent(Activity a) {
        return new Intent(this, ServiceHelper.class);
    }

    @Override
    protected void trackPurchase(String productId, float price) {

    }

    @Override
    protected void handleException(Throwable e) {
        // Reports the error to Crashlytics, then shows a generic snackbar instead of the exception
        // text.
        Crashlytics.logException(e);
        showMessage("Oops, something went wrong");
    }

    @Override
    public Flowable<String> boughtItem(String productId, float price){
        // trackPurchase runs only when billing emits a result, so a purchase that ends in an error
        // is never tracked.
        return BillingHelper.getInstance(this, getBillingKey()).buyItem(productId)
                .doOnNext(s -> {
                    trackPurchase(productId, price);
                });
    }

    @Override
    public Flowable<String> restorePurchases() {
        // An empty restore list shows a "no purchases" snackbar, and each list is then expanded by
        // restore into restored SKUs, which are logged. Progress turns on at subscription and off
        // on either error or completion, so it does not stay up whichever way the stream ends.
        return BillingHelper.getInstance(this, getBillingKey()).restorePurchases()
                .doOnNext(strings -> {
                    if(strings.isEmpty()) showMessage(getString(R.string.error_hasnt_purchases) + " "
                            + getString(R.string.app_name));
                })
                .flatMap(this::restore)
                .doOnSubscribe(subscription -> showProgress(true))
                .doOnError(throwable -> showProgress(false))
                .doOnComplete(() -> showProgress(false))
                .doOnNext(restoredSku -> {
                    android.util.Log.d(TAG, "Pack restored: " + restoredSku);
                });
    }

    /**
     * Built lazily on first call; cache() replays the single emitted config, so later callers
     * share the first fetch instead of fetching again.
     */
    public Flowable<FirebaseRemoteConfig> getRemoteConfig(){
        if(remoteConfig == null){
            // Runs on the main looper and emits one config, then completes from inside the fetch
            // listener.
            remoteConfig = Flowable.create((FlowableEmitter<FirebaseRemoteConfig> e) -> {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                config.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build());
                config.setDefaults(R.xml.remote_config_defaults);
                // fetch(0) asks for fresh values with no cache age; even on failure the config is
                // emitted, so subscribers still read the defaults set above.
                config.fetch(0).addOnCompleteListener(task -> {
                    android.util.Log.d(TAG, "FirebaseRemoteConfig fetch task is successful: " + task.isSuccessful());
                    // Fetched values only take effect after activateFetched, and only when the
                    // fetch succeeded.
                    if(task.isSuccessful()) config.activateFetched();

                    e.onNext(config);
                    e.onComplete();
                });
            }, BackpressureStrategy.MISSING)
                    .cache()
                    .subscribeOn(AndroidSchedulers.from(Looper.getMainLooper()));
        }
        return remoteConfig;
    }

    private Flowable<FirebaseRemoteConfig> remoteConfig;

    @Override
    public void putData(DataModel dataModel) {
        System.gc();
        this.dataModel = dataModel;
    }

    @Override
    public void changeFragment(Bundle args, BaseAbstractFragment fragment) {
        // While isPaused is set the change is dropped, not queued; any other failure in the
        // transaction is swallowed by the catch below.
        if(isPaused) return;
        try {
            if (args != null) fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(getFragmentContainer(), fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Each replace is pushed under the fragment's simple class name, so Back returns to
            // the previous screen and the stack grows by one entry per change.
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
            fragmentTransaction.commit();
        } catch (Throwable e){
            //NOP
        }
    }

    /**
     * Same as the two-argument form with no arguments bundle.
     */
    public void changeFragment(BaseAbstractFragment<TransactionHandler> fragment) {
        changeFragment(null, fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingHelper.getInstance(this, getBillingKey());
        // This becomes back stack entry 0, which onResume keeps when it clears the stack. A
        // recreated activity gets its stack back, that entry included.
        if (savedInstanceState == null) changeFragment(new MainFragment());
        fake = BitmapFactory.decodeResource(getResources(), R.drawable.fake_image);
        EventHandler.event(EventHandler.Events.EVENT_TRACK_STATS, this, "");
        initializeAds();
        // Whenever the back stack changes and MainFragment is in the container again,
        // showAds(false) lets the remote android_ad_only_done flag decide whether an ad appears.
        getFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
            if(fragment != null && fragment.getClass() == MainFragment.class){
                showAds(false);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets onResume, which runs after onNewIntent, see the data from
        // the newest launch.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An opened or shared image URI is resolved to a file path and passed to PreviewFragment
        // as the PATH content source.
        if(getIntent() != null && getIntent().getData() != null){
            Bundle args = new Bundle();
            args.putInt(Constants.BUNDLE_SOURCE_CONTENT, Constants.ContentSources.PATH.ordinal());
            args.putString("bundle.image.path", FileUtils.getPath(this, getIntent().getData()));
            FragmentManager fm = getFragmentManager();
            // Pops each entry from index 1 upward and keeps entry 0. Pops are only scheduled, so
            // the count and indexes read here do not change during the loop; with three entries,
            // entries 1 and 2 are each popped inclusively.
            for (int i = 1; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack(getFragmentManager().getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            changeFragment(args, new PreviewFragment());
            // Clearing the data stops the same URI from opening another preview on the next
            // resume.
            getIntent().setData(null);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // MainFragment is left out, so recycleFragments never removes the home screen.
        if(fragment.getClass() != MainFragment.class && fragment instanceof BaseAbstractFragment){
            weakReferencesFragments.add(new WeakReference<>(fragment));
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed entirely to the visible fragment; super is never called, so the activity
        // only finishes if the fragment does that itself.
        BaseAbstractFragment fragment = (BaseAbstractFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment != null){
            fragment.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the result first; only results it does not handle reach super and then the
        // visible fragment.
        if(BillingHelper.getInstance(this, getBillingKey()).handleActivityResult(requestCode, resultCode, data)) return;

        super.onActivityResult(requestCode, resultCode, data);
        BaseAbstractFragment fragment = (BaseAbstractFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment != null){
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void recycleFragments(){
        // Removes each tracked fragment that is still reachable in one transaction, skips
        // references already collected, then forgets them all.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        for(WeakReference<Fragment> f : weakReferencesFragments){
            Fragment fragment = f.get();
            if(fragment != null) fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.commit();
        weakReferencesFragments.clear();
        Runtime.getRuntime().gc();
    }

    @Override
    public DataModel getDataModel() {
        return dataModel;
    }

    @Override
    public void showMessage(String text) {
        // Both snackbar methods anchor to activity_parent, the same view that getRootView returns.
        Snackbar.make(findViewById(R.id.activity_parent), text, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMessageWithAction(String text, String actionName, View.OnClickListener listener) {
        Snackbar.make(findViewById(R.id.activity_parent), text, Snackbar.LENGTH_LONG).setAction(actionName, listener).show();
    }

    private void initializeAds(){
        // ads are only used in the free build
        if("pro".equalsIgnoreCase("free")) {
            try {
                Appodeal.disableLocationPermissionCheck();
                Appodeal.setLogLevel(Log.LogLevel.verbose);
                getRemoteConfig().subscribe(conf -> {
                    Appodeal.initialize(this,
                            "YOUR_APPODEAL_APP_KEY",
                            getAdType((int) conf.getLong("android_ad_type")));

                });
            } catch (Throwable ignored){

            }
        } else {
            checkAppInstallation();
        }
    }

    @Override
    public void showAds(boolean forced) {
        if("pro".equalsIgnoreCase("free")) {
            getRemoteConfig().subscribe(conf -> {
                long type = conf.getLong("android_ad_type");
                boolean shouldShowOnlyAfter = conf.getBoolean("android_ad_only_done");
                if(forced || !shouldShowOnlyAfter) Appodeal.show(MainActivity.this, getAdType((int) type));
            });
        }
    }

    // Maps the remote config ad type to an Appodeal ad type mask.
    private int getAdType(int type) {
        // For example, a remote value of 4 or 6 gives 128, while 0 or 5 falls through to the
        // default 3.
        switch (type){
            case 4:
                return 128;
            case 6:
                return 128;
            default:
                return 3;
        }
    }

    private String getBillingKey(){
        return "pro".equalsIgnoreCase("pro") ? "YOUR_BILLING_KEY_PRO" : "YOUR_BILLING_KEY_FREE";
    }
}
