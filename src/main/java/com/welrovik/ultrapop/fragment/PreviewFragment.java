package com.welrovik.ultrapop.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.welrovik.ultralabtools.app.IxdaRen;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.models.DataModel;
import com.welrovik.ultralabtools.models.HistoryManager;
import com.welrovik.ultralabtools.utils.FileUtils;
import com.welrovik.ultralabtools.views.CropImageView;
import com.welrovik.ultrapop.Constants;
import com.welrovik.ultrapop.R;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crop screen. Takes the photo from the camera, the gallery or a file path (argument
 * "bundle.source.content"), shows it in a free crop frame with the crop size in the title, and on
 * apply hands the cropped photo to EditFragment.
 */
public class PreviewFragment extends BaseAbstractFragment<TransactionHandler> implements Constants {

    @BindView(R.id.previewImage)
    CropImageView imagePreview;
    @BindView(R.id.preview_title)
    TextView title;
    private Unbinder unbinder;

    private Bitmap image;
    private File cameraImage;
    private Disposable imageShowDisposable;

    @Override
    protected int getLayoutId() {
        return R.layout.preview_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            unbinder = ButterKnife.bind(this, view);
            imagePreview.setCropMode(CropImageView.CropMode.RATIO_FREE);
            imagePreview.setSizeCallback(rect -> title.setText((int) rect.width() + "x" + (int) rect.height()));
            ContentSources source = ContentSources.values()[getArguments().getInt(BUNDLE_SOURCE_CONTENT, 0)];
            switch (source) {
                case GALLERY:
                    pickImage();
                    break;
                case CAMERA:
                    pickPhoto();
                    break;
                case PATH:
                    showImage(getArguments().getString("bundle.image.path"));
                    break;
            }
        }
    }

    private void pickImage() {
        try {
            // Request code 1. The picked Uri is turned into a file path by FileUtils.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivityForResult(intent, 1);
        } catch (Throwable e) {
            Log.d(TAG, "pickImage: " + e);
            transactionHandler.showMessage("No gallery found on device");
        }
    }

    /**
     * Request code 2. The camera writes into cameraImage through the FileProvider, so the result
     * intent carries no image. The authority is "<package>.fileprovider": aapt refuses the '$' of
     * the one PreviewActivity builds.
     */
    private void pickPhoto() {
        try {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            folder.mkdirs();
            cameraImage = new File(folder, getString(R.string.app_name) + " - " + System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cameraImage);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getActivity().startActivityForResult(intent, 2);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The pickers are started by the activity, so their results come through
     * MainActivity.onActivityResult, which clears its paused flag first and then hands them here;
     * going back after a cancelled pick needs that flag cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling either picker goes back.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            showImage(FileUtils.getPath(context, data.getData()));
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            showImage(cameraImage.getAbsolutePath());
        } else if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            onBackPressed();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_CANCELED) {
            onBackPressed();
        }
    }

    private void showImage(String path) {
        if (path == null) {
            onBackPressed();
            return;
        }
        imageShowDisposable = getImage(path, 3072)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> showProgress(true))
                .subscribe(bitmap -> {
                    image = bitmap;
                    showProgress(false);
                    imagePreview.setImageBitmap(image);
                }, throwable -> {
                    Crashlytics.log("Can't show image with exception: " + throwable);
                    Crashlytics.logException(throwable);
                    showProgress(false);
                    transactionHandler.showMessage(throwable.getMessage());
                    // Any load failure goes back after showing the message.
                    onBackPressed();
                });
    }

    /**
     * Crops the shown bitmap, writes it into the photo cache folder and opens the edit screen on
     * it, with a fresh history.
     */
    @OnClick(R.id.previewSubmit)
    public void applyCrop() {
        Flowable.fromCallable(() -> imagePreview.getCroppedBitmap())
                .map(bitmap -> {
                    File file = new File(IxdaRen.getPhotoCacheDirectory(), System.currentTimeMillis() + ".jpg");
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } finally {
                        out.close();
                    }
                    return new DataModel(bitmap, file.getAbsolutePath());
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> showProgress(true))
                .subscribe(dataModel -> {
                    showProgress(false);
                    transactionHandler.putData(dataModel);
                    HistoryManager.getInstance().clearHistory();
                    transactionHandler.changeFragment(null, new EditFragment());
                }, throwable -> {
                    showProgress(false);
                    transactionHandler.showMessage("Crop failed");
                    Crashlytics.logException(throwable);
                });
    }

    @Override
    public void onDestroyView() {
        if (imageShowDisposable != null) {
            imageShowDisposable.dispose();
        }
        // The view is detached from the bitmap before it is recycled, so it never draws a recycled
        // bitmap. The bitmap handed to the edit screen (the crop may return it as is) is kept.
        if (imagePreview != null) {
            imagePreview.setImageBitmap(transactionHandler.getFake());
        }
        if (unbinder != null)
            unbinder.unbind();
        super.onDestroyView();
        DataModel dataModel = transactionHandler.getDataModel();
        if (image != null && (dataModel == null || dataModel.getPhoto() != image)) {
            image.recycle();
        }
        image = null;
    }
}
