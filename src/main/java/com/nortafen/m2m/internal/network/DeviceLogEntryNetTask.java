/*
 * Sends one device log entry to "/device-log/entry" as a POST. The shared POST builder in the base
 * class fills the common fields first. postBody then adds the event type and data, and the bits in
 * flags choose the data key and whether an extra marker is added.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLogEntryNetTask extends PostNetworkTask {
    private static final String TAG = "inmarket." + DeviceLogEntryNetTask.class.getSimpleName();

    public static final String TYPE_UNKNOWN = "unknow-event";
    public static final String TYPE_DID_ENTER_REGION = "region-entry";
    public static final String TYPE_DID_EXIT_REGION = "region-exit";
    public static final String TYPE_DID_FERAL_BEACONS_SEEN = "feral-beacons-seen";
    public static final String TYPE_STATE_CHANGE = "state-change";
    public static final String TYPE_BLE = "ble";
    public static final String TYPE_DID_ENTER_GEO_REGION = "geo-region-entry";
    public static final String TYPE_DID_EXIT_GEO_REGION = "geo-region-exit";
    public static final String TYPE_DID_DWELL_GEO_REGION = "geo-dwell";

    private static final boolean DEBUG = false;

    public static final String DATA_BLE_RESTORED = "restored";
    public static final String DATA_BLE_UNOBTAINABLE = "unobtainable";


    /**
     * Flags are bit values combined with OR. For example, flags = 5 sets both bits, so the data
     * goes under "big_data" and "file_log_only" is added.
     */
    public static final int FLAG_BIG_DATA = 1;
    public static final int FLAG_FILE_LOG_ONLY = 4;

    public String type, data;
    public int flags;

    /**
     * Subclasses can override this to log the finished parameters. Here DEBUG keeps it off.
     */
    protected boolean isDebugWanted() {
        return DEBUG;
    }

    @Override
    public JSONObject postBody(JSONObject j) throws JSONException {
        j.put("type", type);
        // Only bit 1 is tested here. With flags = 4 the data still goes under "data".
        j.put((flags & FLAG_BIG_DATA) != 0 ? "big_data" : "data", data);
        if ((flags & FLAG_FILE_LOG_ONLY) != 0)
        {
            j.put("file_log_only", String.valueOf(1));

        }

        if (isDebugWanted()) {
            Log.v(TAG, "DeviceLogEntryNetTask Parms - " + j);
        }
        return null;
    }

    @Override
    public String urlPath() {
        return "/device-log/entry";
    }
}
