/*
 * Loads the store catalogue and turns each pack into a StoreModel. doInBackground calls connect up
 * to five times until a body is returned, then reads the "Packs" and "Offers" arrays of the
 * response object. The first offer, if any, is copied onto every model alongside that pack's ids,
 * texts, price type and optional price action. Any parse error ends the loop, and the base task
 * gets whatever list was built through the OnCompleteListener.
 */
package com.welrovik.ultralabtools.tasks;

import com.welrovik.ultralabtools.app.IxdaRen;
import com.welrovik.ultralabtools.models.StoreModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class GetStoreDataTask extends BaseBackgroundTask<List<StoreModel>> {

    private final String deviceId;

    public GetStoreDataTask(OnCompleteListener onCompleteListener, String deviceId) {
        super(onCompleteListener);
        this.deviceId = deviceId;
    }

    @Override
    protected List<StoreModel> doInBackground(List<StoreModel>... params) {
        List<StoreModel> dataList = new ArrayList<>();
        String result = null;
        int connectionsCount = 0;
        try {
            // connect returns null only on an IOException. An HTTP error page still returns text,
            // ends the loop and then fails parsing.
            while (result == null && connectionsCount < 5) {
                result = connect();
                connectionsCount++;
            }
            if (result != null) {
                // Both "Packs" and "Offers" must be present. If either is missing, an exception is
                // thrown and the list stays empty.
                JSONObject parent = new JSONObject(result);
                JSONArray packs = parent.getJSONArray("Packs");
                JSONArray offers = parent.getJSONArray("Offers");

                for (int i = 0; i < packs.length(); i++) {

                    StoreModel storeModel = new StoreModel();

                    //store offers
                    JSONObject offer = offers.optJSONObject(0);
                    if (offer != null) {
                        storeModel.setOfferDescription(offer.getString("Description"));
                        storeModel.setOfferTitle(offer.getString("Title"));
                        storeModel.setOfferProductId(offer.getString("ProductId"));
                    }

                    //store Pack
                    JSONObject pack = packs.getJSONObject(i);
                    storeModel.setPackId(pack.getInt("PackId"));
                    storeModel.setPackVersion(pack.getInt("PackVersionId"));
                    storeModel.setPackTitle(pack.getString("Title"));
                    storeModel.setPackDescription(pack.getString("Description"));
                    storeModel.setProductId(pack.getString("ProductId"));
                    storeModel.setPackIcon(pack.getString("Icon"));
                    storeModel.setPackPreview(pack.getString("Preview"));
                    JSONArray folderStore = pack.getJSONArray("FolderStore");
                    // Pack type is the last FolderStore entry: [2, 5] gives 5.
                    storeModel.setPackType(folderStore.getInt(folderStore.length() - 1));

                    JSONObject price = pack.getJSONObject("Price");
                    String type = price.getString("Type");
                    storeModel.setPackPrice((float) price.getDouble("Price"));
                    // A PAID price of 0 becomes FREE. An unrecognised Type leaves the model's type
                    // unset.
                    switch (type) {
                        case "PAID":
                            if (storeModel.getPackPrice() > 0) {
                                storeModel.setType(StoreModel.Type.PAID);
                            } else {
                                storeModel.setType(StoreModel.Type.FREE);
                            }
                            break;
                        case "PURCHASED":
                            storeModel.setType(StoreModel.Type.PURCHASED);
                            break;
                        case "ACTION":
                            storeModel.setType(StoreModel.Type.ACTION);
                            break;
                    }
                    storeModel.setDisplayPackPrice(price.getString("DisplayPrice"));
                    storeModel.setDownloadButtonTitle(price.getString("DownloadButtonTitle"));
                    // The price action is optional. When it is present, Title, Message, both
                    // button titles and Params.Url are all required, and a missing one ends
                    // parsing.
                    if (price.optJSONObject("Action") != null) {
                        storeModel.setActionTitle(price.getJSONObject("Action").getString("Title"));
                        storeModel.setActionMessage(price.getJSONObject("Action").getString("Message"));
                        storeModel.setActionSubmitButtonTitle(price.getJSONObject("Action").getString("ApplyButtonTitle"));
                        storeModel.setActionCancelButtonTitle(price.getJSONObject("Action").getString("CancelButtonTitle"));
                        JSONObject param = price.getJSONObject("Action").getJSONObject("Params");
                        storeModel.setActionUrl(param.getString("Url"));
                    }
                    storeModel.setPackAuthor(pack.getJSONObject("Author").getString("Name"));
                    // Size is read from the pack's own Action object, which is separate from the
                    // optional Price.Action.
                    storeModel.setSize(pack.getJSONObject("Action").getString("Count"));
                    dataList.add(storeModel);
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
            // Fixed parameters ask for platform 1 with textures included. Each attempt waits up to
            // 10 seconds.
            result = Jsoup.connect("http://store.example/api/v3/application/store?" +
                    "projectId=" + IxdaRen.projectId + "&idfa=" + deviceId + "&platform=1&withTextures=true")
                    .ignoreContentType(true).ignoreHttpErrors(true).timeout(10000).get().body().text();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

}
