/*
 * Base for the app's activities: on creation it reads the saved processing mode and gets a billing
 * helper, and it gives subclasses one shared progress dialog that cannot be cancelled. Errors are
 * sent to Crashlytics before a generic message is shown. Activity results go to the billing helper
 * before the normal handling, and the helper is destroyed only when a MainActivity is destroyed.
 */
package com.welrovik.ultrapop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crashlytics.android.Crashlytics;
import com.welrovik.billing.BillingHelperV2;
import com.welrovik.ultralabtools.activity.BaseAbstractActivity;
import com.welrovik.ultrapop.Constants;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.service.ServiceHelper;

import io.reactivex.Observable;

public abstract class BaseActivity extends BaseAbstractActivity implements Constants {

    protected ProcessingMode processingMode = ProcessingMode.FAST;
    private MaterialDialog dialog;
    protected BillingHelperV2 billingHelperV2;

    /**
     * Builds the dialog on the first call and returns that same instance afterwards. The square
     * window size is the dialog_width dimension in pixels, cut to an int, and it is applied after
     * build().
     */
    protected MaterialDialog getProgressDialog() {
        if (dialog == null) {
            dialog = new MaterialDialog.Builder(this)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .theme(Theme.LIGHT)
                    .customView(R.layout.circle_progress, false).build();
            final int size = (int) getResources().getDimension(R.dimen.dialog_width);
            dialog.getWindow().setLayout(size, size);
        }
        return dialog;
    }

    @Override
    protected void handleException(Throwable throwable) {
        // The logging is guarded so that a failure inside Crashlytics still lets the message show.
        try {
            Crashlytics.logException(throwable);
        } catch (Throwable ignore) {

        }
        showMessage("Oops, something went wrong");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        // The stored int is used as an index into the enum constants, so it must be a valid
        // ordinal. When the preference is unset, 1 selects the second declared mode.
        processingMode = ProcessingMode.values()[PreferenceManager
                .getDefaultSharedPreferences(this)
                .getInt("prefs.processing.mode", 1)];
        billingHelperV2 = BillingHelperV2.getInstance(this, getBillingKey());

    }

    protected String getBillingKey() {
        return "pro".equalsIgnoreCase("pro") ? "YOUR_PRO_BILLING_KEY" : "YOUR_BILLING_KEY";
    }

    @Override
    public Observable<ServiceHelper> getServiceObservable() {
        // Turns the callback-based requestService into one emission followed by completion. Each
        // subscription calls requestService again, and the result is cast, so it must be a
        // ServiceHelper.
        return Observable.create(emitter -> requestService(result -> {
            emitter.onNext((ServiceHelper) result);
            emitter.onComplete();
        }));
    }

    @Override
    protected int getFragmentContainer() {
        return 0;
    }

    @Override
    protected Intent getBackgroundServiceIntent(Activity activity) {
        return new Intent(this, ServiceHelper.class);
    }

    @Override
    protected void checkNotDownloaded() {

    }

    @Override
    protected void onDestroy() {
        // Simple names are compared without regard to case, so only an activity whose class is
        // named MainActivity tears down the billing helper; other subclasses leave it alone.
        if (MainActivity.class.getSimpleName().equalsIgnoreCase(getClass().getSimpleName())) {
            billingHelperV2.destroy();
        }
        super.onDestroy();
        forceCallGc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees the result first; the superclass gets it only when the helper
        // reports it unhandled.
        if (!billingHelperV2.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void trackPurchase(String sku, float price) {

    }
}
