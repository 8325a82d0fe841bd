/*
 * Loads the details of one store pack and turns each of its action items into a StoreDetailModel.
 * doInBackground calls connect up to five times until it gets a response body, then parses only
 * the first pack in the returned array. Every model repeats the pack-level fields (ids, titles,
 * price, type) and adds the fields of its own item. Any failure leaves the list as built so far,
 * and the base task receives it through the OnCompleteListener.
 */
package com.welrovik.ultralabtools.tasks;

import com.welrovik.ultralabtools.app.IxdaRen;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class GetDetailTask extends BaseBackgroundTask<List<StoreDetailModel>> {

    private final String deviceId;
    private final String filterId;

    public GetDetailTask(OnCompleteListener onCompleteListener, String deviceId, String filterId) {
        super(onCompleteListener);
        this.deviceId = deviceId;
        this.filterId = filterId;
    }

    @Override
    protected List<StoreDetailModel> doInBackground(List<StoreDetailModel>... params) {
        List<StoreDetailModel> dataList = new ArrayList<>();
        String result = null;
        int connectionsCount = 0;
        try {
            // connect returns null only on an IOException. Because HTTP errors are ignored, an
            // error page ends the retry loop and then fails JSON parsing.
            while (result == null && connectionsCount < 5) {
                result = connect();
                connectionsCount++;
            }
            if (result != null) {
                JSONArray packs = new JSONArray(result);
                JSONObject pack = packs.getJSONObject(0);
                // One model is made per entry in Action.Items. Three items give three models that
                // share the same pack data.
                for (int i = 0; i < pack.getJSONObject("Action").getJSONArray("Items").length(); i++) {
                    StoreDetailModel storeDetailModel = new StoreDetailModel();
                    JSONArray folderStore = pack.getJSONArray("FolderStore");
                    // Pack type is the last FolderStore entry: [3, 7] gives 7.
                    storeDetailModel.setPackType(folderStore.getInt(folderStore.length() - 1));
                    storeDetailModel.setPackId(pack.getInt("PackId"));
                    storeDetailModel.setPackVersion(pack.getInt("PackVersionId"));
                    storeDetailModel.setPackTitle(pack.getString("Title"));
                    storeDetailModel.setPackDescription(pack.getString("Description"));
                    storeDetailModel.setProductId(pack.getString("ProductId"));
                    storeDetailModel.setPackIcon(pack.getString("Icon"));
                    storeDetailModel.setPackPreview(pack.getString("Preview"));
                    storeDetailModel.setSize(pack.getJSONObject("Action").getString("Count"));

                    JSONObject price = pack.getJSONObject("Price");
                    String type = price.getString("Type");
                    storeDetailModel.setPackPrice((float) price.getDouble("Price"));
                    // A PAID price of 0 becomes FREE. Any other Type string leaves the model's
                    // type unset.
                    switch (type) {
                        case "PAID":
                            if (storeDetailModel.getPackPrice() > 0) {
                                storeDetailModel.setType(StoreModel.Type.PAID);
                            } else {
                                storeDetailModel.setType(StoreModel.Type.FREE);
                            }
                            break;
                        case "PURCHASED":
                            storeDetailModel.setType(StoreModel.Type.PURCHASED);
                            break;
                        case "ACTION":
                            storeDetailModel.setType(StoreModel.Type.ACTION);
                            break;
                    }
                    storeDetailModel.setDisplayPackPrice(price.getString("DisplayPrice"));
                    storeDetailModel.setDownloadButtonTitle(price.getString("DownloadButtonTitle"));

                    JSONObject item = pack.optJSONObject("Action").getJSONArray("Items").getJSONObject(i);
                    storeDetailModel.setActionId(item.getInt("ActionId"));
                    storeDetailModel.setTitle(item.getString("Title"));
                    storeDetailModel.setItemType(item.getString("Type"));
                    storeDetailModel.setItemIcon(item.getString("Icon"));
                    storeDetailModel.setItemPreview(item.getString("Preview"));
                    storeDetailModel.setFile(item.getString("File"));
                    storeDetailModel.setVsco(item.getBoolean("VSCO"));

                    dataList.add(storeDetailModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataList;
    }


    private String connect() {
        String result = null;
        try {
            // Asks for the pack selected by filterId, for this project and device. Each attempt
            // waits up to 10 seconds.
            result = Jsoup.connect("http://store.example/api/v3/application/pack?" +
                    "projectId=" + IxdaRen.projectId + "&productId=" + filterId + "&idfa=" + deviceId)
                    .ignoreContentType(true).ignoreHttpErrors(true).timeout(10000).get().body().text();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


}
