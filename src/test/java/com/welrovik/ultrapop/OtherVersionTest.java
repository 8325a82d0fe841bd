package com.welrovik.ultrapop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welrovik.ultrapop.activity.EditActivity;
import com.welrovik.ultrapop.activity.PreviewActivity;
import com.welrovik.ultrapop.activity.ShareActivity;
import com.welrovik.ultrapop.activity.StoreActivity;
import com.welrovik.ultrapop.activity.StoreInActivity;
import com.welrovik.ultrapop.activity.UnsplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Job 15: each screen of the other version opens when started with the extras its code reads. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionTest {

    @Test
    public void eachScreenOpensWithItsExtras() throws Exception {
        Host.prepareDevice();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent[] intents = {
                new Intent().putExtra("bundle.image.path", photo.getPath()).setClass(RuntimeEnvironment.getApplication(), EditActivity.class),
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)).putExtra("bundle.source.content",
                        Constants.ContentSources.PATH.ordinal()).setClass(RuntimeEnvironment.getApplication(), PreviewActivity.class),
                new Intent().putExtra("bundle.image.path", photo.getPath()).setClass(RuntimeEnvironment.getApplication(), ShareActivity.class),
                new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class),
                new Intent(RuntimeEnvironment.getApplication(), StoreInActivity.class)
                        .putExtra("bundle.force.product.id", "UP_PRO_FL_PFL_01"),
                new Intent(RuntimeEnvironment.getApplication(), UnsplashActivity.class),
        };
        for (Intent intent : intents) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Host.waitFor(() -> false, 300);
            assertNotNull(type.getSimpleName(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
            assertFalse(type.getSimpleName() + " finished", activity.isFinishing());
        }
    }
}
