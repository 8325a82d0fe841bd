// Stand-in for the Kite print SDK's Asset (ly.kite.util): an image handed to the print shop.
package ly.kite.util;

import android.graphics.Bitmap;

public class Asset {

    private final Bitmap bitmap;

    public Asset(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
