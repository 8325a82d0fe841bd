/*
 * Shows a preview of an image whose path arrives in the launching intent, then lets the user save
 * it as a JPEG, print it through the Kite SDK, or share it to the system chooser or to specific
 * social apps. All save and share buttons go through one cached RxJava pipeline held in
 * saveObservable, so the full image is loaded, optionally watermarked and written to storage once,
 * and later clicks reuse the resulting Uri. The pipeline is rebuilt whenever the logo switch
 * changes or a save fails, because otherwise the cache would keep replaying the old result or
 * error. Every button except print does nothing until the preview bitmap has loaded in onCreate.
 */
package com.welrovik.ultrapop.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.view.LogoImageView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ly.kite.KiteSDK;
import ly.kite.util.Asset;

public class ShareActivity extends BaseActivity {

    /**
     * Downscaled preview loaded in onCreate; it stays null until loading succeeds, and that null
     * is what keeps the save and share buttons inert.
     */
    private Bitmap bitmap;

    private String imagePath;

    /**
     * Cached save pipeline that emits the Uri of the written JPEG; it is replaced rather than
     * resubscribed from scratch whenever its inputs or outcome change.
     */
    private Flowable<Uri> saveObservable;

    @BindView(R.id.previewImage)
    LogoImageView imageView;
    @BindView(R.id.logo_switch)
    SwitchCompat logoSwitcher;

    @NonNull
    private String getName() {
        // The file name is the app name, a dash, the current timestamp and ".jpg", so saves made
        // in different seconds get different names.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd, hh mm ss");
        return String.format(Locale.getDefault(), "%s - %s.jpg",
                getResources().getString(R.string.app_name), dateFormat.format(new Date()));
    }

    /**
     * Loads the image from imagePath without the preview size argument, watermarks it if the
     * switch is on, and saves it as a JPEG. cache() sits before the doOn hooks, so the load and
     * save run once, and each new subscriber only shows and then dismisses the progress dialog
     * around the replayed Uri.
     */
    private Flowable<Uri> getSaveObservable() {
        return Utils.getImage(this, imagePath)
                .flatMap(bitmap -> {
                    // The switch is read when the bitmap arrives, not when the pipeline is built,
                    // and the watermark is drawn in place on that bitmap.
                    if (logoSwitcher.isChecked()) addWatermark(bitmap);
                    return Flowable.fromCallable(() -> bitmap);
                })
                .flatMap(bitmap -> Flowable.fromCallable(() -> Utils.saveJPG(bitmap, getName(), this, true)))
                .observeOn(AndroidSchedulers.mainThread())
                .cache()
                .doOnSubscribe(subscription -> getProgressDialog().show())
                .doOnComplete(() -> getProgressDialog().dismiss())
                .doOnError(throwable -> getProgressDialog().dismiss());
    }

    /**
     * Returns the package name of the main Facebook app, falls back to the lite app, and returns
     * null when neither is installed; callers use null to mean that no app was found.
     */
    private String getInstalledFacebookPackage() {
        String packageName;
        try {
            packageName = getPackageManager()
                    .getApplicationInfo("com.facebook.katana", 0).packageName;
        } catch (Throwable throwable) {
            try {
                packageName = getPackageManager()
                        .getApplicationInfo("com.facebook.lite", 0).packageName;
            } catch (Throwable ignore) {
                packageName = null;
            }
        }
        return packageName;
    }

    private boolean isInstagramInstalled() {
        try {
            getPackageManager()
                    .getApplicationInfo("com.instagram.android", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private boolean isTwitterInstalled() {
        try {
            getPackageManager()
                    .getApplicationInfo("com.twitter.android", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private boolean isTumblrInstalled() {
        try {
            getPackageManager()
                    .getApplicationInfo("com.tumblr", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    // Draws the watermark in the bottom-right corner, scaled to an eighth of the image width.
    public Bitmap addWatermark(Bitmap source) {
        final Canvas canvas = new Canvas(source);

        final Drawable drawable = getResources().getDrawable(R.drawable.watermark);

        // Scale factor that makes the drawable an eighth of the source width. For a 1000x800
        // source and a 200x100 drawable, ratio is 125/200 = 0.625.
        final float ratio = ((float) source.getWidth() * 0.125f) / drawable.getIntrinsicWidth();

        // With those numbers, left is 1000-10-125 = 865, top is 800-10-62.5 = 727, right is 990
        // and bottom is 790, giving a 125x63 box 10px in from the bottom-right corner.
        final int left = (int) (source.getWidth() - 10 - source.getWidth() * 0.125f);
        final int top = (int) (source.getHeight() - 10 - drawable.getIntrinsicHeight() * ratio);
        final int width = source.getWidth() - 10;
        final int height = source.getHeight() - 10;
        Rect rect = new Rect(left,
                top,
                width,
                height);
        // Only when the box plus 20px of margin is taller than the image. In that case padding is
        // negative, so subtracting it moves left and top further right and down by the same
        // amount.
        if (rect.height() + 20 > source.getHeight()) {
            int padding = source.getHeight() - rect.height() - 20;
            rect.left -= padding;
            rect.top -= padding;
        }

        drawable.setBounds(rect);
        drawable.draw(canvas);

        return source;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.root_view);
    }

    @Override
    protected int getActivityId() {
        return R.layout.ativity_share;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras with this key; the path is used both here and by
        // the save pipeline.
        imagePath = getIntent().getExtras().getString("bundle.image.path");
        // The preview is requested at 80% of the screen width, so it is smaller than the image
        // that gets saved.
        Utils.getImage(this, imagePath, (int) (getResources().getDisplayMetrics().widthPixels * 0.8f))
                .doOnSubscribe(subscription -> getProgressDialog().show())
                .doOnNext(bitmap -> getProgressDialog().dismiss())
                .doOnError(throwable -> getProgressDialog().dismiss())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(previewBitmap -> {
                    bitmap = previewBitmap;
                    imageView.setImageBitmap(bitmap);
                }, throwable -> {
                    showMessage("Error loading image");
                    throwable.printStackTrace();
                });
        // Built after imagePath is set, because the pipeline captures the path when it is created.
        saveObservable = getSaveObservable();

    }

    @Override
    @OnClick(2131296869)
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clears the view before recycling so it never draws a recycled bitmap.
        if (bitmap != null) {
            imageView.setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
            forceCallGc();
        }
        super.onDestroy();
    }

    @OnClick({R.id.neext_button})
    public void done() {
        // CLEAR_TOP finishes any activities above an existing MainActivity instance, so this
        // returns to it with the given action instead of stacking a new copy.
        startActivity(new Intent(this, MainActivity.class)
                .setAction("action.show.ads")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @OnCheckedChanged(R.id.logo_switch)
    public void switchLogo(CompoundButton button, boolean checked) {
        // Rebuilding the pipeline here makes the next save or share honour the new switch state
        // instead of replaying a cached file made with the old one.
        imageView.showLogo(checked);
        saveObservable = getSaveObservable();
    }

    @OnClick(R.id.print)
    public void print() {
        try {
            ArrayList<Asset> assets = new ArrayList<>();
            // Prints the preview bitmap, not the saved full-size file, and any exception from the
            // SDK is caught so the click then has no visible effect.
            assets.add(new Asset(bitmap));
            KiteSDK.getInstance(this, getString(R.string.kite_public_key), KiteSDK.DefaultEnvironment.LIVE)
                    .startShopping(this, assets);
        } catch (Throwable e) {
        }
    }

    @OnClick(R.id.save_button)
    public void save() {
        // The first click triggers the actual save; later clicks reuse the cached Uri and show the
        // message again without writing another file.
        if (bitmap != null)
            saveObservable.subscribe((uri) -> showMessage("Saved to pictures"),
                    throwable -> {
                        showMessage("Oops, something went wrong");
                        // A cached error would replay on every later click, so a fresh pipeline is
                        // built to let the next click retry.
                        saveObservable = getSaveObservable();
                    });
    }

    @OnClick(R.id.share_device_button)
    public void shareOnDevice() {
        if (bitmap != null)
            saveObservable.subscribe((uri) -> {
                        if (uri != null) {
                            try {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setData(uri);
                                share.setType("image/*");
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                            } catch (Throwable ignore) {
                            }
                        }
                    },
                    throwable -> {
                        showMessage("Oops, something went wrong");
                        saveObservable = getSaveObservable();
                    });
    }

    @OnClick(R.id.share_facebook_button)
    public void shareOnFacebook() {
        if (bitmap != null)
            if (getInstalledFacebookPackage() == null) {
                showMessage("Facebook app not found");
            } else {
                saveObservable.subscribe((uri) -> {
                            if (uri != null) {
                                try {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("image/*");
                                    share.putExtra(Intent.EXTRA_STREAM, uri);
                                    share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.hashTag));
                                    // The lookup runs again here to target whichever Facebook
                                    // package was found.
                                    share.setPackage(getInstalledFacebookPackage());
                                    startActivity(share);
                                } catch (Throwable ignore) {

                                }
                            }
                        },
                        throwable -> {
                            showMessage("Oops, something went wrong");
                            saveObservable = getSaveObservable();
                        });
            }
    }

    @OnClick(R.id.share_instagram_button)
    public void shareOnInstagram() {
        if (bitmap != null)
            if (!isInstagramInstalled()) {
                showMessage("Instagram app not found");
            } else {
                // Same flow as the other targeted shares: save or reuse the cached file, then send
                // it straight to the Instagram package together with the hashtag text.
                saveObservable.subscribe((uri) -> {
                            if (uri != null) {
                                try {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("image/*");
                                    share.putExtra(Intent.EXTRA_STREAM, uri);
                                    share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.hashTag));
                                    share.setPackage("com.instagram.android");
                                    startActivity(share);
                                } catch (Throwable error) {

                                }
                            }
                        },
                        throwable -> {
                            showMessage("Oops, something went wrong");
                            saveObservable = getSaveObservable();
                        });
            }
    }

    @OnClick(R.id.share_twitter_button)
    public void shareOnTwitter() {
        if (bitmap != null)
            if (!isTwitterInstalled()) {
                showMessage("Twitter app not found");
            } else {
                // Unlike the Facebook and Instagram shares, no hashtag text is attached here.
                saveObservable.subscribe((uri) -> {
                            if (uri != null) {
                                try {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("image/*");
                                    share.putExtra(Intent.EXTRA_STREAM, uri);
                                    share.setPackage("com.twitter.android");
                                    startActivity(share);
                                } catch (Throwable error) {

                                }
                            }
                        },
                        throwable -> {
                            showMessage("Oops, something went wrong");
                            saveObservable = getSaveObservable();
                        });
            }
    }

    @OnClick(R.id.share_tumblr_button)
    public void shareOnTumblr() {
        if (bitmap != null)
            if (!isTumblrInstalled()) {
                showMessage("Tumblr app not found");
            } else {
                // Any failure to start the Tumblr activity is caught, so the click then has no
                // visible effect, while a save failure shows a message and rebuilds the pipeline.
                saveObservable.subscribe((uri) -> {
                            if (uri != null) {
                                try {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("image/*");
                                    share.putExtra(Intent.EXTRA_STREAM, uri);
                                    share.setPackage("com.tumblr");
                                    startActivity(share);
                                } catch (Throwable error) {

                                }
                            }
                        },
                        throwable -> {
                            showMessage("Oops, something went wrong");
                            saveObservable = getSaveObservable();
                        });
            }
    }

}
