/*
 * Shows the edited photo and lets the user save, print or share it, with an optional watermark
 * logo. The view setup takes the photo from the transaction handler and builds one lazy, cached
 * save pipeline. Every save and share button subscribes to that pipeline, so the JPEG is written
 * once and its Uri is reused until the logo switch or a failure rebuilds it. Share actions then
 * send that Uri to a chooser or to one specific app, after checking that the app is installed.
 */
package com.welrovik.ultrapop.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.models.DataModel;
import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultrapop.Constants;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.view.LogoImageView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ly.kite.KiteSDK;
import ly.kite.util.Asset;

/**
 * Navigation, messages, ads and the data model all come through the inherited transactionHandler.
 */
public class ShareFragment extends BaseAbstractFragment<TransactionHandler> implements Constants {
    @BindView(R.id.previewImage)
    LogoImageView imageView;

    @BindView(R.id.logo_switch)
    SwitchCompat logoSwitcher;

    /**
     * Photo taken from the data model in onViewCreated. It is cleared in onDestroyView, and save
     * falls back to it when no native copy is available.
     */
    private Bitmap bitmap;
    private Unbinder unbinder;
    private DataModel data;
    /**
     * Native copy of the photo, or null when the native holder could not be built. In that case
     * the save pipeline copies the Java bitmap instead.
     */
    private JniBitmapHolder originalHolder;
    /**
     * Cached save pipeline. It is replaced after a failure and on each logo toggle, so later
     * subscribers do not replay a stale Uri or error.
     */
    private Flowable<Uri> saveObservable;

    @NonNull
    private String getName(){
        // The pattern uses hh, the 12-hour field, with no AM/PM marker. The formatter takes the
        // default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy.MM.dd, hh mm ss");
        return String.format(Locale.getDefault(), "%s - %s.jpg", getResources().getString(R.string.app_name), dateFormat.format(new Date()));
    }

    // Saves the photo (watermarked if the logo switch is on) as a JPEG and emits its Uri;
    // the result is cached so every share action reuses the same saved file.
    private Flowable<Uri> getSaveObservable(){
        // Flowable.create is lazy, so no file is written until the first subscribe. cache() then
        // replays the single Uri and the completion to every later subscriber. The doOn hooks come
        // after cache, so the progress dialog is shown and hidden on every subscription, including
        // replays.
        return Flowable.create(new FlowableOnSubscribe<Uri>() {
                @Override
                public void subscribe(@NonNull FlowableEmitter<Uri> emitter) throws Exception {
                    try {
                        Bitmap bm;
                        // A mutable copy is needed because addWatermark draws into the bitmap in
                        // place. This keeps the logo off the bitmap shown in the preview.
                        if (originalHolder == null) {
                            bm = bitmap.copy(bitmap.getConfig(), true);
                        } else {
                            bm = originalHolder.getBitmap();
                        }
                        Uri uri;
                        if (bm != null) {
                            if (logoSwitcher.isChecked()) {
                                addWatermark(bm);
                            }
                            uri = Utils.saveJPG(bm, getName(), context);
                        } else if (bitmap != null) {
                            uri = Utils.saveJPG(bitmap, getName(), context);
                        } else {
                            emitter.onError(new RuntimeException("Bitmap is null"));
                            return;
                        }
                        emitter.onNext(uri);
                        emitter.onComplete();
                        // The working bitmap is released only after the Uri has been emitted, so
                        // its memory does not outlive the save.
                        if (bm != null) {
                            bm.recycle();
                        }
                    } catch (Throwable e) {
                        emitter.onError(e);
                    }

                }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).cache()
                .doOnSubscribe(subscription -> showProgress(true))
                .doOnComplete(() -> showProgress(false))
                .doOnError(throwable -> showProgress(false));
    }

    /**
     * Tries the main Facebook package first, then the lite one. It returns whichever is found
     * first, or null when neither lookup succeeds for any reason.
     */
    private String getInstalledFacebookPackage(){
        String packageName;
        try {
            packageName = getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0).packageName;
        } catch (Throwable e) {
            try {
                packageName = getActivity().getPackageManager().getApplicationInfo("com.facebook.lite", 0).packageName;
            } catch (Throwable e1) {
               packageName = null;
            }
        }
        return packageName;
    }

    private boolean isInstagramInstalled(){
       boolean installed = false;
       try {
           // getApplicationInfo throws NameNotFoundException when the package is absent, and only
           // that exception maps to false. Any other failure, such as a detached fragment,
           // propagates to the caller.
           getActivity().getPackageManager().getApplicationInfo("com.instagram.android", 0);
           installed = true;
       } catch (PackageManager.NameNotFoundException e) {
           installed = false;
       }
        return installed;
    }

    private boolean isTwitterInstalled(){
        boolean installed = false;
        try {
            getActivity().getPackageManager().getApplicationInfo("com.twitter.android", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private boolean isTumblrInstalled(){
        boolean installed = false;
        try {
            getActivity().getPackageManager().getApplicationInfo("com.tumblr", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Draws the watermark in place onto original, so it must be mutable, and returns that same
     * instance. The logo spans 12.5% of the image width, keeps its aspect ratio and sits 10 px
     * from the bottom-right corner. Example: a 1000x800 image with a 200x100 logo gives
     * coefficient 0.625 and bounds (865, 727, 990, 790). On an image too short for the logo (its
     * height plus 20 px above the image height), the left and top edges move in by the overflow,
     * so the logo keeps 10 px from the top too, as LogoImageView shows it.
     */
    public Bitmap addWatermark(Bitmap original) {
        // The canvas writes straight into original's pixels, so no new bitmap is allocated.
        Canvas resultCanvas = new Canvas(original);
        Drawable logo = getResources().getDrawable(R.drawable.watermark);
        // The logo is scaled by width only, and the same coefficient is applied to its height to
        // keep its aspect ratio.
        float coefficient = 0.125f * (original.getWidth()) / logo.getIntrinsicWidth();
        int left = (int) (original.getWidth() - 10 - original.getWidth() * 0.125f);
        int top = (int) (original.getHeight() - 10 - coefficient * logo.getIntrinsicHeight());
        int right = original.getWidth() - 10;
        int bottom = original.getHeight() - 10;
        Rect bound = new Rect(left, top, right, bottom);
        // The offset is negative here, so subtracting it moves the left and top edges inward and
        // shrinks the rect in both directions.
        if (bound.height() + 20 > original.getHeight()) {
            int offset = original.getHeight() - bound.height() - 20;
            bound.left = bound.left - offset;
            bound.top = bound.top - offset;
        }
        logo.setBounds(bound);
        logo.draw(resultCanvas);
        return original;
    }

    @OnClick(R.id.doneButton)
    public void done() {
        try {
        // Ads are turned back on before leaving. Popping inclusively removes the PreviewFragment
        // entry and everything stacked above it. Any failure is swallowed, so the button then does
        // nothing.
        transactionHandler.showAds(true);
            getFragmentManager().popBackStack(PreviewFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Throwable ignore) {
        }
    }

    @Override
    protected MaterialDialog getDialog() {
        // The dialog cannot be cancelled by back press or outside touch, so a running save cannot
        // be dismissed by the user.
        MaterialDialog progress_dialog =new MaterialDialog.Builder(context)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(R.layout.circle_progress,false)
                .backgroundColor(Color.WHITE).build();
        int dialog_diameter = (int) context.getResources().getDimension(R.dimen.dialog_width);

        // Width and height both use the same dimension, which makes the dialog square around the
        // circular progress layout.
        progress_dialog.getWindow().setLayout(dialog_diameter,dialog_diameter);

        return progress_dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_fragment;
    }

    @OnClick(R.id.backButton)
    @Override
    public void onBackPressed(){
        if (transactionHandler != null){
            transactionHandler.goBack();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bitmap = null;
        // The view is given the handler's placeholder bitmap before unbind, because imageView is
        // no longer usable once the bindings are cleared.
        imageView.setImageBitmap(transactionHandler.getFake());
        unbinder.unbind();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null){
            // Binding must happen first, because imageView and logoSwitcher are used below and
            // later by the save pipeline.
            unbinder = ButterKnife.bind(this, view);
            data = transactionHandler.getDataModel();
            if (data != null){
               bitmap = data.getPhoto();
                try {
                    // If the native holder fails to build, for example when there is no photo or
                    // not enough native memory, the pipeline falls back to the Java bitmap copy.
                    originalHolder = new JniBitmapHolder(bitmap);
                } catch (Throwable e) {
                    originalHolder = null;
                }
                imageView.setImageBitmap(bitmap);
            }
            // The pipeline is built even when data is null. Every action checks data first, so it
            // is never subscribed in that case.
            saveObservable = getSaveObservable();
        }
    }

    @OnClick(R.id.printButton)
    public void print(){
        try {
            ArrayList<Asset> assetArrayList = new ArrayList<>(1);
            // Prints the raw preview bitmap as a single asset, so the watermark switch has no
            // effect here. All failures are ignored silently.
            assetArrayList.add(new Asset(bitmap));

            // The SDK is created against its live environment, using the public key from
            // resources.
            KiteSDK kiteSDK = KiteSDK.getInstance(getActivity(), getString(R.string.kite_public_key), KiteSDK.DefaultEnvironment.LIVE);
            kiteSDK.startShopping(getActivity(), assetArrayList);
        } catch (Throwable ignore) {
        }
    }

    @OnClick(R.id.saveButton)
    public void save(){
        if (data != null){
            // On success only a message is shown, because the cached pipeline has already written
            // the file.
            saveObservable.subscribe(uri -> transactionHandler.showMessage("Saved to pictures"),
                    throwable -> {
                        transactionHandler.showMessage("Oops, something went wrong");
                        // cache() would replay this error to every later tap, so a fresh pipeline
                        // is built to allow a retry.
                        saveObservable = getSaveObservable();
                    });
        }
    }

    @OnClick(R.id.sharing_header)
    public void shareOnDevice(){
        if (data != null) {
            saveObservable.subscribe(uri -> {
                        if (uri != null) {
                            try {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setData(uri);
                                shareIntent.setType("image/*");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
                            } catch (Throwable ignore) {
                            }
                        }
                    },
                    throwable -> {
                        transactionHandler.showMessage("Oops, something went wrong");
                        saveObservable = getSaveObservable();
                    });
        }
    }

    @OnClick(R.id.facebookButton)
    public void shareOnFacebook(){
        if (data != null){
            // The lookup runs before saving, so no file is written when neither Facebook app is
            // present.
            String facebookPackage = getInstalledFacebookPackage();
            if (facebookPackage == null){
                transactionHandler.showMessage("Facebook app not found");
            } else {
                saveObservable.subscribe(uri -> {
                        if (uri != null) {
                            try {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("image/*");
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.hashTag));
                                // The package is looked up again at send time rather than reusing
                                // facebookPackage. It resolves to the same app unless the
                                // installed apps changed in the meantime.
                                share.setPackage(getInstalledFacebookPackage());
                                startActivity(share);
                            } catch (Throwable ignore) {}
                        }
                    },
                    throwable -> {
                        transactionHandler.showMessage("Oops, something went wrong");
                        saveObservable = getSaveObservable();
                    });
            }
        }
    }


    @OnClick(R.id.instagramButton)
    public void shareOnInstagram(){
        if (data != null){
            if (!isInstagramInstalled()){
                transactionHandler.showMessage("Instagram app not found");
            } else {
                saveObservable.subscribe(uri -> {
                            if (uri != null) {
                                try {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("image/*");
                                    share.putExtra(Intent.EXTRA_STREAM, uri);
                                    // The hashtag text is sent together with the image, as in the
                                    // Facebook action. The Twitter and Tumblr actions send only
                                    // the image.
                                    share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.hashTag));
                                    share.setPackage("com.instagram.android");
                                    startActivity(share);
                                } catch (Throwable ignore) {}
                            }
                        },
                        throwable -> {
                            transactionHandler.showMessage("Oops, something went wrong");
                            saveObservable = getSaveObservable();
                        });
            }
        }
    }

        @OnClick(R.id.twitterButton)
        public void shareOnTwitter(){
            if (data != null){
                if (!isTwitterInstalled()){
                    transactionHandler.showMessage("Twitter app not found");
                } else {
                    saveObservable.subscribe(uri -> {
                                if (uri != null) {
                                    try {
                                        Intent share = new Intent(Intent.ACTION_SEND);
                                        share.setType("image/*");
                                        share.putExtra(Intent.EXTRA_STREAM, uri);
                                        // Restricting the intent to this package skips the
                                        // chooser. If the app cannot handle it, startActivity
                                        // throws and the failure is ignored.
                                        share.setPackage("com.twitter.android");
                                        startActivity(share);
                                    } catch (Throwable ignore) {}
                                }
                            },
                            throwable -> {
                                transactionHandler.showMessage("Oops, something went wrong");
                                saveObservable = getSaveObservable();
                            });
                }
            }
        }


    @OnClick(R.id.tumblrButton)
    public void shareOnTumblr(){
        if (data != null){
            if (!isTumblrInstalled()){
                transactionHandler.showMessage("Tumblr app not found");
            } else {
                saveObservable.subscribe(uri -> {
                            if (uri != null) {
                                try {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("image/*");
                                    share.putExtra(Intent.EXTRA_STREAM, uri);
                                    // Any error from launching the app is swallowed, so the tap
                                    // silently does nothing.
                                    share.setPackage("com.tumblr");
                                    startActivity(share);
                                } catch (Throwable ignore) {}
                            }
                        },
                        throwable -> {
                            transactionHandler.showMessage("Oops, something went wrong");
                            saveObservable = getSaveObservable();
                        });
            }
        }
    }

    @OnCheckedChanged(R.id.logo_switch)
    public void switchLogo(CompoundButton buttonView, boolean isChecked){
        // The preview shows the logo as an overlay without touching the bitmap. The watermark is
        // only burned in when the file is saved.
        imageView.showLogo(isChecked);
        // The cached Uri was produced with the previous switch state, so the pipeline is rebuilt.
        // The next save or share then writes a new file that honours the current choice.
        saveObservable = getSaveObservable();
    }

}
