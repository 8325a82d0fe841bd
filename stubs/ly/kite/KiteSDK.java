// Stand-in for the Kite print SDK (ly.kite): no print shop here, so startShopping keeps the assets it is handed and opens no screen. Only the members this app calls.
package ly.kite;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import ly.kite.util.Asset;

public class KiteSDK {

    private static KiteSDK instance;

    private final String apiKey;
    private final DefaultEnvironment environment;
    private ArrayList<Asset> shoppingAssets;

    private KiteSDK(String apiKey, DefaultEnvironment environment) {
        this.apiKey = apiKey;
        this.environment = environment;
    }

    public static synchronized KiteSDK getInstance(Context context, String apiKey, DefaultEnvironment environment) {
        if (instance == null) {
            instance = new KiteSDK(apiKey, environment);
        }
        return instance;
    }

    public void startShopping(Context context, ArrayList<Asset> assets) {
        shoppingAssets = assets;
        Log.d("KiteSDK", "Print shop not available: " + assets.size() + " asset(s) kept");
    }

    public enum DefaultEnvironment {LIVE}
}
