/*
 * Builds the shared request body for handlers as a one-item Flowable of a map with eighteen
 * device, app and session fields. The advertiser id is fetched first on the IO scheduler because
 * that lookup blocks, then the other fields are read inside flatMap on that same thread. Each
 * subscription yields a fresh map whose timestamp and session type are those current at that
 * moment.
 */
package com.welrovik.appdk.core;

import com.welrovik.appdk.DeviceDataCollector;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class BaseHandler {

    private Appdk appdk;
    private DeviceDataCollector dataCollector;

    protected Flowable<HashMap<String, Object>> getBaseBodyParams() {
        return Flowable.fromCallable(() -> dataCollector.getDeviceAdvertiserId())
                .subscribeOn(Schedulers.io())
                .flatMap(deviceAdvertiserId -> {
                    HashMap<String, Object> bodyMap = new HashMap<>();
                    bodyMap.put("application_id", appdk.getApplicationId());
                    bodyMap.put("os_version", dataCollector.getOSVersion());
                    bodyMap.put("language", dataCollector.getLanguage());
                    bodyMap.put("device_model", dataCollector.getDeviceModel());
                    bodyMap.put("country_code", dataCollector.getCountryCode());
                    bodyMap.put("bundle_id", dataCollector.getBundleId());
                    bodyMap.put("app_version", dataCollector.getAppVersion());
                    bodyMap.put("log_datetime", dataCollector.getLogDateTime());
                    bodyMap.put("session_type", appdk.getSessionType().getName());
                    // Holds the Play services advertising id or, when none is available, the same
                    // secure settings id as appdk_advertiser_id.
                    bodyMap.put("device_advertiser_id", deviceAdvertiserId);
                    bodyMap.put("platform", dataCollector.getPlatform());
                    bodyMap.put("carrier", dataCollector.getCarrier());
                    bodyMap.put("appdk_advertiser_id", dataCollector.getAppdkAdvertiserId());
                    bodyMap.put("vendor_id", dataCollector.getVendorId());
                    bodyMap.put("advertiser_tracking_enabled", dataCollector.getAdvertiserTrackingEnabled());
                    bodyMap.put("fb_anon_id", dataCollector.getFacebookAnonId());
                    bodyMap.put("fb_application_tracking_enabled", dataCollector.isFacebookTrackingEnabled());
                    bodyMap.put("fb_sdk_version", dataCollector.getFacebookSDKVersion());
                    // Wraps the completed map so flatMap emits exactly one item.
                    return Flowable.fromCallable(() -> bodyMap);
                });
    }

    /**
     * Needs Appdk.start to have set the application, since the collector keeps that context.
     */
    public BaseHandler(Appdk appdk) {
        this.appdk = appdk;
        dataCollector = new DeviceDataCollector(appdk.getApplication());
    }

    public Appdk getAppdk() {
        return appdk;
    }

    public DeviceDataCollector getDataCollector() {
        return dataCollector;
    }
}
