/*
 * Applies a strategy action to the M2MSvcConfig instance. It sets the strategy type, then for each
 * of "exit_geofence", "beacons" and "uuids" that is present it clears the matching list and
 * refills it from the JSON. Parsed geofence locations are converted to IMLocation objects and
 * broadcast inside this app's package. A present "beacons" or "uuids" key flags a service restart,
 * and the config is committed at the end whether or not anything changed.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Intent;

import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.locations.IMLocation;
import com.nortafen.m2m.internal.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyActionHandler extends ActionHandler {

    public StrategyActionHandler(JSONObject config) {
        super(config);
    }

    @Override
    protected void handle(ActionHandlerContext context) {

        M2MSvcConfig m2mReceivedConfig = M2MSvcConfig.instance(context.androidContext());
        // Defaults to "original". "in-store" and "world" match in any case and are stored in lower
        // case; for example "World" is stored as "world". Any other value is stored exactly as
        // given.
        String strategy_type = config.optString("strategy_type", "original");

        boolean update = false, beacons_updated = false, uuids_updated = false;
        if(strategy_type.equalsIgnoreCase("in-store"))
            m2mReceivedConfig.setStrategyType("in-store");
        else if(strategy_type.equalsIgnoreCase("world"))
            m2mReceivedConfig.setStrategyType("world");
        else
            m2mReceivedConfig.setStrategyType(strategy_type);

        Log.PUB_INFO.i("inmarket.M2M", "Update StrategyType " + m2mReceivedConfig.getStrategyType());
        // The value may be an array of locations or a single location object; any other type only
        // clears the list.
        if (config.has("exit_geofence")) {
            try {
                Object structure = config.get("exit_geofence");

                List<CP_Location> locationsList = m2mReceivedConfig.getLocationsList();
                locationsList.clear();
                if (structure instanceof JSONArray) {
                    JSONArray locations = config.getJSONArray("exit_geofence");
                    int numLocations = locations.length();
                    for (int i = 0; i < numLocations; ++i) {
                        JSONObject thisLocation = locations.getJSONObject(i);
                        // Entries without "location_id" are skipped. "lat" and "lon" are required:
                        // if one is missing, getString throws and the catch ends the parse with
                        // the list only partly filled and no broadcast sent.
                        if (thisLocation.has("location_id") ) {
                            CP_Location thisLoc = new CP_Location();
                            // Field.valueOf looks up the enum constant by name, and apply stores
                            // the string value into thisLoc.
                            CP_Location.Field.valueOf("location_id").apply(thisLocation.getString("location_id"), thisLoc);
                            if (thisLocation.has("chain_name")) {
                                CP_Location.Field.valueOf("chain_name").apply(thisLocation.getString("chain_name"), thisLoc);
                            }

                            CP_Location.Field.valueOf("lat").apply(thisLocation.getString("lat"), thisLoc);
                            CP_Location.Field.valueOf("lon").apply(thisLocation.getString("lon"), thisLoc);
                            locationsList.add(thisLoc);
                        }
                    }
                } else if (structure instanceof JSONObject) {
                    JSONObject location = config.getJSONObject("exit_geofence");
                    if (location.has("location_id")) {
                        CP_Location thisLoc = new CP_Location();
                        CP_Location.Field.valueOf("location_id").apply(location.getString("location_id"), thisLoc);
                        if (location.has("chain_name")) {
                            CP_Location.Field.valueOf("chain_name").apply(location.getString("chain_name"), thisLoc);
                        }

                        CP_Location.Field.valueOf("lat").apply(location.getString("lat"), thisLoc);
                        CP_Location.Field.valueOf("lon").apply(location.getString("lon"), thisLoc);
                        locationsList.add(thisLoc);
                    }
                }
                // Only the broadcast is skipped when the key is present but yields no locations;
                // the cleared list is still committed below with the beacons and uuids.
                if (locationsList.size() > 0) {
                    ArrayList<IMLocation> imLocationList = new ArrayList<IMLocation>();

                    for (CP_Location cp_loc : locationsList) {
                        // Latitude, longitude and radius come from the parsed CP_Location, and the
                        // whole CP_Location is serialized as the payload of each IMLocation.
                        IMLocation imlocation = new IMLocation(cp_loc.latitude,
                                cp_loc.longitude,
                                cp_loc.radius,
                                InternalStorageUtility.serializeObject(cp_loc));
                        imLocationList.add(imlocation);
                    }

                    Intent intent = new Intent("LOCATIONS_REQUEST_ACTION_NEW");
                    // setPackage limits delivery to this app's own receivers, and a signature is
                    // added to the intent before it is sent.
                    intent.setPackage(context.androidContext().getPackageName());
                    intent.putExtra("locations", InternalStorageUtility.serializeObject(imLocationList));
                    Util.addIntentSignature(context.androidContext().getApplicationContext(), intent);
                    Log.d("BROADCASTS", String.format("StrategyActionHandler::handle() - sending action %s", "LOCATIONS_REQUEST_ACTION_NEW"));
                    context.androidContext().getApplicationContext().sendBroadcast(intent);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (config.has("beacons")) {
            try {

                List<IBeacon> beaconsList = m2mReceivedConfig.getBeaconsList();
                beaconsList.clear();
                // Set before the array is read, so a missing or non-array value still leaves the
                // list empty and flags a restart.
                beacons_updated = true;
                JSONArray beacons = config.getJSONArray("beacons");
                int numBeacons = beacons.length();
                for (int i = 0; i < numBeacons; ++i) {
                    JSONObject thisBeacon = beacons.getJSONObject(i);
                    // Entries without "proximity_uuid" are skipped; "major" and "minor" must be
                    // present, or the exception ends the loop.
                    if (thisBeacon.has("proximity_uuid")) {
                        IBeacon iBeacon = new IBeacon();
                        IBeacon.Field.valueOf("proximity_uuid").apply(thisBeacon.getString("proximity_uuid"), iBeacon);
                        IBeacon.Field.valueOf("major").apply(thisBeacon.getString("major"), iBeacon);
                        IBeacon.Field.valueOf("minor").apply(thisBeacon.getString("minor"), iBeacon);

                        beaconsList.add(iBeacon);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (config.has("uuids")) {
            try {
                JSONArray uuidsJson = config.getJSONArray("uuids");
                // Set only after getJSONArray succeeds, so a non-array value leaves the uuid list
                // untouched and flags nothing, unlike the beacons branch.
                uuids_updated = true;
                List<String> proximityUuids = m2mReceivedConfig.getProximityUuids();

                proximityUuids.clear();
                int numItemsInArray = uuidsJson.length();
                for (int i = 0; i < numItemsInArray; ++i) {
                    proximityUuids.add(uuidsJson.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // update is never set in this method, so a restart is flagged only when "beacons" or
        // "uuids" is present.
        if (update || beacons_updated || uuids_updated)
            State.singleton().setServicerestartRequired(true);
        // Runs on every call, so the strategy type and any cleared or refilled lists are committed
        // even when no list key was present.
        m2mReceivedConfig.commit(context.androidContext());
        Log.i(IBeaconConsumerService.TAG,"MConfig Commit ");
    }
}
