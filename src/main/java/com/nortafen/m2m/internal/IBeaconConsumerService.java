/*
 * Runs a sticky Android service that cycles Bluetooth beacon scanning through monitoring, ranging
 * and sleeping phases, each ended by an alarm broadcast, and reports the beacons it sees through
 * network tasks. Static entry points send signed intents that onStartCommand dispatches. Once the
 * beacon manager binds, onIBeaconServiceConnect starts monitoring the configured UUIDs. Entering a
 * monitored region starts ranging, and ranged beacons collect in iBeaconRanged until the ranging
 * alarm fires; the nested receiver then sends them with a location fix and schedules a sleep whose
 * alarm restarts the cycle through startService. Region maps, beacon buffers, cooldown maps, the
 * current State and a static lock flag are all static, shared by the service instance and the
 * receiver.
 */
package com.nortafen.m2m.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.SniffAndTellConfig;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.IBeaconNotifyExitNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeacon;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeaconConsumer;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeaconManager;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.MonitorNotifier;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.RangeNotifier;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.Region;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.IBeaconService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements IBeaconConsumer so the manager can call onIBeaconServiceConnect once bind()
 * completes; most of the work starts from that callback or from onStartCommand.
 */
public class IBeaconConsumerService extends Service implements IBeaconConsumer {

	/**
	 * The isStarted flag is true for STARTINGUP, MONITORING, RANGING and PAUSED and false for the
	 * rest, so a paused service still counts as started while a sleeping one does not.
	 */
	public enum State {
		NONE(false),
		UNSUPPORTED(false),
		STARTINGUP(true),
		MONITORING(true),
		RANGING(true),
		SLEEPING(false),
		SHUTTINGDOWN(false),
		OFF(false),
		PAUSED(true);
		
		private boolean isStarted;
		private State(boolean isStarted) {
			this.isStarted = isStarted;
		}
		public boolean isStarted() { return isStarted; }
	}
	
	/**
	 * setState calls this with the time of the previous change, not of the new one, along with the
	 * previous and new states. Each call is wrapped in its own Runnable and handed to
	 * ExecutorUtil.
	 */
	public static interface OnStateChangeListener {
		public void onStateChange(Date lastStateChange, State prevState, State currentState);
	}
	
	private static final int NOTIFICATION_ID = 926343543;
	
	public static final String TAG = "inmarket." + IBeaconConsumerService.class.getSimpleName();
	
	/**
	 * Actions that the static helpers below send to onStartCommand. Each is prefixed with this
	 * class's canonical name so it cannot collide with actions from other components.
	 */
	public static String SHUTDOWN_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".SHUTDOWN_ACTION";
	public static String PAUSE_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".PAUSE_ACTION";
	
	public static String CLEAR_ALL_RANGING = IBeaconConsumerService.class.getCanonicalName() + ".CLEAR_ALL_RANGING";
	public static String CLEAR_ALL_MONITORING = IBeaconConsumerService.class.getCanonicalName() + ".CLEAR_ALL_MONITORING";
	
	/**
	 * DO_NAKED_RANGE takes the same start path as an intent with no action, binding the manager
	 * first if needed. STOP_NAKED_RANGE stops the null-region ranging that range() starts.
	 */
	public static String DO_NAKED_RANGE = IBeaconConsumerService.class.getCanonicalName() + ".DO_NAKED_RANGE";
	public static String STOP_NAKED_RANGE = IBeaconConsumerService.class.getCanonicalName() + ".STOP_NAKED_RANGE";
	
	/**
	 * Intent action used to indicate that sleeping period has elapsed.
	 */
	public static String SLEEPING_TIMER_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".M2M_IBEACON_SLEEPING_TIMER_ACTION";
	/**
	 * Intent action used to indicate that sleeping period has elapsed.
	 */
	public static String SPECIAL_SLEEPING_TIMER_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".M2M_IBEACON_SPECIAL_SLEEPING_TIMER_ACTION";	
	/**
	 * Intent action used to indicate that monitoring period has elapsed.
	 */
	public static String MONITORING_TIMER_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".M2M_IBEACON_MONITORING_TIMER_ACTION";
	/**
	 * Intent action used to indicate that ranging period has elapsed.
	 */
	public static String RANGING_TIMER_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".M2M_IBEACON_RANGING_TIMER_ACTION";
	/**
	 * Intent action used to indicate that ranging period has elapsed.
	 */
	public static String SPECIAL_RANGING_TIMER_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".M2M_IBEACON_SPECIAL_RANGING_TIMER_ACTION";
	
	/**
	 * Intent action used to indicate that the naked ranging period has elapsed.
	 */
	public static String RANGING_ACTION = IBeaconConsumerService.class.getCanonicalName() + ".M2M_IBEACON_RANGING_ACTION";
	

	/**
	 * Ranging regions keyed by their upper-cased unique id. stopRangingFor looks entries up by the
	 * upper-cased proximity UUID, so it finds an entry only when the two agree, as they do for the
	 * UUID-only regions built in didEnterRegion.
	 */
	private static Map<String, Region> regionsRanging = new HashMap<String, Region>();
	/**
	 * Monitored regions keyed by the upper-cased UUID, or for in-store beacons by a
	 * UUID-minor-major style key. It also serves as the outer lock whenever both region maps are
	 * held together.
	 */
	private static Map<String, Region> regionsMonitoring = new HashMap<String, Region>();
	
	/**
	 * Filled only by startInStoreMonitoring, for in-store regions whose minor is set. It uses the
	 * same keys as regionsMonitoring.
	 */
	private static Map<String, Region> microRegionsMonitoring = new HashMap<String, Region>();

	/**
	 * Feral Beacons are beacons seen during a monitoring session; they are reported to the
	 * /i-beacon/notify-wild endpoint.
	 */
	private static Map<String, com.nortafen.m2m.internal.data.IBeacon> feralBeacons = new HashMap<String, com.nortafen.m2m.internal.data.IBeacon>();
	
	/** Active exit beacons.
	 * Figure out the active exit beacons that are sent across.
	 */
	private static ArrayList<Region> activeExitBeacons = new ArrayList<Region>();
	
	/**
	 * Set by range() and cleared by _broadcastRange or STOP_NAKED_RANGE. While it is true,
	 * didRangeBeaconsInRegion also copies each sighting into nakedRangedBeacons.
	 */
	private static boolean isNakedRanging = false;
	private static List<com.nortafen.m2m.internal.data.IBeacon> nakedRanges = new ArrayList<com.nortafen.m2m.internal.data.IBeacon>();
	private static Map<String, com.nortafen.m2m.internal.data.IBeacon> nakedRangedBeacons = new HashMap<String, com.nortafen.m2m.internal.data.IBeacon>();
	
	/*
	 * Times after which a ranged iBeacon may be reported again, keyed by uuid-major-minor.
	 */
	private static Map<String, Date> iBeaconCooldown = new HashMap<String, Date>();
	
	/**
	 * Epoch milliseconds after which each feral beacon key may be reported again. startService
	 * loads it from a cache file and reportFeralBeacons writes it back, so it survives process
	 * restarts.
	 */
	private static Map<String, Long> feralBeaconCooldown = new HashMap<String, Long>();

	/**
	 * Ends a naked range. It snapshots the buffered beacons into nakedRanges, passes them with the
	 * location to M2MWebViewActivity.rangingListener, empties the buffer, clears the flag and
	 * releases the static lock. It runs from the location callback of the RANGING_ACTION branch.
	 */
	private static void _broadcastRange(Location location){
		nakedRanges = new ArrayList<com.nortafen.m2m.internal.data.IBeacon>(nakedRangedBeacons.values());
		M2MWebViewActivity.rangingListener.onRanged(location, nakedRanges);
		nakedRangedBeacons.clear();
		isNakedRanging = false;
		unlock();
	}
	/*
	 * Stores iBeacons that will be sent to the /i-beacon/notify endpoint.
	 */
	private static final Map<String, com.nortafen.m2m.internal.data.IBeacon> iBeaconRanged = new HashMap<String, com.nortafen.m2m.internal.data.IBeacon>();
	
	/**
	 * Seconds for the next SLEEPING_TIMER_ACTION. startSleeping recomputes it each cycle, growing
	 * it while the app stays in the background.
	 */
	private static int currentSleepInterval = 0;
	private static int scanCount = 0; 
	
	/**
	 * State and its change time are read by getState and written only through setState.
	 */
	private static Date lastStateChange = new Date();
	private static State state = State.NONE;
	private static LinkedList<OnStateChangeListener> stateChangeListeners = new LinkedList<OnStateChangeListener>();
	/**
	 * A listener already present is not added a second time.
	 */
	public static void addOnStateChangeListener(OnStateChangeListener listener) { if(!stateChangeListeners.contains(listener)) stateChangeListeners.add(listener); }
	public static boolean removeOnStateChangeListener(OnStateChangeListener listener) { return stateChangeListeners.remove(listener); }
	
	/**
	 * Created lazily by prepManager on the first start command that passes the Bluetooth check. It
	 * stays null until then, which sends onStartCommand into its start path.
	 */
	private IBeaconManager iBeaconManager;
	/**
	 * Set when a naked range is asked for before the manager is bound, so the connect starts it.
	 */
	private boolean nakedRangePending = false;
	/**
	 * These flags keep the static receivers from being registered twice across repeated
	 * startService calls. Each is checked and set while holding its receiver's monitor.
	 */
	private static Boolean alarmReceiverRegistered = false;
	private static final AlarmManagerSchedulerAndReceiver alarmReceiver = new AlarmManagerSchedulerAndReceiver();
	
	private static Boolean serviceEventReceiverRegistered = false;
	/**
	 * Tracks Bluetooth adapter events with a signed counter kept in State. Positive values count
	 * consecutive available events and negative values count consecutive unavailable ones. A
	 * device log entry goes out only when the counter is exactly 1 or -1 as the next event of the
	 * same kind arrives.
	 */
	private static final BroadcastReceiver serviceEventReceiver = new BroadcastReceiver() {
		
		// Kept from the latest onReceive so sendDeviceLogEntryBLE can reach the application
		// context.
		private Context context;
		private void sendDeviceLogEntryBLE(String message) {
			Log.BT.v("inmarket.BLESTATE", "serviceEventReceiver.sendDeviceLogEntryBLE("+message+")");
			M2MServiceUtil.sendDeviceLogEntry(context.getApplicationContext(), "ble", message);
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.BT.d("BROADCASTS", String.format("IBeaconConsumerService.serviceEventReceiver::onReceive() - receiving action %s, for package %s", intent.getAction(), intent.getPackage()));
			// Only intents addressed to this package are handled. An intent with no package set is
			// dropped too, because equals(null) is false.
			if (!context.getPackageName().equals(intent.getPackage())) {
				Log.BT.w(TAG, String.format("Intent received did not match %s", context.getPackageName()));
				return;
			}
			
			Log.BT.v("inmarket.BLESTATE", "entering serviceEventReceiver.onReceive()");
			this.context = context;
			
			final Context applicationContext = context.getApplicationContext();
			
			if ("com.nortafen.m2m.internal.radiusnetworks.service.EVENT_ACTION".equals(intent.getAction())) {
				// Enum.valueOf throws if the event extra is missing or names no constant, so such
				// an intent ends this callback with an exception.
				final IBeaconService.IBeaconServiceEvent event = IBeaconService.IBeaconServiceEvent.valueOf(intent.getStringExtra("event"));
				
				// Trace for a run of available events. On the first, obtainable was false, so the
				// counter is reset and the local value stays 0, and the else branch stores 1. On
				// the second, 1 is read, the log entry is sent and 2 is stored. From the third on,
				// the read value is 2 or more, so nothing changes.
				if (event.equals(IBeaconService.IBeaconServiceEvent.BLE_ADAPTER_AVAILABLE)) {
					
					int bleLastObtained = 0;
					if (!(com.nortafen.m2m.internal.State.singleton().isBleObtainable(applicationContext))) {
						com.nortafen.m2m.internal.State.singleton().setBleLastObtained(applicationContext, 0);
						com.nortafen.m2m.internal.State.singleton().setBleObtainable(applicationContext, true);
					} else {
						bleLastObtained = com.nortafen.m2m.internal.State.singleton().getBleLastObtained(applicationContext);
					}
					Log.BT.v("inmarket.BLESTATE", "serviceEventReceiver.onReceive() - "+bleLastObtained+">=1");
					if (bleLastObtained >= 1) {
						if (bleLastObtained == 1) {
							sendDeviceLogEntryBLE(event.toString()); 
							com.nortafen.m2m.internal.State.singleton().setBleLastObtained(applicationContext, bleLastObtained+1);
						}
					} else {
						com.nortafen.m2m.internal.State.singleton().setBleLastObtained(applicationContext, bleLastObtained+1);
					}
				} else if (event.equals(IBeaconService.IBeaconServiceEvent.BLE_ADAPTER_UNAVAILABLE)
				        || event.equals(IBeaconService.IBeaconServiceEvent.BLE_ADAPTER_DEADOBJECT)
				        || event.equals(IBeaconService.IBeaconServiceEvent.BLE_ADAPTER_STOPSCANLE_NPE)
				) {
					
					// Mirror of the available case, counting down. The first unavailable event
					// stores -1, the second sends the log entry and stores -2, and later ones
					// change nothing until an available event resets the counter.
					int bleLastObtained = 0;
					if (com.nortafen.m2m.internal.State.singleton().isBleObtainable(applicationContext)) {
						com.nortafen.m2m.internal.State.singleton().setBleLastObtained(applicationContext, 0);
						com.nortafen.m2m.internal.State.singleton().setBleObtainable(applicationContext, false);
					} else {
						bleLastObtained = com.nortafen.m2m.internal.State.singleton().getBleLastObtained(applicationContext);
					}
					Log.BT.v("inmarket.BLESTATE", "serviceEventReceiver.onReceive() - "+bleLastObtained+"<=-1");
					if (bleLastObtained <= -1) {
						if (bleLastObtained == -1) {
							sendDeviceLogEntryBLE(event.toString()); 
							com.nortafen.m2m.internal.State.singleton().setBleLastObtained(applicationContext, bleLastObtained-1);
						}
					} else {
						com.nortafen.m2m.internal.State.singleton().setBleLastObtained(applicationContext, bleLastObtained-1);
					}
				}
			}
		}
		
	};

	/**
	 * Static flag shared by the service and the alarm receiver. The ranging alarm branch sets it.
	 * While it is set, schedule() drops every action except SLEEPING_TIMER_ACTION, and
	 * startRangingFor returns early.
	 */
	private static boolean locked=false;

	/**
	 * Static synchronized, so it shares the class monitor with locked() and unlock(). A repeated
	 * lock only logs.
	 */
	private static synchronized void lock() {
		 if (locked())
			 Log.BT.v(TAG, "ALREADY LOCKED!!!!!");
		 else {
			 Log.BT.v(TAG, "LOCK()!!!!!");
			 locked = true;
		 }
	}

	private static synchronized boolean locked() {
		Log.BT.v(TAG, "LOCKED() ?= "+(locked?"LOCKED":"UNLOCKED"));
		return locked;
	}

	/**
	 * Package-private so code in this package can release the lock. Unlocking an unlocked flag
	 * only logs.
	 */
	static synchronized void unlock() {
		 if (locked()==false)
			 Log.BT.v(TAG, "ALREADY UNLOCKED!!!!!");
		 else {
			 Log.BT.v(TAG, "UNLOCK()!!!!!");
			 locked = false;
		 }
	}

	/**
	 * Gives the upper-cased UUID, the key format that UUID-only regions use in both region maps.
	 */
	private static String uuidKeyFor(final Region region) {
		return region.getProximityUuid().toUpperCase();
	}

	/**
	 * Key format "uuid-major-minor". For example, UUID "abc" with major 1 and minor 2 gives
	 * "abc-1-2". The UUID case is kept as the beacon reports it, unlike the upper-cased region
	 * keys.
	 */
	private static String keyFor(final IBeacon beacon) {
		return String.format("%s-%d-%d", beacon.getProximityUuid(), beacon.getMajor(), beacon.getMinor());
	}

	private MonitorNotifier monitorNotifier = new MonitorNotifier() {

		@Override
		public void didDetermineStateForRegion(int state, final Region region) {
			M2MServiceUtil.sendDeviceLogEntry(IBeaconConsumerService.this.getApplicationContext(),
                                           "region-exit", 
                                           "Did determine a "+(state==0?"outside":"inside")+" state for region "+region.toString());
			Log.BT.v("inmarket.MONITORING", "MonitorNotifier::didDetermineStateForRegion("+state+","+region+")");
		}

		@Override
		public void didEnterRegion(final Region region) {
			Log.BT.v("inmarket.MONITORING", "MonitorNotifier::didEnterRegion("+region+")");

			String uuidKey = uuidKeyFor(region);
			synchronized(regionsMonitoring) {
				String msg = "";
				try {
					if (regionsRanging.containsKey(uuidKey)) {
						msg = "Already ranging, so will not start another.  Entered region ";
						Log.BT.d("inmarket.RANGING", "MonitorNotifier:: Already ranging operation for "+uuidKey);
					} else {
						msg = "Kicking off ranging.  Entered region ";
						Region rangingRegion = new Region(uuidKey.toUpperCase(), uuidKey.toUpperCase(), null, null);
						startRangingFor(rangingRegion);
					}
				} catch (Throwable t) {
					msg = "An exception occurred: "+t.getMessage()+".  On entering region ";
					throw new RuntimeException(t);
				} finally {
					M2MServiceUtil.sendDeviceLogEntry(IBeaconConsumerService.this.getApplicationContext(), "region-entry",     msg + region.toString());
				}
			}
		}

		@Override
		public void didExitRegion(final Region region) {
			Log.BT.v("inmarket.MONITORING", "MonitorNotifier::didExitRegion("+region+")");
			M2MServiceUtil.sendDeviceLogEntry(IBeaconConsumerService.this.getApplicationContext(), "region-exit", "Exited region " + region.toString());
			
			stopRangingFor(region);

			
			// Add the activeregion beacon to ExitBeacon

			synchronized(activeExitBeacons) {
				if (activeExitBeacons.contains(region)) {
					Log.BT.i("SOWRITEST", "already active iBeaconExitNotifyRequest for "+region);
				} else {
					activeExitBeacons.add(region);					
					initiateNotifyExit(region);
					Log.BT.i("SOWRITEST", "size of activeExitBeacons "+activeExitBeacons.size());
				}
			}
		}

		@Override
		public void didSeeFeralBeacon(final IBeacon beacon) {
			M2MServiceUtil.sendDeviceLogEntry(IBeaconConsumerService.this.getApplicationContext(), 
											  "feral-beacons-seen", 
											  "Did see a feral beacon"+beacon.toString());

			synchronized(feralBeacons) {
				String key = keyFor(beacon);
				if (feralBeacons.containsKey(key)) {
					com.nortafen.m2m.internal.data.IBeacon existingBeacon = feralBeacons.get(key);
					existingBeacon.setCount(existingBeacon.getCount()+1);
					feralBeacons.put(key, existingBeacon);
					Log.BT.d("inmarket.FERALBEACON", "MonitorNotifier::didSeeFeralBeacon() - "+key+"already exists, seen before "+existingBeacon.getCount());
				} else {
					Log.BT.d("inmarket.FERALBEACON", "MonitorNotifier::didSeeFeralBeacon() - adding "+key+"to feral beacon list");
					feralBeacons.put(key, new com.nortafen.m2m.internal.data.IBeacon(beacon));
				}
			}
		}

	};
	
	/**
	 * Takes both region locks in the monitoring-then-ranging order that the other two-lock paths
	 * use.
	 */
	public static State getState() {
		synchronized(regionsMonitoring) {
			synchronized(regionsRanging) {
				return state;
			}
		}
	}
	
	private RangeNotifier rangeNotifier = new RangeNotifier() {
		
		@Override
		public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
			if (region != null) {
				Log.BT.v("inmarket.RANGING", "RangeNotifier::didRangeBeaconsInRegion() - "+iBeacons.size()+" iBeacons in Region "+region);
				synchronized(regionsRanging) {
					if (!regionsRanging.containsKey(region.getUniqueId().toUpperCase()))
						regionsRanging.put(region.getUniqueId().toUpperCase(), region);
				}
			}
			
			for(IBeacon iBeacon : iBeacons) {
				String key = keyFor(iBeacon);
				if (isNakedRanging){
					if (!nakedRangedBeacons.containsKey(key)) {
						Log.BT.v("inmarket.RANGING", "NakedRanged::didRangeBeaconsInRegion() - iBeacon "+key+" will be sent to the /i-beacon/notify endpoint.");
						com.nortafen.m2m.internal.data.IBeacon ibeacon = new com.nortafen.m2m.internal.data.IBeacon(iBeacon);
						ibeacon.setTimestamp(new Date().getTime()/1000);
						nakedRangedBeacons.put(key, ibeacon);				
					} else {
						com.nortafen.m2m.internal.data.IBeacon rangedIBeacon = nakedRangedBeacons.get(key);
						rangedIBeacon.setCount(rangedIBeacon.getCount()+1);
						nakedRangedBeacons.put(key, rangedIBeacon);
						Log.BT.v("inmarket.RANGING", "NakedRanged::didRangeBeaconsInRegion() - iBeacon "+key+" already to be sent to the /i-beacon/notify endpoint.");
					}
				}

			
				synchronized(iBeaconRanged) {
					synchronized(iBeaconCooldown) {
						if (iBeaconCooldown.containsKey(key)) {
							Date cooldown = iBeaconCooldown.get(key);
							Date now = new Date();
							// A cooldown equal to the current time still counts as cooling. The
							// continue skips only the iBeaconRanged update, because the naked
							// buffer was already updated above.
							if (!now.after(cooldown)) {
								Log.BT.d("inmarket.RANGING", "RangeNotifier::didRangeBeaconsInRegion() - IBeacon "+key+" has NOT cooled down yet, still "+(cooldown.getTime()-now.getTime())+" milliseconds to go.");
								continue;
							}
							Log.BT.d("inmarket.RANGING", "RangeNotifier::didRangeBeaconsInRegion() - IBeacon "+key+" has been cool for "+(now.getTime()-cooldown.getTime())+" milliseconds now.");
							// An expired cooldown entry is removed, so the beacon is counted
							// normally from now on.
							iBeaconCooldown.remove(key);
						}
					}
					if (!iBeaconRanged.containsKey(key)) {
						Log.BT.v("inmarket.RANGING", "RangeNotifier::didRangeBeaconsInRegion() - iBeacon "+key+" will be sent to the /i-beacon/notify endpoint.");
						com.nortafen.m2m.internal.data.IBeacon ibeacon = new com.nortafen.m2m.internal.data.IBeacon(iBeacon);
						ibeacon.setTimestamp(new Date().getTime()/1000);
						iBeaconRanged.put(key, ibeacon);
					} else {
						com.nortafen.m2m.internal.data.IBeacon rangedIBeacon = iBeaconRanged.get(key);
						rangedIBeacon.setCount(rangedIBeacon.getCount()+1);
						iBeaconRanged.put(key, rangedIBeacon);
						Log.BT.v("inmarket.RANGING", "RangeNotifier::didRangeBeaconsInRegion() - iBeacon "+key+" already to be sent to the /i-beacon/notify endpoint.");
					}
				}
			}
		}
		
	};
	
	/**
	 * Runs once the manager is bound. Notifiers are set only if none are present. Ranging is
	 * cleared and monitoring paused first, so regions left from an earlier session are dropped
	 * before monitoring restarts for the configured strategy. A naked range asked for before the
	 * bind starts instead.
	 */
	@Override
	public void onIBeaconServiceConnect() {
		if (iBeaconManager.getMonitoringNotifier() == null) iBeaconManager.setMonitorNotifier(monitorNotifier);
		if (iBeaconManager.getRangingNotifier() == null) iBeaconManager.setRangeNotifier(rangeNotifier);
		try {
			clearAllRanging();
			pauseAllMonitoring();
			Log.PUB_INFO.i("inmarket.M2M","onIBeaconServiceConnect:IBeaconConsumerService");
			Log.BT.i("inmarket.MONITORING", " monitoringBeacons "+regionsMonitoring.size()+"ranging Beacons "+regionsRanging.size());
			M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getBaseContext().getApplicationContext());
			if (nakedRangePending) {
				nakedRangePending = false;
				range();
			} else if (m2mConfig != null) {
				Log.BT.i(TAG, "On IBeacon ServiceConnect curent strategy Type "+m2mConfig.getStrategyType());
				// A strategy of "in-store", in any case, selects in-store monitoring. A null
				// strategy, or a null config as in the branch below, falls back to plain UUID
				// monitoring.
				if ( m2mConfig.getStrategyType()!=null && m2mConfig.getStrategyType().equalsIgnoreCase("in-store") == true) {
					startInStoreMonitoring(getBaseContext().getApplicationContext());
				 } else {
					 startMonitoring(getBaseContext().getApplicationContext());	
				 }
			} else {
				startMonitoring(getBaseContext().getApplicationContext());
			}
	    }
	    catch (RemoteException e) { }
	}
	
	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onDestroy() {
		if (iBeaconManager != null && iBeaconManager.isBound(this)) {
			try { clearAllOperations(); }
			catch (final Exception e) { }
			iBeaconManager.unBind(this);
		}
		
		setState(State.OFF);
		
		super.onDestroy();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent == null) {
	    	try { shutdown(); } catch (RemoteException e) {
	    		Log.BT.e(TAG, "Exception on null intent action", e);
	    	}
	    	return START_NOT_STICKY;
    	} else if (!getApplicationContext().getPackageName().equals(intent.getPackage())) {
			Log.BT.w("SOWRITEST", String.format("Intent package =%s received did not match %s", getApplicationContext().getPackageName(), intent.getPackage()));
			return START_NOT_STICKY;
    	}

    	final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getBaseContext().getApplicationContext());
    	  
    	if (!M2MServiceUtil.validateIntentSignature(this, intent)) {
    		try { shutdown(); } catch (RemoteException e) {
	    		Log.BT.e(TAG, "Exception on action "+intent.getAction(), e); 
	    	}
    		Log.BT.e(TAG, "Unable to validate intent signature.");
    		return START_NOT_STICKY;
    		
    	} else if (intent.getAction() == null || iBeaconManager == null || intent.getAction().equals(DO_NAKED_RANGE) ) {  // no action means we should auto-start the scan
	    	final M2MUtil m2mUtil = new M2MUtil(getApplicationContext());
			// Only an exact TRUE result proceeds; false or null returns START_NOT_STICKY without
			// touching the manager.
			if (m2mUtil.verifyBluetooth() == Boolean.TRUE) {
				prepManager();
				
				// When not yet bound, the work continues in onIBeaconServiceConnect after the
				// bind, with nakedRangePending carrying a naked-range request across. When already
				// bound, every operation is cleared first so monitoring restarts from empty maps.
				if ( !iBeaconManager.isBound(this)) {
					if (DO_NAKED_RANGE.equals(intent.getAction())) nakedRangePending = true;
					bindManager();
				} else {
					try {
						clearAllOperations();
						 Log.BT.i(TAG, "On Start Command:curent strategy Type "+m2mConfig.getStrategyType());
						 if (intent.getAction() != null && intent.getAction().equals(DO_NAKED_RANGE)){
							 range();
						 }
						 else if ( m2mConfig.getStrategyType()!=null && m2mConfig.getStrategyType().equalsIgnoreCase("in-store") == true) {
							 startInStoreMonitoring(getBaseContext().getApplicationContext());
						 } else {
							 startMonitoring(getBaseContext().getApplicationContext());	
						 }
					}  catch (Exception e) {
						Log.BT.w(TAG, "Exception", e);
					}
				}
			} else {
				Log.BT.w(TAG, "Bluetooth is unavailable");
				return START_NOT_STICKY;
			}
			return START_STICKY;
	    } else try {
		    if (intent.getAction().equals(CLEAR_ALL_RANGING)) clearAllRanging();
		    else if (intent.getAction().equals(CLEAR_ALL_MONITORING)) clearAllMonitoring();
			else if (intent.getAction().equals(SHUTDOWN_ACTION)) {
				shutdown();
				return START_NOT_STICKY;
			} else if (intent.getAction().equals(PAUSE_ACTION)) {
				pause();
			} else if (intent.getAction() != null && intent.getAction().equals(SPECIAL_SLEEPING_TIMER_ACTION)) {
				doSpecialRange(getBaseContext().getApplicationContext());
			} else if (intent.getAction().equals(STOP_NAKED_RANGE)) {
				// The null region matches the null-region ranging started by range().
				iBeaconManager.stopRangingBeaconsInRegion(null);
				isNakedRanging = false;
			}
	    	
	    } catch (RemoteException e) {
	    	Log.BT.e(TAG, "Exception on action "+intent.getAction(), e);
	    }
    	
    	// A sticky service may be restarted with a null intent, which the first branch turns into
    	// a shutdown.
    	return START_STICKY;  // Sticky service.
    }
    
	private synchronized void bindManager() {
		iBeaconManager.bind(this);
	}
    
	private synchronized void prepManager() {
		// The manager comes from a per-application instance and is kept in this field for all
		// later calls.
		if (iBeaconManager == null) iBeaconManager = IBeaconManager.getInstanceForApplication(this);
	}
	
	private void clearAllOperations() throws RemoteException {
		clearAllRanging();
		clearAllMonitoring();
	}
	
	/**
	 * Iterates over an array copy of the values because stopRangingFor removes entries from
	 * regionsRanging during the loop. Iterating the live values would throw
	 * ConcurrentModificationException.
	 */
	private void clearAllRanging() throws RemoteException {
		Log.BT.v("inmarket.RANGING", "clearAllRanging() - entered");
        synchronized(regionsRanging) {
			for(Object regionObject : regionsRanging.values().toArray()) {
				Region region = (Region) regionObject;
				Log.BT.v("inmarket.RANGING", "clearAllRanging() - Discontinuing ranging of "+region);
				stopRangingFor(region);
			}
        }
		// With both maps empty, updateState(null) leaves the state as it was, because neither
		// branch matches.
		updateState(null);
	}
	
	/**
	 * The map is cleared only after the loop, because removing entries inside the for-each would
	 * break the iteration.
	 */
	private void clearAllMonitoring() throws RemoteException {
		Log.BT.v("inmarket.MONITORING", "clearAllMonitoring() - entered");
        synchronized(regionsMonitoring) {
			for(Region region : regionsMonitoring.values()) {
				Log.BT.v("inmarket.MONITORING", "clearAllMonitoring() - Discontinuing monitoring of "+region);
				iBeaconManager.stopMonitoringBeaconsInRegion(region);
			}
			Log.BT.v("inmarket.MONITORING", "clearAllMonitoring() - Clearing regionsMonitoring");
			regionsMonitoring.clear();
        }
		updateState(null);
	}
	
	/**
	 * Pauses each region in the manager instead of stopping it, asks the manager to drop unused
	 * regions, and then forgets all of them locally.
	 */
	private void pauseAllMonitoring() throws RemoteException {
		Log.BT.v("inmarket.MONITORING", "pauseAllMonitoring() - entered");
        synchronized(regionsMonitoring) {
			for(Region region : regionsMonitoring.values()) {
				Log.BT.v("inmarket.MONITORING", "pauseAllMonitoring() - Discontinuing monitoring of "+region);
				iBeaconManager.pauseMonitoringBeaconsInRegion(region);
			}
			Log.BT.v("inmarket.MONITORING", "pauseAllMonitoring() - Clearing regionsMonitoring");
		    iBeaconManager.clearUnUsedMonitoringRegions();
			regionsMonitoring.clear();
        }
		updateState(null);
	}
	
	/**
	 * Runs only in the foreground: there it restores the configured base interval and
	 * REGULAR_BEACON_SLEEP. In the background the decayed interval from startSleeping is kept.
	 */
	private void resetBeaconSleepInterval(Context context, M2MSvcConfig m2mConfig){
		/*
		 * Reset the sleep interval only when the app is in the foreground.
		 */
		com.nortafen.m2m.internal.State state = com.nortafen.m2m.internal.State.singleton();
		if (state.isForeground(context)) {
			currentSleepInterval = m2mConfig.getMonitorSleepInterval();
			state.setBeaconSleepState(com.nortafen.m2m.internal.State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
		}
	}
	/**
	 * Starts one UUID-only region for each configured UUID, skipping keys already monitored, and
	 * then arms MONITORING_TIMER_ACTION for the session time. When that alarm fires with no
	 * ranging alarm pending, the receiver reports feral beacons and starts sleeping.
	 */
	private void startMonitoring(final Context context) throws RemoteException {
		final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(context);
    	
		if (m2mConfig.getProximityUuids() != null && !m2mConfig.getProximityUuids().isEmpty()) {
			List<String> proximityUuids = new LinkedList<String>();
			proximityUuids.addAll(m2mConfig.getProximityUuids());  // Copy to avoid mis-synchronization.
			
			synchronized(regionsMonitoring) {
				for (String proximityUuid : proximityUuids) {
					Region monitoringRegion = new Region(proximityUuid.toUpperCase(), proximityUuid.toUpperCase(), null, null);
					if (regionsMonitoring.containsKey(proximityUuid.toUpperCase())) {
						Log.BT.d("inmarket.MONITORING", "Already monitoring operation for "+monitoringRegion);
						continue;
					}
					regionsMonitoring.put(proximityUuid.toUpperCase(), monitoringRegion);
					Log.BT.d("inmarket.MONITORING", "startMonitoring() - Starting monitoring operation for "+monitoringRegion);
					iBeaconManager.startMonitoringBeaconsInRegion(monitoringRegion);
				}
			}
		}
		resetBeaconSleepInterval(context, m2mConfig);
		Log.PUB_INFO.i("inmarket.M2M","Actively Monitoring for Beacons for "+m2mConfig.getMonitorSessionTime()+" seconds");
		// schedule ignores this alarm when the same action is already recorded, and also while the
		// static lock is held.
		AlarmManagerSchedulerAndReceiver.schedule(getApplicationContext(), MONITORING_TIMER_ACTION, m2mConfig.getMonitorSessionTime());
		
    	updateState(null);
	}
	
	/**
	 * Builds an exit beacon with the region's UUID and a timestamp in seconds. The major and minor
	 * are copied only when the region has both. The exit notification task runs only once a
	 * location fix arrives.
	 */
	private void initiateNotifyExit(final Region exitRegion) {
		final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getApplicationContext());
		m2mConfig.getInstanceId();
		m2mConfig.getInstanceIdSignature();

		final com.nortafen.m2m.internal.data.IBeacon activeExitBeacon = new com.nortafen.m2m.internal.data.IBeacon();
		activeExitBeacon.setProximityUuid(exitRegion.getProximityUuid());
		activeExitBeacon.setTimestamp(new Date().getTime()/1000);
		if(! (exitRegion.getMajor() == null || exitRegion.getMinor() == null)){
			activeExitBeacon.setMajor(exitRegion.getMajor());
			activeExitBeacon.setMinor(exitRegion.getMinor());
		}

		final IBeaconNotifyExitNetTask request = new IBeaconNotifyExitNetTask();
		
		request.beacon = activeExitBeacon;
		
		LocationFixService.getLocationUpdate(getApplicationContext(), m2mConfig.getRefreshLocationTimeout(), new LocationFixService.LocationCallback() {
			@Override
			public void onLocation(Location location) {
				request.location = location;
				ExecutorUtil.executeTask(request);
			}
		});
	}
	
	/**
	 * Starts a naked range with a null region and arms RANGING_ACTION two seconds out. When that
	 * alarm fires, the receiver sends STOP_NAKED_RANGE and broadcasts the collected beacons
	 * through _broadcastRange.
	 */
	private void range(){
		Log.BT.w(TAG, "DOING NAKED RANGE");
		isNakedRanging = true;
		// While the static lock is held, schedule drops this alarm.
		AlarmManagerSchedulerAndReceiver.schedule(getApplicationContext(), RANGING_ACTION, 2);
		try {
			Log.BT.i("inmarket.RANGING", "startRangingFor() - Starting naked ranging operation ");
			iBeaconManager.startRangingBeaconsInRegion(null);
			updateState(null);
		} catch (RemoteException e) {
			Log.BT.e("inmarket.RANGING", "RemoteException", e);
		}
	}
	
		/**
		 * Sends SPECIAL_SLEEPING_TIMER_ACTION to the service, whose onStartCommand answers by
		 * calling doSpecialRange.
		 */
		private static  void broadcastSpecialRange(Context context){
			Log.BT.v(TAG, "broadcastSpecialRange");
			Intent intent = new Intent(context, IBeaconConsumerService.class);
			intent.setPackage(context.getPackageName());
	    	M2MServiceUtil.addIntentSignature(context, intent);
	    	intent.setAction(SPECIAL_SLEEPING_TIMER_ACTION);
	    	context.startService(intent);
			
		}
	
	/**
	 * The sniff-and-tell value range_for_next_notify_wild, cast to int, sets the seconds until
	 * SPECIAL_RANGING_TIMER_ACTION. That alarm reports feral beacons without touching their
	 * cooldowns and then starts sleeping. Without a sniff config nothing is scheduled or started.
	 */
	private void doSpecialRange(Context context){
		
		Config config = Config.load(context);
		SniffAndTellConfig sniffConfig = config.getSniffAndTellConfig();
		if (sniffConfig != null) {
			int newRangeTime = (int)sniffConfig.getRange_for_next_notify_wild();
			Log.PUB_INFO.i("inmarket.M2M","new Range time is "+ newRangeTime);
			AlarmManagerSchedulerAndReceiver.schedule(getApplicationContext(), SPECIAL_RANGING_TIMER_ACTION, newRangeTime);
			try {
				
				Log.BT.i("inmarket.RANGING", "startRangingFor() - Starting naked ranging operation ");
				iBeaconManager.startRangingBeaconsInRegion(null);
				updateState(null);
			} catch (RemoteException e) {
				Log.BT.e("inmarket.RANGING", "RemoteException", e);
			}
		}
	}
	
	/**
	 * Unlike startMonitoring, existing keys are not skipped: put replaces them and monitoring is
	 * requested again. Each configured beacon also gets its own region, in which a -1 major or
	 * minor becomes a null wildcard.
	 */
	private void startInStoreMonitoring(final Context context) throws RemoteException {
		final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(context);
		if (m2mConfig.getProximityUuids() != null && !m2mConfig.getProximityUuids().isEmpty()) {
			List<String> proximityUuids = new ArrayList<String>();
			proximityUuids.addAll(m2mConfig.getProximityUuids());  // Copy to avoid mis-synchronization.
			synchronized(regionsMonitoring) {
				for (String proximityUuid : proximityUuids) {
					Region monitoringRegion = new Region(proximityUuid.toUpperCase(), proximityUuid.toUpperCase(), null, null);
					regionsMonitoring.put(proximityUuid.toUpperCase(), monitoringRegion);
					Log.BT.d("inmarket.MONITORING", "startInStoreMonitoring() - Starting monitoring operation for "+monitoringRegion);
					iBeaconManager.startMonitoringBeaconsInRegion(monitoringRegion);
				}
			}
		}
		if (m2mConfig.getBeaconsList() != null) {
			synchronized(regionsMonitoring) {
				List<com.nortafen.m2m.internal.data.IBeacon> beaconsList = new LinkedList<com.nortafen.m2m.internal.data.IBeacon>();
				beaconsList.addAll(m2mConfig.getBeaconsList());
				boolean minorDefined,majorDefined;
				for (com.nortafen.m2m.internal.data.IBeacon beacon : beaconsList) {
					StringBuilder regionBuilder = new StringBuilder(beacon.getProximityUuid());
					String key = regionBuilder.toString();
					minorDefined = majorDefined = false;
					// Key building examples with UUID "u": minor 7 and major 3 give "u-7-3"; minor
					// -1 and major 3 give "u-3"; both -1 give "u", the same key as the UUID-only
					// region above, which it then replaces.
					if (beacon.getMinor() != -1) {
						minorDefined = true;
						regionBuilder.append("-");
						regionBuilder.append(beacon.getMinor());
						if (beacon.getMajor() != -1)  {
							majorDefined = true;
							regionBuilder.append("-");
							regionBuilder.append(beacon.getMajor());
						}
						key = regionBuilder.toString();
					} else if (beacon.getMajor() != -1) {
						majorDefined = true;
						regionBuilder.append("-");
						regionBuilder.append(beacon.getMajor());
						if (beacon.getMinor() != -1)  {
							minorDefined = true;
							regionBuilder.append("-");
							regionBuilder.append(beacon.getMajor());
						}
						key = regionBuilder.toString();
					}
					Integer major = null, minor = null;
					if (majorDefined) major = beacon.getMajor();
					if (minorDefined) minor = beacon.getMinor();
					Region monitoringRegion = new Region(key.toUpperCase(), beacon.getProximityUuid().toUpperCase(), major,minor);
					regionsMonitoring.put(key.toUpperCase(), monitoringRegion);
					if (minorDefined) 
						microRegionsMonitoring.put(key.toUpperCase(), monitoringRegion);
					Log.BT.d("inmarket.MONITORING", "startInStoreMonitoring() - Starting monitoring operation for "+monitoringRegion);
					iBeaconManager.startMonitoringBeaconsInRegion(monitoringRegion);
				}
			}
		}
		Log.BT.v("SOWRITEST", "static startInStoreMonitoring for "+m2mConfig.getMonitorSessionTime()+":package "+context.getPackageName());
		Log.PUB_INFO.i("inmarket.M2M","Actively Monitoring for Beacons, In Store Mode for "+m2mConfig.getMonitorSessionTime()+" seconds");
		resetBeaconSleepInterval(context, m2mConfig);
		AlarmManagerSchedulerAndReceiver.schedule(getApplicationContext(), MONITORING_TIMER_ACTION, m2mConfig.getMonitorSessionTime());
    	updateState(null);
	}
	
	/**
	 * Does nothing while the lock is held or the service is shutting down or off. Otherwise it
	 * arms RANGING_TIMER_ACTION for the session time, or the in-store ranging time under the
	 * in-store strategy. The alarm is requested before the duplicate check, and schedule itself
	 * ignores it when one is already pending.
	 */
	private void startRangingFor(final Region region) {
		Log.BT.v("inmarket.RANGING", "entering startRangingFor("+region+")");
		
		// Safety net...
		String reason = null;
		// The first matching reason wins; later checks are skipped once a reason is set.
		if (reason == null && locked()) reason = "locked()==true";
		if (reason == null && state == State.SHUTTINGDOWN) reason = "state is SHUTTINGDOWN";
		if (reason == null && state == State.OFF) reason = "state is OFF";
		if (reason != null) {
			Log.BT.v("inmarket.RANGING", "startRangingFor("+region+") - not starting ranging because: "+reason);
			return;
		}
		
		final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getApplicationContext());
		int rangingTime = m2mConfig.getSessionTime();
		if (m2mConfig.getStrategyType()!=null && m2mConfig.getStrategyType().equalsIgnoreCase("in-store") == true) {
			rangingTime = m2mConfig.getInStoreRangingTime();
		}
		Log.BT.v("inmarket.RANGING", "ranging time is "+rangingTime);
		Log.BT.v("SOWRITEST", "static RANGING for "+rangingTime+"package "+getApplicationContext().getPackageName());
		AlarmManagerSchedulerAndReceiver.schedule(getApplicationContext(), RANGING_TIMER_ACTION, rangingTime);

		synchronized(regionsRanging) {
			if (regionsRanging.containsKey(region.getUniqueId().toUpperCase())) {
				Log.BT.d("inmarket.RANGING", "startRangingFor() - Already ranging operation for "+region.getProximityUuid());
				return;
			}
			try {
				Log.BT.i("inmarket.RANGING", "startRangingFor() - Starting ranging operation for "+region.getProximityUuid());
				iBeaconManager.startRangingBeaconsInRegion(region);
				// The region is recorded only after the manager accepts it, so a RemoteException
				// leaves regionsRanging unchanged.
				regionsRanging.put(region.getUniqueId().toUpperCase(), region);
				updateState(null);
			} catch (RemoteException e) {
				Log.BT.e("inmarket.RANGING", "RemoteException", e);
			}
		}
		
	}
	
	/**
	 * Keyed by the upper-cased proximity UUID. A region not in the map is left alone and no state
	 * update happens.
	 */
	private void stopRangingFor(final Region region) {
		Log.BT.v("inmarket.RANGING", "entering stopRangingFor("+region+")");
		synchronized(regionsRanging) {
			if (!regionsRanging.containsKey(region.getProximityUuid().toUpperCase())) {
				Log.BT.v("inmarket.RANGING", "stopRangingFor("+region+") - not ranging for, anyways");
				return;
			}
			try {
				Log.BT.d("inmarket.RANGING", "stopRangingFor("+region+") - discontinuing ranging operation");
				iBeaconManager.stopRangingBeaconsInRegion(regionsRanging.get(region.getProximityUuid().toUpperCase()));
				regionsRanging.remove(region.getProximityUuid().toUpperCase());
				updateState(null);
			} catch (RemoteException e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * SHUTTINGDOWN and SLEEPING block all updates, so region changes cannot overwrite a shutdown
	 * or sleep already announced. A null argument derives the state: any ranging region gives
	 * RANGING, otherwise any monitored region gives MONITORING.
	 */
	private void updateState(State newState) {
		 if (getState() == State.SHUTTINGDOWN || getState() == State.SLEEPING) return;
		 
		 if (newState != null)
			 setState(newState);
		 else synchronized(regionsMonitoring) {
			 synchronized(regionsRanging) {
				 if (regionsRanging.size() > 0) {
					 setState(State.RANGING);
				 } else if (regionsMonitoring.size() > 0) {
					 setState(State.MONITORING);
				 }
			 }
		}
	}
	
	/**
	 * Does nothing when the state is unchanged. It records the new state and time, then queues one
	 * Runnable per listener that catches and logs the listener's exceptions, so a failing listener
	 * does not stop the others.
	 */
	private static void setState(State newState) {
		if (state == newState) return;
	
		Date prevDate = lastStateChange;
		final State prevState = state;

		lastStateChange = new Date();
		state = newState;

		Log.BT.v(TAG, "State "+state+" at "+lastStateChange);
		
		// Notifying all state change listeners.
		final Date lastStateChange = prevDate;
		final State state = newState;
		final State lastState = prevState;
		
		LinkedList<Runnable> listenerCaller = new LinkedList<Runnable>();
		for (final OnStateChangeListener listener : stateChangeListeners)
			listenerCaller.add(new Runnable() {
				@Override
				public void run() {
					try { listener.onStateChange(lastStateChange, lastState, state); }
					catch (final Exception e) {
						Log.BT.e(TAG, "Exception executing state change listener", e);
					}
				}
			});
		
		ExecutorUtil.executeTasks(listenerCaller);
	}
	
	/**
	 * Only pauses monitoring before unbinding; ranging is not cleared here. stopSelf then leads to
	 * onDestroy, which clears again only if the manager still reports itself bound.
	 */
	private void shutdown() throws RemoteException {
    	Log.BT.v(TAG, "shutdown() entered");
    	    
    	if (iBeaconManager != null && iBeaconManager.isBound(this)) {
    		Log.BT.v(TAG, "shutdown() - iBeaconManager is bound, so clearing all");
	    	try  { pauseAllMonitoring(); }
			catch (Exception e) { }
			iBeaconManager.unBind(this);
		}
    	
    	setState(State.OFF);
		stopSelf();
    }
	
	/**
	 * Clears ranging and pauses monitoring, ignoring failures, then sets PAUSED through setState.
	 * That overrides the SLEEPING state pauseService set, and PAUSED is the state
	 * reStartMonitoring looks for.
	 */
	private void pause() throws RemoteException {
    	Log.BT.v(TAG, "pause() entered");
    	if (iBeaconManager != null && iBeaconManager.isBound(this)) {
    		Log.BT.v(TAG, "pause() - iBeaconManager is bound, so clearing all");

	    	try { clearAllRanging();
				   pauseAllMonitoring();
			} catch (Exception e) { }
    	}
    	setState(State.PAUSED);
    }
		
	/**
	 * SLEEPING is set right away, before the intent is handled, so updateState calls in between
	 * leave the state alone.
	 */
	public static void pauseService(Context context) {
		Log.BT.v(TAG, "static pauseService() entered for "+context.getPackageName());
		setState(State.SLEEPING);
		Intent intent = new Intent(context, IBeaconConsumerService.class);
		intent.setPackage(context.getPackageName());
		M2MServiceUtil.addIntentSignature(context, intent);
		intent.setAction(PAUSE_ACTION);
    	context.startService(intent);
	}
	
	/**
	 * Sets SHUTTINGDOWN and sends SHUTDOWN_ACTION, then arms a sleep alarm at the base interval so
	 * SLEEPING_TIMER_ACTION later restarts the service through startService.
	 */
	public static void startShuttingDown(Context context) {
		Log.BT.v(TAG, "static startShuttingDown() entered for "+context.getPackageName());
		stopService(context);
		final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(context);
		Log.BT.v("SOWRITEST", "static startShuttingDown() entered for "+context.getPackageName()+" for "+m2mConfig.getMonitorSleepInterval());
		AlarmManagerSchedulerAndReceiver.schedule(context, SLEEPING_TIMER_ACTION, m2mConfig.getMonitorSleepInterval());
	}
	
	/**
	 * Pauses the service and picks the next sleep length. When the geofence API is in use, REGULAR
	 * and INSIDE_GEOFENCE_RESET use the base interval, and the foreground resets to base.
	 * Otherwise the background interval grows by a percentage up to the maximum. Example with 60
	 * s, 50% and a 300 s maximum: 60, 90, 135, 203 (67.5 rounds to 68), then 305 is capped to 300.
	 */
	public static void startSleeping(Context context) {
		Log.PUB_INFO.i("inmarket.M2M", "static startSleeping() entered for "+context.getPackageName());
		pauseService(context);
		final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(context);
		com.nortafen.m2m.internal.State state = com.nortafen.m2m.internal.State.singleton();
		Config config = Config.load(context);
		
		// With no config, or with the geofence API off, every sleep uses the flat base interval.
		if (config !=null && config.useGeoFenceApi==true) {
			if (state.getBeaconSleepState() == com.nortafen.m2m.internal.State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP){
				currentSleepInterval = m2mConfig.getMonitorSleepInterval();
				if (!state.isForeground(context)) {
					state.setBeaconSleepState(com.nortafen.m2m.internal.State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY);
				}
			} else if (state.getBeaconSleepState() == com.nortafen.m2m.internal.State.BEACON_SLEEP_STATE.INSIDE_GEOFENCE_RESET_BEACON_SLEEP) {
				currentSleepInterval = m2mConfig.getMonitorSleepInterval();
				state.setBeaconSleepState(com.nortafen.m2m.internal.State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY);
				if (state.isForeground(context)) {
					state.setBeaconSleepState(com.nortafen.m2m.internal.State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
				}
				
			} else if (state.isForeground(context)) {
				currentSleepInterval = m2mConfig.getMonitorSleepInterval();
				state.setBeaconSleepState(com.nortafen.m2m.internal.State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
			} else {
				int maxSleepInterval = m2mConfig.getMonitorMaxSleepInterval();
				int decayPercent = m2mConfig.getMonitorPercentageDecay();
				int decayValue = (int) Math.round((double) currentSleepInterval * decayPercent / 100.0);
				int newSleepInterval = currentSleepInterval + decayValue;
				Log.BT.v(TAG, "currentSleepInterval "+currentSleepInterval+
									" newSleepInterval "+newSleepInterval+
									" decay percentage "+decayPercent+
									" decayValue "+decayValue+
									" maxSleepInterval "+maxSleepInterval);
				currentSleepInterval = (newSleepInterval > maxSleepInterval) ? maxSleepInterval : newSleepInterval;
			}
		} else {
			currentSleepInterval = m2mConfig.getMonitorSleepInterval();
		}
		Log.PUB_INFO.i("inmarket.M2M","startSleeping for "+context.getPackageName()+" for "+currentSleepInterval+" seconds");
		Log.BT.v(TAG, "static startSleeping() entered for "+context.getPackageName()+" for "+currentSleepInterval+" with "+m2mConfig.getMonitorSleepInterval()+" bstate "+state.getBeaconSleepState().toString());
		// SLEEPING_TIMER_ACTION is the one action schedule accepts while locked, and in that case
		// schedule also clears the lock.
		AlarmManagerSchedulerAndReceiver.schedule(context, SLEEPING_TIMER_ACTION, currentSleepInterval);
	}
	
	/**
	 * Begins each cycle. It restores the feral cooldown map from the cache file, where a null
	 * result becomes an empty map. It empties the exit-beacon list and removes queued executor
	 * tasks. If Bluetooth checks out, it enters STARTINGUP, registers both receivers once, and
	 * sends an intent with no action to take onStartCommand's start path. A failed check or any
	 * exception gives UNSUPPORTED.
	 */
	public static void startService(Context context) {
		com.nortafen.m2m.internal.State.singleton().setContext(context.getApplicationContext());
		
		// Unchecked cast of the deserialized object; the map holds epoch milliseconds keyed by
		// uuid-major-minor.
		feralBeaconCooldown = (Map<String, Long>) IoUtil.deserializeObject(new File(context.getCacheDir(), "feralBeaconCoolDown"));
		if (feralBeaconCooldown == null)
			feralBeaconCooldown = new HashMap<String, Long>();
		else Log.BT.i("inmarket.FERALBEACON", "feralBeaconCooldown:"+feralBeaconCooldown.toString());

			Log.BT.d(TAG, "static startService() entered for "+context.getPackageName());
		
		synchronized(activeExitBeacons){
			activeExitBeacons.clear();
			Log.BT.d(TAG, "current Active Threads" + ExecutorUtil.getAllActiveTasks()+ "size of activeExitBeacons "+activeExitBeacons.size());
		}
		if (ExecutorUtil.getAllActiveTasks() >0) {
			ExecutorUtil.removeAllTasks();
			Log.BT.d(TAG, "current Active Threads" + ExecutorUtil.getAllActiveTasks());
		}
		
    	M2MUtil m2mUtil = new M2MUtil(context);
    	try {
	    	if (m2mUtil.verifyBluetooth() == Boolean.TRUE) {
	        	setState(State.STARTINGUP);
	    		Intent recurringTimerIntent = new Intent(SLEEPING_TIMER_ACTION);
	    		recurringTimerIntent.setPackage(context.getPackageName());
		    	M2MServiceUtil.addIntentSignature(context, recurringTimerIntent);
	    		synchronized(alarmReceiver) {
		    		if (!alarmReceiverRegistered) {
		    			IntentFilter filter = new IntentFilter();
		    			filter.addAction(MONITORING_TIMER_ACTION);
		    			filter.addAction(RANGING_TIMER_ACTION);
		    			filter.addAction(SLEEPING_TIMER_ACTION);
		    			filter.addAction(SPECIAL_SLEEPING_TIMER_ACTION);
		    			filter.addAction(SPECIAL_RANGING_TIMER_ACTION);
		    			filter.addAction(RANGING_ACTION);
		    			Log.BT.v("inmarket.BLESTATE", String.format(Locale.US, "registering alarmReceiver for %d actions", filter.countActions()));
		    			context.registerReceiver(alarmReceiver, filter);
		    			alarmReceiverRegistered = true;
		    		}
	    		}
	    		
	    		synchronized(serviceEventReceiver) {
		    		if (!serviceEventReceiverRegistered) {
		    			Log.BT.v("inmarket.BLESTATE", "registering serviceEventReceiver for com.nortafen.m2m.internal.radiusnetworks.service.EVENT_ACTION");
		    			IntentFilter filter = new IntentFilter();
		    			filter.addAction("com.nortafen.m2m.internal.radiusnetworks.service.EVENT_ACTION");
		    			context.getApplicationContext().registerReceiver(serviceEventReceiver, filter);
		    			serviceEventReceiverRegistered = true;
		    		}
	    		}

	    		// Actual start task
	    	    Intent service = new Intent(context, IBeaconConsumerService.class);
	    	    service.setPackage(context.getPackageName());
		    	M2MServiceUtil.addIntentSignature(context, service);
	    	    context.startService(service);
	    		
	    	} else {
	        	setState(State.UNSUPPORTED);
	    	}
    	} catch (Exception e) {
        	setState(State.UNSUPPORTED);
    	}
	}

	/**
	 * Schedules one-shot wakeup alarms, one per action, and handles them when they fire. The
	 * intents map records each pending alarm by action; an entry is removed when its alarm is
	 * received or cancelled.
	 */
	public static class AlarmManagerSchedulerAndReceiver extends BroadcastReceiver {
		private static final String TAG = AlarmManagerSchedulerAndReceiver.class.getSimpleName();
		private static final HashMap<String, PendingIntent> intents = new HashMap<String, PendingIntent>();
		
		/**
		 * Acts only on alarms recorded in intents. It cancels both the alarm and the
		 * PendingIntent, so a pending intent not recorded here is left alone.
		 */
		public static void cancel(Context context, String action) {
			Log.BT.v(TAG, "cancel() - entering");
			if (intents.get(action) != null) {
				AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(intents.get(action));
				intents.remove(action).cancel();
				Log.PUB_INFO.i("inmarket.M2M","cancel() - Cancelled Operation "+ action);
			}
		}
		
		/**
		 * While locked, every action except SLEEPING_TIMER_ACTION is dropped; the sleep action
		 * unlocks and skips the duplicate check. While unlocked, an action already recorded is a
		 * no-op. A FLAG_NO_CREATE probe then finds any matching PendingIntent, which also blocks
		 * scheduling.
		 */
		public synchronized static void schedule(final Context context, final String action, final int seconds) {
			if (locked()) {
				if (!action.equals(IBeaconConsumerService.SLEEPING_TIMER_ACTION)) {
					Log.BT.v("SCHEDULER","schedule() - locked, so doing nothingpackage "+context.getPackageName());
					return;
				} else {
					Log.BT.v("SCHEDULER","schedule() -package "+context.getPackageName());
					unlock();
				}
			} else {
				Log.BT.v("SCHEDULER", "schedule(context,"+action+","+seconds+")  for "+context.getPackageName());
				if (intents.get(action) != null) {
					Log.BT.v("SCHEDULER", "schedule() - Already has same scheduler:schedule(context,"+action+","+seconds+")  for "+context.getPackageName());
					return;
				}
			}
			
			Context applicationContext = context.getApplicationContext();
	        Intent timerIntent = new Intent(action);
	        timerIntent.setPackage(context.getPackageName());
	    	M2MServiceUtil.addIntentSignature(applicationContext, timerIntent);
	        
	        // Compares by reference, so it matches when the constant itself is passed. A pending
	        // regular sleep is cancelled so the special sleep replaces it.
	        if (action == IBeaconConsumerService.SPECIAL_SLEEPING_TIMER_ACTION) {
				if (intents.get(IBeaconConsumerService.SLEEPING_TIMER_ACTION) != null) {
					Log.BT.v(TAG, "onReceive() - canceling SLEEPING_TIMER_ACTION.");
					cancel(context, IBeaconConsumerService.SLEEPING_TIMER_ACTION);
				}
	        }

	        // The request code is the action's hash, so each action maps to one PendingIntent.
	        // FLAG_NO_CREATE returns null when none exists yet.
	        PendingIntent sender = PendingIntent.getBroadcast(applicationContext, action.hashCode(), timerIntent, PendingIntent.FLAG_NO_CREATE);
	        if (sender == null) {  // There isn't an existing pending intent, so go ahead and schedule an alarm
	            sender = PendingIntent.getBroadcast(applicationContext, action.hashCode(), timerIntent, PendingIntent.FLAG_ONE_SHOT);
	            Log.BT.d(TAG, "schedule() - SCHEDULING \""+action+"\" in "+seconds+" seconds");
	            AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	                // setExact keeps the wakeup time precise from KitKat onward, where set() may
	                // be deferred. The delay is in seconds, so 90 gives elapsedRealtime() + 90000.
	                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds*1000, sender);
	            } else {
	                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds*1000, sender);
	            }
				intents.put(action, sender);
			} else {
				Log.BT.v(TAG, "schedule() - the intent "+action+" is already scheduled, so doing nothing");
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.BT.d(TAG, String.format("onReceive() - receiving action %s, for package %s", intent.getAction(), intent.getPackage()));
			if (!context.getPackageName().equals(intent.getPackage())) {
				Log.BT.w(TAG, String.format("onReceive() - Intent received did not match %s", context.getPackageName()));
				return;
			}
			if (!M2MServiceUtil.validateIntentSignature(context, intent)) {
				Log.BT.e(TAG, "onReceive() - Unable to validate intent signature");
				return;
			}
			Log.BT.v(TAG, "onReceive("+intent.getAction()+") - entering for "+context.getPackageName());
			intents.remove(intent.getAction());
			Context applicationContext = context.getApplicationContext();
			M2MSvcConfig m2mConfig = M2MSvcConfig.instance(applicationContext);

			// The sleep is over: the whole cycle restarts through startService and the range start
			// time is recorded.
			if (intent.getAction().equals(SLEEPING_TIMER_ACTION)) {
				Log.BT.v(TAG, "onReceive() - starting service");
				IBeaconConsumerService.startService(applicationContext);
				com.nortafen.m2m.internal.State.singleton().setRangeStartTime(new Date().getTime());
			} else if (intent.getAction().equals(MONITORING_TIMER_ACTION)) {
				Log.BT.v(TAG, "onReceive() - entering MONITORING_TIMER_ACTION branch");
				if (intents.get(RANGING_TIMER_ACTION) != null) {
					Log.BT.v(TAG, "onReceive() - RANGING_TIMER_ACTION is not null, returning.");
					return;
				}
				com.nortafen.m2m.internal.State.singleton().setRangeEndTime(new Date().getTime());
				reportFeralBeacons(applicationContext, true);
				startSleeping(applicationContext);
				unlock();
			} else if (intent.getAction().equals(RANGING_TIMER_ACTION)) {

				Log.BT.v(TAG, "onReceive() - entering RANGING_TIMER_ACTION branch");
				
				// locked() and lock() are static synchronized on this same class monitor, so the
				// check and the set happen as one step, and a second ranging alarm arriving
				// meanwhile returns here.
				synchronized(IBeaconConsumerService.class) {
					if (locked()) {
						Log.BT.v(TAG, "onReceive() - Already locked, so not doing this again.");
						return;
					}
					
					Log.BT.v(TAG, "onReceive() - locking up");
					lock();
				}
							
				boolean unlockNeeded = false;
				
				com.nortafen.m2m.internal.State.singleton().setRangeEndTime(new Date().getTime());
				try {
					try {
						// Ranging supersedes the monitoring session, so its pending alarm is
						// cancelled and it does not also end the cycle.
						if (intents.get(MONITORING_TIMER_ACTION) != null) {
							Log.BT.v(TAG, "onReceive() - canceling MONITORING_TIMER_ACTION.");
							cancel(context, MONITORING_TIMER_ACTION);
						}
						
						synchronized(iBeaconRanged) {
							if (iBeaconRanged.size() > 0) {
								Log.BT.d(TAG, "onReceive() - Calling /i-beacon/notify with "+iBeaconRanged.size()+" iBeacons");
								m2mConfig.getInstanceId();
								m2mConfig.getInstanceIdSignature();
								final IBeaconNotifyNetTask request = new IBeaconNotifyNetTask();
								// The snapshot goes to the request and the buffer is cleared, so
								// beacons ranged from now on wait for the next session. The notify
								// request's success and error listeners release the lock.
								request.ibeacons = new ArrayList<com.nortafen.m2m.internal.data.IBeacon>(iBeaconRanged.values());  // Copy to avoid mis-threaded synchronization

								iBeaconRanged.clear();
								
								LocationFixService.getLocationUpdate(applicationContext, m2mConfig.getRefreshLocationTimeout(), new LocationFixService.LocationCallback() {
									@Override
									public void onLocation(Location location) {
										request.location = location;
										request.setSuccessListener(new OkNetworkTask.SuccessListener() {
											@Override
											public void onSuccess() {
												unlock();
											}
										});
										request.setErrorListener(new OkNetworkTask.ErrorListener() {
											@Override
											public void onError(M2MError error) {
												unlock();
											}
										});
										ExecutorUtil.executeTask(request);
										reportFeralBeacons(applicationContext, true);
									}
								});
							} else {
								Log.BT.d(TAG, "onReceive() - No iBeacons ranged, so not calling /i-beacon/notify");
								// An empty buffer releases the lock at once. The flag asks the
								// finally block to unlock again only when no naked range is
								// running.
								unlockNeeded = !isNakedRanging;  
								unlock();
							}
						}
					} catch (Exception e) {
						Log.BT.e(TAG, "onReceive() - Exception trying to kick-off the /i-beacon/notify request", e);
						unlockNeeded = true;
						unlock();
					}
				} finally {
					Log.BT.v(TAG, "onReceive() - calling startSleeping");
					// If the lock is still held here, the SLEEPING_TIMER_ACTION scheduled inside
					// startSleeping takes the locked path and clears it, before the notify request
					// completes.
					startSleeping(applicationContext);
					if(unlockNeeded && !isNakedRanging) {
						Log.BT.v(TAG, "onReceive() - unlocking after startSleeping");
						unlock();
					}
				}
				}	else if (intent.getAction().equals(RANGING_ACTION)) {
				stopNakedRanging(applicationContext);
					Log.PUB_INFO.i("inmarket.M2M","Notify Found Beacons:"+iBeaconRanged.size());
					Log.BT.d(TAG, "onReceive() - Calling /i-beacon/notify with "+iBeaconRanged.size()+" iBeacons");
					Log.e(TAG, "GOT Ranging Action");
					LocationFixService.getLocationUpdate(context, m2mConfig.getRefreshLocationTimeout(), new LocationFixService.LocationCallback() {
						@Override
						public void onLocation(Location location) {
							_broadcastRange(location);
						}

				});
							

			} else if (intent.getAction().equals(SPECIAL_RANGING_TIMER_ACTION)) {
				com.nortafen.m2m.internal.State.singleton().setRangeEndTime(new Date().getTime());
				reportFeralBeacons(context, false);
				startSleeping(applicationContext);
				
			} else if (intent.getAction().equals(SPECIAL_SLEEPING_TIMER_ACTION)) {
				
				if (intents.get(MONITORING_TIMER_ACTION) != null) {
					Log.BT.v(TAG, "onReceive() - canceling MONITORING_TIMER_ACTION.");
					cancel(context, MONITORING_TIMER_ACTION);
				}
				
				if (intents.get(SLEEPING_TIMER_ACTION) != null) {
					Log.BT.v(TAG, "onReceive() - canceling SLEEPING_TIMER_ACTION.");
					cancel(context, SLEEPING_TIMER_ACTION);
				}
				
				com.nortafen.m2m.internal.State.singleton().setRangeStartTime(new Date().getTime());
				
				IBeaconConsumerService.broadcastSpecialRange(applicationContext);
			} else
				Log.BT.d(TAG, "Not handled else case");
		}
	}
	
	
	/**
	 * Acts only in PAUSED. It replaces any recorded sleep alarm with one that fires after 1
	 * second, restarting the cycle almost at once.
	 */
	public static void reStartMonitoring(Context context) {
		Log.BT.d("SOWRITEST","state is "+getState());
		if (getState() == State.PAUSED) {
			AlarmManagerSchedulerAndReceiver.cancel(context, SLEEPING_TIMER_ACTION);
			AlarmManagerSchedulerAndReceiver.schedule(context, SLEEPING_TIMER_ACTION, 1);
		}
	}
	
	/**
	 * Records the range end time and sends STOP_NAKED_RANGE, which stops the null-region ranging.
	 */
	public static void stopNakedRanging(Context context) {
		Log.BT.v(TAG, "static stopNakedRanging()");
		com.nortafen.m2m.internal.State.singleton().setRangeEndTime(new Date().getTime());
		Intent intent = new Intent(context, IBeaconConsumerService.class);
		intent.setPackage(context.getPackageName());
    	M2MServiceUtil.addIntentSignature(context, intent);
		intent.setAction(STOP_NAKED_RANGE);
    	context.startService(intent);
	}
	
	/**
	 * SHUTTINGDOWN is set before the intent is handled, so updateState ignores region changes
	 * until the service processes SHUTDOWN_ACTION.
	 */
	public static void stopService(Context context) {
		Log.BT.v(TAG, "static stopService() entered for "+context.getPackageName());
		setState(State.SHUTTINGDOWN);
		Intent intent = new Intent(context, IBeaconConsumerService.class);
		intent.setPackage(context.getPackageName());
		M2MServiceUtil.addIntentSignature(context, intent);
		intent.setAction(SHUTDOWN_ACTION);
    	context.startService(intent);
	}
	
			
	/**
	 * Sends two separate intents, ranging first, and each is handled as its own start command.
	 */
	public static void clearAll(Context context) {
		Log.BT.v(TAG, "static clearAll() entered for "+context.getPackageName());
		clearAllRanging(context);
		clearAllMonitoring(context);
	}
	
	public static void clearAllRanging(Context context) {
		Log.BT.v(TAG, "static clearAllRanging() entered for "+context.getPackageName());
		Intent intent = new Intent(context, IBeaconConsumerService.class);
		intent.setPackage(context.getPackageName());
    	M2MServiceUtil.addIntentSignature(context, intent);
		intent.setAction(CLEAR_ALL_RANGING);
    	context.startService(intent);
	}
	
	public static void clearAllMonitoring(Context context) {
		Log.BT.v(TAG, "static clearAllMonitoring() entered for "+context.getPackageName());
		Intent intent = new Intent(context, IBeaconConsumerService.class);
		intent.setPackage(context.getPackageName());
    	M2MServiceUtil.addIntentSignature(context, intent);
		intent.setAction(CLEAR_ALL_MONITORING);
    	context.startService(intent);
	}
	
	/**
	 * Walks the feral map against the cooldown map. Keys without a cooldown get one and are
	 * reported. With updateCoolDown, an expired cooldown is removed and its beacon reported, while
	 * a live one drops the beacon. Without it, existing cooldowns stay and the beacons are
	 * reported. The cooldown map is persisted, the beacons are snapshotted, and they are sent
	 * after a location fix.
	 */
	static void reportFeralBeacons(final Context context, boolean updateCoolDown) {
		
		M2MSvcConfig m2mConfig = M2MSvcConfig.instance(context);
		final List<com.nortafen.m2m.internal.data.IBeacon> feralBeaconList = new ArrayList<com.nortafen.m2m.internal.data.IBeacon>();
		final List<String> feralBeaconKeys = new ArrayList<String>();
		int feralBeaconsCount =0;
		
		synchronized (feralBeacons) {

			// Update the cool down map, which stores when each feral beacon's cool down ends.
			Iterator<Map.Entry<String, com.nortafen.m2m.internal.data.IBeacon>> iterator = feralBeacons.entrySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().getKey();
				// Example with a 600 s cooldown: a beacon first reported at t gets a cooldown of
				// t+600000 ms. Seen at t+300 s, it is dropped. Seen at t+700 s, the cooldown is
				// removed and it is reported with no new entry, and its next report sets a fresh
				// cooldown.
				if (feralBeaconCooldown.containsKey(key)) {
					if (updateCoolDown) {
						Long longval = feralBeaconCooldown.get(key);
				        Date cooldown = new Date(longval);
						Date now = new Date();
						if (now.after(cooldown)) {
							Log.BT.d("inmarket.FERALBEACON", "IBeacon "+key+" has been cool for "+(now.getTime()-cooldown.getTime())+" milliseconds now.");
							feralBeaconCooldown.remove(key);
							continue;
						} else {
							iterator.remove(); 
							Log.BT.d("inmarket.FERALBEACON", "IBeacon "+key+" has NOT cooled down yet, still "+(cooldown.getTime()-now.getTime())+" milliseconds to go.");
							continue;
						}
					} else {
						Log.BT.d("inmarket.FERALBEACON", "IBeacon "+key+"already exists. Do not modify the cool down");
						continue;
					}

				} else {
					Log.BT.v("inmarket.FERALBEACON", "reportFeralBeacons() - adding "+key+" to the cooldown map");
					// The configured cooldown is multiplied by 1000, so it is read as seconds and
					// added to the current epoch milliseconds.
					feralBeaconCooldown.put(key, System.currentTimeMillis()+(m2mConfig.getFeralBeaconCooldown() * 1000));
				}
			}
			Log.BT.i("inmarket.FERALBEACON", "feralBeaconCooldown"+ feralBeaconCooldown.toString());
			IoUtil.serializeObject(new File(context.getCacheDir(), "feralBeaconCoolDown"), (Serializable) feralBeaconCooldown); 
			feralBeaconsCount = feralBeacons.size();
			feralBeaconList.addAll(feralBeacons.values());
			feralBeaconKeys.addAll(feralBeacons.keySet());
		}
		
		// The cooldown changes are already saved, but the beacons stay in the map for the next
		// call while another notify-wild task runs.
		if (ExecutorUtil.isNetworkTaskActive(IBeaconNotifyWildNetTask.class)) {
			Log.BT.v("inmarket.FERALBEACON", "M2M IBeaconNotifyWildNetTask is already executing...saving feral beacons for later");
			return;
		}
		
		
		// Do the IBeacon Net Reporting
		final Config config = Config.load(context);
		SniffAndTellConfig sniffTellConfig = config.getSniffAndTellConfig();
		
		// With nothing to report, the wild-range count and any stored survey id and timestamp are
		// cleared and saved.
		if (feralBeaconsCount == 0)  {
			Log.PUB_INFO.i("inmarket.M2M","No Feral Beacons To Report");
			com.nortafen.m2m.internal.State.singleton().clearWildRangeNum();
			if (sniffTellConfig != null) {
				sniffTellConfig.setSurvey_id(null);
				sniffTellConfig.setSurveyTimesatamp(0);
				config.save();
			}
			return;
		}
		String surveyId = null;
		if (sniffTellConfig != null && sniffTellConfig.getSurvey_id() != null) {
			long surveyTimestamp = sniffTellConfig.getSurveyTimesatamp();
			long dateInmillis = new Date().getTime();
			long timeElapsed = dateInmillis - surveyTimestamp;
			// A survey id older than 40 s (40000 ms) is left out of the request.
			if (timeElapsed > 40*1000) {
				Log.PUB_INFO.i("inmarket.M2M","The survey is "+timeElapsed/1000+ " secs old. So not using it in NotifyWild ");
			} else {
				surveyId = sniffTellConfig.getSurvey_id();
			}
		}
		Log.PUB_INFO.i("inmarket.M2M","Found Ferral Beacons:"+feralBeaconsCount);
		Log.BT.d("inmarket.FERALBEACON", "reportFeralBeacons() - Calling /i-beacon/notify-wild with "+feralBeaconsCount+" iBeacons");
		Log.PUB_INFO.i("inmarket.M2M","SurveyId:"+surveyId);
		final IBeaconNotifyWildNetTask request = new IBeaconNotifyWildNetTask(surveyId);
		request.ibeacons = feralBeaconList;
		
		
		
		// Remove the reported beacons from the map. Any seen since the copy stay for the next report.
		synchronized (feralBeacons) {
			// Removal is by key, so a later sighting of a copied key goes with it; only keys first
			// seen after the copy remain.
			feralBeacons.keySet().removeAll(feralBeaconKeys);
		}
		
		LocationFixService.getLocationUpdate(context, m2mConfig.getRefreshLocationTimeout(), new LocationFixService.LocationCallback() {
			@Override
			public void onLocation(Location location) {
				request.location = location;
				request.setSuccessListener(new OkNetworkTask.SuccessListener() {
					@Override
					public void onSuccess() {
						Log.PUB_INFO.i("inmarket.M2M","Successful IBeaconNotifyWild Request");
						// The wild-range count is cleared only when the response carried no SAT
						// action block.
						if (!request.isHasSATActionBlock()) {
							com.nortafen.m2m.internal.State.singleton().clearWildRangeNum();
						}
					}
				});
				request.setErrorListener(new OkNetworkTask.ErrorListener() {
					@Override
					public void onError(M2MError error) {
						// On failure, the count is cleared, the sniff-and-tell settings are
						// replaced with a fresh SniffAndTellConfig and saved, and a new sleep
						// cycle starts.
						Log.PUB_INFO.i("inmarket.M2M","IBeaconNotifyWildNetTask failed with error:" + error.toString());
						com.nortafen.m2m.internal.State.singleton().clearWildRangeNum();
						config.setSniffAndTellConfig(new SniffAndTellConfig());
						config.save();
						IBeaconConsumerService.startSleeping(context);
					}
				});
				ExecutorUtil.executeTask(request);
			}
		});
	}
}
