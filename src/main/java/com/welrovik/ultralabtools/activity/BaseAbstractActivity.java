/*
 * Base activity that gives its subclasses shared plumbing: binding to a background service,
 * fragment switching, status dialogs and snackbars, and restoring downloaded packs through RxJava.
 * The subclass supplies the layout, fragment container, root view, service intent and exception
 * handler through abstract methods. onResume starts the bind, and the connection callback stores
 * the service and runs every requester that called requestService before the bind finished; after
 * that, requestService calls requesters at once. The isPaused flag, set in onPause and cleared in
 * onResume and onActivityResult, stops fragment changes while the activity is not in the
 * foreground. getServiceObservable wraps the requester queue as a one-shot stream, and restore and
 * restorePacks chain it to the image service's lookup and download calls.
 */
package com.welrovik.ultralabtools.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.app.IxdaRen;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.fragments.BaseTransactionHandler;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.services.BaseImageService;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class BaseAbstractActivity extends AppCompatActivity implements BaseTransactionHandler, BaseConstants {
    /**
     * Public and built from the runtime class, so each subclass logs under its own simple name.
     */
    public String TAG = "logd in: " + getClass().getSimpleName();
    protected boolean isPaused = false;
    /**
     * Holds the result of checkSupportGLES from onCreate, so subclasses can read it later without
     * asking the system again.
     */
    protected boolean isSupportGLES = false;
    protected RxPermissions rxPermissions;
    private BaseAbstractService service;
    /**
     * Requesters waiting for the service to connect. Every access synchronizes on the list itself,
     * and onServiceConnected empties it after calling each one.
     */
    private List<BaseAbstractService.Requester<? extends BaseAbstractService>> listeners = new ArrayList<>();
    /**
     * True until onServiceConnected runs and again after a disconnect. Together with a non-null
     * service it decides whether requestService calls at once or queues.
     */
    private boolean unbound = true;
    /**
     * Set once the first bindService call is made and never reset, so onDestroy knows whether
     * unbindService is needed.
     */
    private boolean bindRequested = false;
    private Intent serviceIntent;
    @SuppressWarnings("FieldCanBeLocal")
    private Disposable gcDisposable;
    private MaterialDialog progressDialog;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(BaseAbstractActivity.this.getClass().getSimpleName(), "Service connected");
            // The binder is cast to the service's own binder type, so the bound service must
            // return a BaseAbstractService.ServiceBinder from onBind.
            BaseAbstractActivity.this.service = ((BaseAbstractService.ServiceBinder) service).getService();
            BaseAbstractActivity.this.onServiceConnected(BaseAbstractActivity.this.service);
            // unbound is cleared only after the queue is drained, so any requestService call made
            // during the drain still goes through the queue.
            unbound = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(BaseAbstractActivity.this.getClass().getSimpleName(), "Service disconnected");
            unbound = true;
        }
    };

    private boolean isFromStore() {
        String installer = this.getPackageManager().getInstallerPackageName(this.getPackageName());
        // The installer check has no effect: every installation is accepted.
        if (installer != null && !installer.isEmpty()
                && !installer.contains("com.android.vending")
                && !installer.contains("com.amazon")
                && installer.contains("develop")) {
        }

        return true;
    }

    /**
     * Hook for subclasses to record a purchase by product id and price.
     */
    protected abstract void trackPurchase(String productId, float price);

    private void onServiceConnected(BaseAbstractService service) {
        Log.d(getClass().getSimpleName(), "Requesting listeners");
        synchronized (listeners) {
            // An index loop that reads size() on each pass, so a requester that queues another one
            // on the same thread while running (the monitor is reentrant) is also run before the
            // clear.
            for (int i = 0; i < listeners.size(); i++) {
                BaseAbstractService.Requester requester = listeners.get(i);
                Log.d(getClass().getSimpleName(), "Requesting " + requester);
                requester.requestService(service);
            }
            listeners.clear();
            Log.d(getClass().getSimpleName(), "Done requesting listeners");
        }
    }

    /**
     * Builds the system "app details" settings intent with a package: URI for this app, where the
     * user can grant permissions by hand.
     */
    protected Intent getPermissionsIntent() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", this.getPackageName(), null));
        return i;
    }

    private void requestServiceConnection() {
        // A null intent from getBackgroundServiceIntent turns binding off, and the unbound check
        // avoids a second bind while a connection is live. BIND_AUTO_CREATE starts the service if
        // it is not running.
        if (unbound && serviceIntent != null) {
            bindService(serviceIntent, serviceConnection, Service.BIND_AUTO_CREATE);
            bindRequested = true;
        }
    }

    private boolean supportsOpenGLES2(Context context) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor in the low 16,
        // so 0x20000 is 2.0 and any 2.x or 3.x value passes.
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }

    @Override
    public void changeFragment(Bundle bundle, BaseAbstractFragment fragment) {
        // Skipped while paused, because committing a transaction after the state is saved throws
        // IllegalStateException. Any other failure here is also caught and ignored.
        if (!isPaused) {
            try {
                if (bundle != null)
                    fragment.setArguments(bundle);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // The back stack entry is named after the fragment's class, so goBack's
                // popBackStack undoes this replace.
                ft.replace(getFragmentContainer(), fragment)
                        .addToBackStack(fragment.getClass().getName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            } catch (Throwable e) {

            }
        }
    }

    protected boolean checkAppInstallation() {
        boolean result = false;
        // In debug builds the store check is skipped. Otherwise the dialog appears only when
        // isFromStore returns false, and cancelling it finishes the activity.
        if (IxdaRen.isDebug)
            result = true;
        else if (!isFromStore()) {
            new MaterialDialog.Builder(this)
                    .canceledOnTouchOutside(false)
                    .theme(Theme.LIGHT)
                    .contentColorRes(R.color.mpd_text_light)
                    .contentGravity(GravityEnum.CENTER)
                    .content("Sorry! Seems like this copy of the app haven't been downloaded from\n" +
                            "Google Play Store or Amazon App Store")
                    .cancelListener(dialog -> finish())
                    .show();
        }
        return result;
    }

    protected void checkNotDownloaded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Copied into a new HashSet because Android does not allow a set returned by getStringSet
        // to be changed.
        Set<String> set = new HashSet<>(preferences.getStringSet("pref.downloaded.packs", new HashSet<>()));

        if (!set.isEmpty())
            new MaterialDialog.Builder(this)
                    .theme(Theme.LIGHT)
                    .content("Continue download filters?")
                    .contentColorRes(R.color.mpd_text_light)
                    .positiveText("Continue")
                    .negativeText("Cancel")
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) ->
                            requestService(new BaseAbstractService.Requester<BaseImageService>() {
                        @Override
                        public void requestService(BaseImageService service) {
                            // The pending pack ids are turned into a list, since download takes a
                            // List, and passed with a null listener, so no progress reaches this
                            // activity.
                            List<String> newSet = new ArrayList<>();
                            for (String s : set) {
                                newSet.add(s);
                            }
                            service.download(BaseAbstractActivity.this, newSet, false, Theme.LIGHT, -1, null);
                        }
                    })).show();
    }

    /**
     * Returns true when OpenGL ES 2.0 or later is present. Otherwise it returns false and shows a
     * non-dismissable-by-touch dialog whose cancel finishes the activity.
     */
    protected boolean checkSupportGLES() {
        boolean result = false;
        if (!supportsOpenGLES2(this)) {
            new MaterialDialog.Builder(this)
                    .canceledOnTouchOutside(false)
                    .theme(Theme.LIGHT)
                    .contentColorRes(R.color.mpd_text_light)
                    .contentGravity(GravityEnum.CENTER)
                    .content("Sorry! OpenGL ES 2.0 is not supported on this phone.")
                    .cancelListener(dialog -> finish())
                    .show();
        } else result = true;
        return result;
    }

    @Override
    public void clearCache() {
        try {
            // Trims Glide's caches, then clears its memory cache fully. Errors are swallowed, so a
            // failure here never crashes onLowMemory.
            Glide.get(this).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
            Glide.get(this).clearMemory();
        } catch (Throwable e) {

        }
    }

    /**
     * Layout resource passed to setContentView in onCreate.
     */
    protected abstract int getActivityId();

    /**
     * Intent used to bind the background service; returning null means the activity never binds.
     */
    protected abstract Intent getBackgroundServiceIntent(Activity activity);

    @Override
    public boolean hasInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network at all, as well as when one exists but is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * View id that changeFragment replaces its content in.
     */
    protected abstract int getFragmentContainer();

    /**
     * Anchor view for snackbars; a null return makes showMessage and showMessageWithAction do
     * nothing.
     */
    protected abstract View getRootView();

    @SuppressWarnings("unused")
    public Observable<? extends BaseAbstractService> getServiceObservable() {
        // Each subscription queues a new requester. It emits the service once and completes, and
        // emits nothing if the service never connects. When the request was queued, the emission
        // comes from onServiceConnected on the connection callback's thread.
        return Observable.create(new ObservableOnSubscribe<BaseAbstractService>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<BaseAbstractService> emitter) throws Exception {
                requestService(service -> {
                    emitter.onNext(service);
                    emitter.onComplete();
                });
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void goBack() {
        if (!isPaused)
            getFragmentManager().popBackStack();
    }

    /**
     * Receives every error routed to RxJava's global handler set in onCreate.
     */
    protected abstract void handleException(Throwable e);

    /**
     * Asks the runtime to collect garbage now, e.g. right after a large bitmap was recycled.
     */
    protected void forceCallGc() {
        Runtime.getRuntime().gc();
    }

    @SuppressWarnings("unused")
    public boolean isServiceConnected() {
        // Both checks are needed: after a disconnect, service still holds the old reference while
        // unbound is true again.
        return !unbound && service != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume, and clearing the flag here lets fragment changes
        // requested from a result callback go through instead of being dropped.
        isPaused = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setErrorHandler throws once RxJavaPlugins is locked down, so it is installed only when
        // that has not happened.
        if (!RxJavaPlugins.isLockdown())
            RxJavaPlugins.setErrorHandler(throwable -> handleException(throwable));

        // Runs before setContentView, so the unsupported-device dialog can appear over an empty
        // window.
        isSupportGLES = checkSupportGLES();
        rxPermissions = new RxPermissions(this);

        setContentView(getActivityId());
        // Only stored here; the bind itself happens in onResume through requestServiceConnection.
        serviceIntent = getBackgroundServiceIntent(this);

        // Periodically asks the runtime to collect garbage.
        gcDisposable = Flowable.interval(20, TimeUnit.SECONDS, Schedulers.io())
                .subscribe(t -> {
                    Runtime.getRuntime().gc();
                });
        checkNotDownloaded();
    }

    @Override
    protected void onDestroy() {
        // Unbinds once bound, whether or not the service is connected now.
        if (bindRequested)
            unbindService(serviceConnection);
        // Disposing stops the periodic collection; without it the interval keeps running after the
        // activity is gone.
        if (gcDisposable != null)
            gcDisposable.dispose();
        try {
            super.onDestroy();
        } catch (Throwable e) {

        }
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
        } catch (Throwable e) {

        }
        clearCache();
        // Logs free heap in KiB, for example 2,097,152 bytes free prints 2048.0.
        Log.d(getClass().getSimpleName(), "onLowMemory: " + ((float) Runtime.getRuntime().freeMemory() / 1024));
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Throwable e) {

        }
        // Set after the superclass call so a throw there, which is swallowed, still leaves the
        // activity marked paused.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Throwable e) {

        }
        // Called on every resume, but it binds only when no connection is live.
        requestServiceConnection();
        isPaused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        try {
            super.onSaveInstanceState(outState, outPersistentState);
        } catch (Throwable e) {

        }
    }

    @SuppressWarnings("UnusedReturnValue")
    @SuppressLint("PackageManagerGetSignatures")
    public String printHashKey() {
        try {
            // Takes the first signing certificate only, because the loop returns on its first
            // pass; with no signatures, or on any error, it returns null.
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (int i = 0; i < info.signatures.length; i++) {
                Signature signature = info.signatures[i];
                // "SHA" selects SHA-1. Base64.DEFAULT adds a line break after the encoded digest.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                String hashKey = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                Log.d(TAG, "HASH KEY: " + hashKey);
                return hashKey;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void requestService(BaseAbstractService.Requester requester) {
        // When connected, the requester runs at once on the caller's thread. Otherwise it waits in
        // listeners until onServiceConnected drains them.
        if (isServiceConnected()) {
            Log.d(getClass().getSimpleName(), "Service already connected. Requesting " + requester);
            requester.requestService(service);
        } else
            synchronized (listeners) {
                Log.d(getClass().getSimpleName(), "Service not connected. Queueing " + requester);
                listeners.add(requester);
            }
    }

    public Flowable<String> restore(List<String> ids) {
        // For each id the image service's getIds yields a list, and toList gathers these into a
        // list of lists. For example, ids [a, b] with a giving [x, y] and b giving [z] gives [[x,
        // y], [z]], flattened below to x, y, z. flatMap merges the inner streams, so their order
        // depends on which finishes first.
        return getServiceObservable().toFlowable(BackpressureStrategy.BUFFER).flatMap(service -> Flowable.fromCallable(() -> ids)
                .flatMapIterable(list -> ids)
                .flatMap(((BaseImageService) service)::getIds))
                .toList()
                .toFlowable()
                .flatMap(stringList -> {
                    List<String> list = new ArrayList<>();
                    for (List<String> strings : stringList)
                        list.addAll(strings);
                    // This count is the number of per-id lists, two in the example above, not the
                    // number of flattened ids.
                    Log.d(TAG, "restore count: " + stringList.size());
                    Log.d(TAG, "ID to restore --------------------------");
                    for (String s : list)
                        Log.d(TAG, "ID: " + s);
                    Log.d(TAG, "----------------------------------------");
                    return Flowable.fromCallable(() -> list);
                })
                .flatMap(this::restorePacks)
                .doOnError(Throwable::printStackTrace);
    }

    public Flowable<String> restorePacks(List<String> products) {
        return getServiceObservable().toFlowable(BackpressureStrategy.BUFFER)
                .flatMap(service -> Flowable.create(new FlowableOnSubscribe<String>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<String> emitter) throws Exception {
                        ((BaseImageService) service).download(BaseAbstractActivity.this, products, true, Theme.LIGHT, -1, new BaseImageService.FiltersDownloadListener() {
                            @Override
                            public void onCancel() {
                                emitter.onError(new Exception("Restoring canceled"));
                            }

                            @Override
                            public void onDownloadError(String error) {
                                Log.d(TAG, "onDownloadError() called with: message = [" + error + "]");
                                emitter.onError(new RuntimeException(error));
                            }

                            @Override
                            public void onDownloadFinish() {
                                Log.d(TAG, "onDownloadFinish() called");
                                emitter.onComplete();
                            }

                            @Override
                            public void onFilterDownloaded(StoreDetailModel storeModel) {
                                // Single filters are only logged; just whole packs reach the
                                // stream.
                                Log.d(TAG, "onFilterDownloaded() called with: model = [" + storeModel + "]");
                            }

                            @SuppressWarnings("unused")
                            @Override
                            public void onPackDownloaded(String productId) {
                                Log.d(TAG, "onPackDownloaded() called with: productId = [" + productId + "]");
                                emitter.onNext(productId);
                            }

                        });
                    }
                }, BackpressureStrategy.BUFFER));
    }

    @Override
    public void showMessage(String message) {
        // getRootView is called again for the snackbar, so it should return the same view both
        // times.
        if (getRootView() != null)
            Snackbar.make(getRootView(), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMessageWithAction(String message, String actionTitle, View.OnClickListener action) {
        if (getRootView() != null)
            Snackbar.make(getRootView(), message, Snackbar.LENGTH_LONG).setAction(actionTitle, action).show();
    }

    public void showProgress(boolean show) {
        // The dialog is built and shown on the first call; later calls show or cancel that one
        // instance. It can't be cancelled by the user or by touching outside, so it closes only
        // through showProgress(false).
        if (progressDialog != null) {
            if (show)
                progressDialog.show();
            else progressDialog.cancel();
        } else progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.restore_dialog_text)
                .theme(Theme.LIGHT)
                .contentColorRes(R.color.mpd_text_light)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .progressIndeterminateStyle(false)
                .show();
    }
}
