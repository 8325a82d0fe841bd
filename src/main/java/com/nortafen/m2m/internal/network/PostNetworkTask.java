/*
 * Builds the POST request for every task that extends this class. buildRequest fills one JSON
 * object with the instance id and signature from the service config, the keywords, and wild-range
 * timing (only for IBeaconNotifyWildNetTask). It also adds the client timestamp, a release tag, a
 * request id and the client status. It then hands the same object to the subclass's postBody to
 * add its own fields. The object is sent as JSON text or, when keyValueFormat is set, as form
 * data, with the matching content type.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostNetworkTask extends OkNetworkTask {

    /**
     * Subclasses set this to true to send the body form-encoded instead of as JSON text.
     */
    protected boolean keyValueFormat = false;
    private static final String INST_ID_KEY = "inst_id";
    private static final String INST_SIG_KEY = "inst_sign";

    @Override
    public Request.Builder buildRequest(Request.Builder builder) {
        final JSONObject json = new JSONObject();
        try {
            M2MSvcConfig config = M2MSvcConfig.instance();
            if (config != null) {
                if (config.getInstanceId() != null) {
                    json.put(INST_ID_KEY, config.getInstanceId());
                    json.put(INST_SIG_KEY, config.getInstanceIdSignature());
                } else if (!(this instanceof PublisherInitNetTask)) {
                    Log.NETWORK.e("M2M-Network", "instanceId is null");
                }
            } else {
                Log.NETWORK.e("M2M-Network", "Config is null");
            }

            // add keywords to any post body we may have
            if(State.singleton().getM2mKeywords() != null)
            {
                // The keywords are stored as a string that holds JSON text, not as a nested
                // object.
                json.put("keywords", new JSONObject(State.singleton().getM2mKeywords()).toString());
            }

            if(this instanceof IBeaconNotifyWildNetTask)
            {
                if(State.singleton().getRangeStartTime() > 0)
                {
                    // The state keeps these times in milliseconds, and they are sent in seconds.
                    // For example, 1500000 becomes "1500". Zero or negative values are left out of
                    // the body.
                    json.put("range_start_time", String.valueOf(State.singleton().getRangeStartTime() / 1000));
                }

                if(State.singleton().getRangeEndTime() > 0)
                {
                    json.put("range_end_time", String.valueOf(State.singleton().getRangeEndTime()/ 1000));
                }

                if(State.singleton().getWildRangeNum() > 0)
                {
                    json.put("range_num", String.valueOf(State.singleton().getWildRangeNum()));
                }
            }

            // This value is sent as a number. A subclass may replace it, as PublisherInitNetTask
            // does with a string.
            json.put("client_timestamp", System.currentTimeMillis() / 1000L);
            json.put("m2m_rels", "245");

            // send a unique request id
            json.put("request_id", RequestID.getNextRequestId());

            // send any critical (non-error) client diagnostics
            JSONObject clientStatus = new JSONObject();
            clientStatus.put("bt_broken", State.singleton().isBtBroken());
            json.put("client_status", clientStatus);

            // The subclass adds its fields to json in place, and the return value is not used.
            // Because it runs last, any key it sets replaces a base key of the same name.
            postBody(json);
        } catch (Exception e) {
            Log.NETWORK.e("M2M-Network","Error buiding post for " + this.getClass().getSimpleName());
            Log.NETWORK.e("M2M-Network", "Error " + e.getMessage() + ":" + e.getCause());
            e.printStackTrace();
        }

        String postBody;
        if (keyValueFormat) {
            postBody = Json.jsonToForm(json);
        } else {
            postBody = json.toString();
        }

        Log.NETWORK.v("M2M-Network",this.getClass().getSimpleName() + ":"+"Request body: "+postBody);

        // The content type follows the same flag as the encoding chosen above.
        builder.post(RequestBody.create(keyValueFormat ? FORM : JSON, postBody));
        return builder;
    }

    /**
     * Implementations add their own keys to o, which is the object that gets sent.
     */
    public abstract JSONObject postBody(JSONObject o) throws JSONException;
}
