package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortafen.m2m.M2MConfig;
import com.nortafen.m2m.internal.IoUtil;
import com.nortafen.m2m.internal.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Process-wide settings singleton, persisted by Java serialization to a file in the app cache
 * directory.
 */
public class M2MSvcConfig implements Serializable, M2MConfig {
	/**
	 * Changing this makes previously committed config files unreadable as this class.
	 */
	private static final long serialVersionUID = 2601336582782663087L;

	private static final transient String TAG = "inmarket."+M2MSvcConfig.class.getSimpleName();
	/**
	 * The file name is the class's canonical name, so renaming or moving the class leaves the old
	 * file behind.
	 */
	private static final transient String M2M_CONFIG_FILE = M2MSvcConfig.class.getCanonicalName();

	/**
	 * Static, so never part of the serialized form; it holds the one shared instance.
	 */
	private static transient M2MSvcConfig config = null;

	/**
	 * Helper function to get File containing location of config
	 */
	private static File getConfigFile(Context context) {
		// The system may delete cache files, after which the next load starts from defaults.
		File cDir = context.getApplicationContext().getCacheDir();
		return new File(cDir, M2M_CONFIG_FILE);
	}

	/**
	 * Static function to get a current configuration instance.
	 */
	public static synchronized M2MSvcConfig instance() {
		// Returns null until instance(Context) has run in this process.
		return config;
	}

	//Fields
	private M2MSvcConfig lastInitConfig = null;

	/**
	 * Publisher id.
	 */
	private String publisherId = null;

	/**
	 * Publisher user id for the user of the app.
	 */
	private String publisherUserId = null;

	/**
	 * Foreground monitoring in session mode.
	 */
	private boolean foreground = false;

	/**
	 * Background monitoring in session mode.
	 */
	private boolean background = false;

	/**
	 * Whether or not there has ever been a start called.
	 */
	private boolean didEverStart = false;

	/**
	 * Time the device is expected to be in one store; in minutes.
	 */
	private int inStoreRangingTime = 5;

	/**
	 * Time the device should be in session mode after entering a region; in minutes.
	 */
	private int sessionTime = 15;

	/**
	 * Interval between ranging of any beacons within a session; in seconds.
	 */
	private int decisionInterval = 5;

	/**
	 * Interval for the back off time to check for specific region after entering it; in minutes.
	 */
	private int iBeaconCooldown = 60;

	/**
	 * Interval for the back off time to check for new or revisited Ibeacons adjacent to campaign ibeacons; in minutes.
	 */
	private int feralBeaconCooldown = 120;

	/**
	 * Interval for the back off time to check for new or revisited locations adjacent to campaign locations; in minutes.
	 */
	private int locationFeralCooldown = 120;

	/**
	 * List of proximity uuids to monitor during a session.
	 */
	private List<String> proximityUuids = new LinkedList<String>();

	/**
	 * List of ibeacons to look for within in-store sessions.
	 */
	private List<IBeacon> beaconsList = new LinkedList<IBeacon>();

	/**
	 * List of locations to look for within in-store sessions.
	 */
	private List<CP_Location> locationsList = new LinkedList<CP_Location>();

	/**
	 * The id for the app instance.
	 */
	private String instanceId = null;

	/**
	 * The signature used to authenticate instanceId.
	 */
	private String instanceIdSignature = null;

	/**
	 * How often to re-init, in seconds.
	 */
	private int initInterval = 600;

	/**
	 * The offset between server timestamps and the local time.
	 */
	private long server_time_offset = 0;

	/**
	 * How long the device should take a GPS reading and come to a decision.
	 */
	private int monitorSessionTime = 10;

	/**
	 * Seconds between monitor sessions.
	 */
	private int monitorSleepInterval = 60;

	/**
	 * Seconds between monitor sessions when decay is maxed.
	 */
	private int monitorMaxSleepInterval = 180;

	/**
	 * The percentage based decay for the sleep interval.
	 */
	private int monitorPercentageDecay = 20;

	/**
	 * The time it takes to expire a session following an exit of the geofence.
	 */
	private int monitorExpireSeconds = 30;

	/**
	 * How long to wait in seconds before we fail waiting for the location services.  (Geofencing)
	 */
	private int refreshLocationTimeout = 4;

	/**
	 * The drawable id to use with the local notifications managed by this library.
	 */
	private int notificationDrawableId = android.R.drawable.star_on;

	/**
	 * Flag to determine if geofencing is enabled or not
	 */
	private boolean geofencingEnabled = true;

	/**
	 * Number of retries when fetching the location for geofencing.
	 */
	private int geofencingLocationFetchRetries = 3;

	/**
	 * Flag to determine whether local push notifications are enabled.
	 */
	private boolean enableLocalPushes = true;

	/**
	 * Whether or not the service is stopped.
	 */
	private boolean stopped = true;

	/**
	 * Demo mode flag
	 */
	private boolean demoModeOn = false;

	/**
	 * Override for mobile ad server url
	 */
	private String adUrl = null;

	/**
	 * Flag to enable/disable debug logging
	 */
	private boolean enableDebugLog = false;

	private String strategyType = "original";

	/**
	 * Field initializers do not run on deserialization, so a loaded config keeps the secret it was
	 * committed with. Only a freshly created config gets a new one.
	 */
	private String notificationSecret = UUID.randomUUID().toString();

	/**
	 * A private constructor to lock down M2M service configuration.
	 */
	private M2MSvcConfig() {
	}

	/**
	 * Returns the config, loading it from the cache file or creating a new one if none exists yet.
	 */
	public synchronized static M2MSvcConfig instance(Context context) {
		// Loads at most once per process. Later calls return the same object even if the file
		// changes.
		if(config == null) {
			File configFile = getConfigFile(context.getApplicationContext());
			if(configFile.exists()) {
				// Throws ClassCastException if the file holds an object of another type.
				config = (M2MSvcConfig) IoUtil.deserializeObject(configFile);
			}

			// Covers both a missing file and a load that yields nothing.
			if(config == null) {
				config = new M2MSvcConfig();
			}
		}

		return config;
	}

	/**
	 * Commit the current config to the file.
	 */
	public M2MSvcConfig commit(Context context) {
		// Locks the same monitor as instance(Context), so a load and a write never interleave.
		synchronized(M2MSvcConfig.class) {
			File f = getConfigFile(context.getApplicationContext());
			// Writes the whole object graph, including the beacon, location and uuid lists.
			IoUtil.serializeObject(f, this);
			return this;
		}
	}

	public String getAdUrl() {
		return adUrl;
	}

	public List<IBeacon> getBeaconsList() {
		return beaconsList;
	}

	public int getDecisionInterval() {
		return decisionInterval;
	}

	public boolean getDidEverStart() {
		return didEverStart;
	}

	public int getFeralBeaconCooldown() {
		return feralBeaconCooldown;
	}

	public int getGeofenceLocRefreshRetries() {return geofencingLocationFetchRetries;}

	public int getIBeaconCooldown() {
		return iBeaconCooldown;
	}

	public int getInStoreRangingTime() {
		return inStoreRangingTime;
	}

	public int getInitInterval() {
		return initInterval;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getInstanceIdSignature() {return instanceIdSignature;}

	public int getLocationFeralCooldown() {
		return locationFeralCooldown;
	}

	public List<CP_Location> getLocationsList() {
		return locationsList;
	}

	public int getMonitorExpireSeconds() {
		return monitorExpireSeconds;
	}

	public int getMonitorMaxSleepInterval() {
		return monitorMaxSleepInterval;
	}

	public int getMonitorPercentageDecay() {
		return monitorPercentageDecay;
	}

	public int getMonitorSessionTime() {
		return monitorSessionTime;
	}

	public int getMonitorSleepInterval() {
		return monitorSleepInterval;
	}

	public int getNotificationDrawableId() {
		return this.notificationDrawableId;
	}

	public String getNotificationSecret() {
		return notificationSecret;
	}

	public List<String> getProximityUuids() {
		return proximityUuids;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public String getPublisherUserId() {
		return publisherUserId;
	}

	public int getRefreshLocationTimeout() {
		return refreshLocationTimeout;
	}

	public long getServer_time_offset() {
		return server_time_offset;
	}

	public int getSessionTime() {
		return sessionTime;
	}

	public String getStrategyType() {
		return strategyType;
	}

	@Override
	public boolean isDemoModeOn() {
		return demoModeOn;
	}

	public boolean isEnableDebugLog() {
		return enableDebugLog;
	}

	/**
	 * Helper function to determine if network is available
	 */
	public boolean isNetworkAvailable(Context context) {
		boolean retVal = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or a missing network list reads as offline. Any single
		// CONNECTED network counts as available.
		if(connectivityManager != null) {
			NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
			if(allNetworkInfo != null) {
				for(NetworkInfo ni : allNetworkInfo) {
					if(ni.getState() == NetworkInfo.State.CONNECTED) {
						retVal = true;
						break;
					}
				}
			}
		}
		return retVal;
	}

	@Override
	public boolean isOptedInForGeofencing() {
		return this.geofencingEnabled;
	}

	@Override
	public boolean isOptedInForPush() {
		return this.enableLocalPushes;
	}

	/**
	 * Whether or not the service has been explicitly stopped.
	 */
	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Whether or not to monitor when in the background.
	 */
	public boolean monitorInBackground() {
		return this.background;
	}

	/**
	 * Whether or not to monitor when in the foreground.
	 */
	public boolean monitorInForeground() {
		return this.foreground;
	}

	public void onInitFailed(Context context) {
	}

	public void onInitSuccess(Context context) {
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public M2MSvcConfig setBackground(boolean b) {
		this.background = b;
		return this;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to it show in this config and
	 * in the next commit.
	 */
	public void setBeaconsList(List<IBeacon> beaconsList) {
		this.beaconsList = beaconsList;
	}

	public M2MSvcConfig setDecisionInterval(int decisionInterval) {
		this.decisionInterval = decisionInterval;
		return this;
	}

	/**
	 * Turns demo mode on or off.
	 */
	public void setDemoModeOn(boolean demoModeOn) {
		this.demoModeOn = demoModeOn;
	}

	public void setDidEverStart(boolean didEverStart) {
		this.didEverStart = didEverStart;
	}

	public void setEnableDebugLog(boolean enableDebugLog) {
		this.enableDebugLog = enableDebugLog;
	}

	public void setFeralBeaconCooldown(int feralBeaconCooldown) {
		this.feralBeaconCooldown = feralBeaconCooldown;
	}

	public M2MSvcConfig setForeground(boolean b) {
		this.foreground = b;
		return this;
	}

	public void setGeofenceLocRefreshRetries(int attempts) {
		this.geofencingLocationFetchRetries = attempts;
	}

	public M2MSvcConfig setIBeaconCooldown(int iBeaconCooldown) {
		this.iBeaconCooldown = iBeaconCooldown;
		return this;
	}

	public void setInStoreRangingTime(int inStoreRangingTime) {
		this.inStoreRangingTime = inStoreRangingTime;
	}

	public void setInitInterval(int initInterval) {
		this.initInterval = initInterval;
	}

	public M2MSvcConfig setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		return this;
	}

	public M2MSvcConfig setInstanceIdSignature(String instanceIdSignature) {
		this.instanceIdSignature = instanceIdSignature;
		return this;
	}

	public void setLocationFeralCooldown(int locationFeralCooldown) {
		this.locationFeralCooldown = locationFeralCooldown;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to it show in this config and
	 * in the next commit.
	 */
	public void setLocationsList(List<CP_Location> chainLocationsList) {
		this.locationsList = chainLocationsList;
	}

	public void setMonitorExpireSeconds(int monitorExpireSeconds) {
		this.monitorExpireSeconds = monitorExpireSeconds;
	}

	public void setMonitorMaxSleepInterval(int monitorMaxSleepInterval) {
		this.monitorMaxSleepInterval = monitorMaxSleepInterval;
	}

	public void setMonitorPercentageDecay(int monitorPercentageDecay) {
		this.monitorPercentageDecay = monitorPercentageDecay;
	}

	public void setMonitorSessionTime(int monitorSessionTime) {
		this.monitorSessionTime = monitorSessionTime;
	}

	public void setMonitorSleepInterval(int monitorSleepInterval) {
		this.monitorSleepInterval = monitorSleepInterval;
	}

	public void setNotificationDrawableId(int id) {
		this.notificationDrawableId = id;
	}

	public void setOptInForGeofencing(boolean optIn) {
		this.geofencingEnabled = optIn;
	}

	public void setOptInForPush(boolean optIn) {
		this.enableLocalPushes = optIn;
	}

	public M2MSvcConfig setProximityUuids(List<String> proximityUuids) {
		// Stores the caller's list itself, not a copy, so later changes to it show in this config
		// and in the next commit.
		this.proximityUuids = proximityUuids;
		return this;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public void setPublisherUserId(String publisherUserId) {
		this.publisherUserId = publisherUserId;
	}

	public void setRefreshLocationTimeout(int refreshLocationTimeout) {
		this.refreshLocationTimeout = refreshLocationTimeout;
	}

	public void setServer_time_offset(long serverTimeOffset) {
		this.server_time_offset = serverTimeOffset;
	}

	public M2MSvcConfig setSessionTime(int sessionTime) {
		this.sessionTime = sessionTime;
		return this;
	}

	/**
	 * Set whether the service is stopped.
	 */
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public void setStrategyType(String type) {
		strategyType = type;
	}

	/**
	 * Checks whether we should start monitoring processes.
	 */
	public boolean shouldStart() {
		Log.v(TAG, "M2M Service Config SHOULD START "+instanceId);
		// All three must hold: not stopped, started at least once, and an instance id assigned.
		return (!stopped) && didEverStart && (instanceId != null);
	}
}
