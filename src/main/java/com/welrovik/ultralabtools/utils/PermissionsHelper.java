/*
 * Wraps an activity's runtime permission requests as RxJava Observables that emit a single
 * Boolean. Each public request method first checks whether the permissions are already granted
 * and, if so, emits true at once. Otherwise it shows an explanation dialog. Only if the user taps
 * Allow does it pass the permission group to RxPermissions; Deny yields false. One RxPermissions
 * instance, built in the constructor from the activity, serves every request.
 */
package com.welrovik.ultralabtools.utils;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.welrovik.ultralabtools.BaseConstants;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

public class PermissionsHelper {
    private static final String TAG = "logd";
    Activity activity;
    private RxPermissions rxPermissions;

    public PermissionsHelper(Activity activity) {
        this.activity = activity;
        rxPermissions = new RxPermissions(activity);
    }

    /**
     * Emits one Boolean and then completes: true for Allow, false for Deny. The dialog is built
     * and shown on each subscription. Because it can't be cancelled or closed by touching outside,
     * only the two buttons end the stream.
     */
    private Observable<Boolean> showExplanationDialog(String message) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                new MaterialDialog.Builder(activity)
                        .content(message)
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .positiveText("Allow")
                        .negativeText("Deny")
                        .onPositive((dialog, which) -> {
                            dialog.dismiss();
                            emitter.onNext(true);
                            emitter.onComplete();
                        })
                        .onNegative((dialog, which) -> {
                            dialog.dismiss();
                            emitter.onNext(false);
                            emitter.onComplete();
                        }).show();
            }
        });
    }

    public Observable<Boolean> requestCameraPermissions() {
        return requestCameraPermissions("We need camera permission to take photos");
    }

    public Observable<Boolean> requestCameraPermissions(String explanation) {
        // Only the first entry of the camera group is checked here, but on the dialog path the
        // whole group is requested.
        if (rxPermissions.isGranted(BaseConstants.PERMISSIONS_CAMERA[0])) {
            return Observable.just(true);
        } else {
            // Deny maps straight to false with no system prompt. Allow hands off to
            // requestPermission, so the final value is the system's answer.
            return showExplanationDialog(explanation).flatMap(granted -> granted ?
                    requestPermission(BaseConstants.PERMISSIONS_CAMERA) : Observable.just(false));
        }
    }

    public Observable<Boolean> requestLocationPermissions() {
        return requestLocationPermissions("We need location permission to get your location for tag photo");
    }

    public Observable<Boolean> requestLocationPermissions(String explanation) {
        // The first two entries must both be granted. If either is missing, the dialog shows and
        // the whole location group is requested.
        if (rxPermissions.isGranted(BaseConstants.PERMISSIONS_LOCATION[0]) && rxPermissions.isGranted(BaseConstants.PERMISSIONS_LOCATION[1])) {
            return Observable.just(true);
        } else {
            return showExplanationDialog(explanation).flatMap(granted -> granted ?
                    requestPermission(BaseConstants.PERMISSIONS_LOCATION) : Observable.just(false));
        }
    }

    public Observable<Boolean> requestPermission(String... permissions) {
        // RxPermissions combines the group into one value that is true only when every listed
        // permission is granted.
        return rxPermissions.request(permissions);
    }

    public Observable<Boolean> requestStoragePermissions() {
        return requestStoragePermissions("We need storage permission to get photos from your device");
    }

    public Observable<Boolean> requestStoragePermissions(String explanation) {
        // Same rule as for location: either missing entry sends the user through the dialog.
        if (rxPermissions.isGranted(BaseConstants.PERMISSIONS_STORAGE[0]) && rxPermissions.isGranted(BaseConstants.PERMISSIONS_STORAGE[1])) {
            return Observable.just(true);
        } else {
            return showExplanationDialog(explanation).flatMap(granted -> granted ?
                    requestPermission(BaseConstants.PERMISSIONS_STORAGE) : Observable.just(false));
        }
    }
}
