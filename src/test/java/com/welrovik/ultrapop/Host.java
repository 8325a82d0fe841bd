package com.welrovik.ultrapop;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.welrovik.ultrapop.service.ServiceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, which a phone's system does and Robolectric doesn't (with HostPlugin): an OpenGL ES
 * 2.0 device, the bound service, answers to permission requests, and pictures of the screen.
 */
public final class Host {
    private Host() {
    }

    /**
     * Reports OpenGL ES 2.0, hands the filter service's binder to bindService and lists that service as running,
     * as the system would (Ion refuses a request made with the context of a service that isn't listed).
     */
    public static ServiceHelper prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        ServiceController<ServiceHelper> controller = Robolectric.buildService(ServiceHelper.class).create();
        ServiceHelper service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceHelper.class),
                service.onBind(new Intent(app, ServiceHelper.class)));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceHelper.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        return service;
    }

    /** Grants every permission the activity has asked for, as a user pressing "allow" would. */
    public static boolean grantRequestedPermissions(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.peekNextStartedActivityForResult() == null ? null
                : shadow.peekNextStartedActivityForResult().intent;
        if (request != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
            shadow.getNextStartedActivityForResult();
            String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(activity.getApplication()).grantPermissions(names);
            int[] results = new int[names.length];
            shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return true;
        }
        ShadowActivity.PermissionsRequest last = shadow.getLastRequestedPermission();
        if (last == null) return false;
        shadowOf(activity.getApplication()).grantPermissions(last.requestedPermissions);
        activity.onRequestPermissionsResult(last.requestCode, last.requestedPermissions,
                new int[last.requestedPermissions.length]);
        return true;
    }

    /** Runs the main looper, letting background work finish, until the condition holds or the time runs out. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * waitFor with the main looper's clock moving one frame a round, for screens whose spinner turns without end
     * (an idle of such a screen never ends; frames are paused) and windows that wait for their next frame.
     */
    public static boolean waitFrames(java.util.function.BooleanSupplier condition, long millis) {
        return waitFor(() -> {
            ShadowLooper.idleMainLooper(17, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, millis);
    }

    /** Writes the photo as a JPEG where a camera keeps its pictures, as a photo picked from the gallery. */
    public static File jpeg(Bitmap bitmap) throws Exception {
        File file = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DCIM), "photo.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Saves a PNG of what the activity shows, with its open dialog on top, under target/screens. */
    public static File screenshot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
        return file;
    }

}
