package com.sytatec.au.foundation.context;

import android.content.Context;

import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class ContextCollectionService.
 */
public class ContextCollectionService implements IncomingServiceInterface {
	
	// The enum maps each collected context type to the parameter name
	// used during Web API requests.
		
	/**
	 * The Enum ISDK_CONTEXT_TYPE.
	 */
	public enum ISDK_CONTEXT_TYPE {

		ISDK_CONTEXT_TYPE_WIFI_STATE("wifi_state"),

		ISDK_CONTEXT_TYPE_WIFI_BSSID("wifi_bssid"),

		ISDK_CONTEXT_TYPE_WIFI_SSID_MD5("wifi_ssid_md5"),

		ISDK_CONTEXT_TYPE_WWAN_TYPE("wwan_type"),

		ISDK_CONTEXT_TYPE_WWAN_GEN("wwan_gen"),

		ISDK_CONTEXT_TYPE_WWAN_STATE("wwan_state"),

		ISDK_CONTEXT_TYPE_WWAN_ID("wwan_id"),

		ISDK_CONTEXT_TYPE_GEOHASH("geohash"),

		ISDK_CONTEXT_TYPE_ACTIVITY("activity"),

		ISDK_CONTEXT_TYPE_ORIENTATION("orientation"),

		ISDK_CONTEXT_TYPE_BATTERY("battery"),

		ISDK_CONTEXT_TYPE_AT_HOME("at_home"),

		ISDK_CONTEXT_TYPE_AT_WORK("at_work"),

		ISDK_CONTEXT_TYPE_CHARGING("charging"),

		ISDK_CONTEXT_TYPE_HEADPHONES("headphones"),
		
		ISDK_CONTEXT_TYPE_USER_PRESENCE("user_presence");

		/**
		 * Wire name for this context; changing it changes the request parameter name.
		 */
		private String mApiParameterName;

		private ISDK_CONTEXT_TYPE(String apiParameterName) {
			mApiParameterName = apiParameterName;
		}

		public String getApiParameterName() {
			return mApiParameterName;
		}
	}

	/**
	 * Contains all of the different type of activities which can be collected
	 * on the device.
	 * 
	 */
	public enum ISDK_ACTIVITY_TYPE {

		ISDK_ACTIVITY_automotive("automotive"),

		ISDK_ACTIVITY_running("running"),

		ISDK_ACTIVITY_walking("walking"),

		ISDK_ACTIVITY_stationary("stationary"),

		ISDK_ACTIVITY_bicycle("bicycle"),

		/**
		 * getActivities strips this value, so it never appears in the reported activity map.
		 */
		ISDK_ACTIVITY_unknown("unknown");

		private String mApiParameterName;

		private ISDK_ACTIVITY_TYPE(String apiParameterName) {
			mApiParameterName = apiParameterName;
		}

		public String getApiParameterName() {
			return mApiParameterName;
		}
	}


	/**
	 * Callback receiving the collected context values.
	 */
	public interface ContextResult {

		/**
		 * On contexts values fetched.
		 * 
		 * @param contextValues
		 *            the context values
		 */
		public void onContextValuesFetched(
				Map<ISDK_CONTEXT_TYPE, Object> contextValues);
	}

	/** The m event mgr. */
	private EventManager mEventMgr;

	/** The collection of context values. */
	private Map<ISDK_CONTEXT_TYPE, Object> mContextValues;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytatec.au.foundation.service.IncomingServiceInterface#configure()
	 */
	@Override
	public void configure() {
		// The event manager delivers results in postContextResult, so configure() must run before
		// fetchContextData.
		mEventMgr = ServiceBroker.getInstance().getEventManager();
		// initialise the context with fake data (will be replaced in
		// fetchContextData when new data is available)
		initContextsWithFakeData();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytatec.au.foundation.service.IncomingServiceInterface#start()
	 */
	@Override
	public void start() {
		// Starting the listeners here gives their static getters a state before the first fetch;
		// HeadSetContext.start registers only once.
		Context ctx = ServiceBroker.getInstance().getApplicationContext();
		UserPresenceContext.start(ctx);
		HeadSetContext.start(ctx);
		LocationContext.start(ctx);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytatec.au.foundation.service.IncomingServiceInterface#stop()
	 */
	@Override
	public void stop() {
	}

	/**
	 * Fetch context data.
	 * 
	 * @param contextTypesToRefresh
	 *            the context types to refresh
	 * @param completionHandler
	 *            the completion handler
	 * @param userPresenceKnown
	 *            whether the user is known to be present
	 */
	public void fetchContextData(
			final List<ISDK_CONTEXT_TYPE> contextTypesToRefresh,
			final ContextResult completionHandler,
			final boolean userPresenceKnown) {
		// initialise the context with fake data (will be replaced in
		// this method when new data is available)
		initContextsWithFakeData();
		// Collection runs on its own thread because activity sampling can block for about 25 s.
		Thread t = new Thread() {
			// This fetch's own map: a later fetch replaces the service's field, not this one.
			private final Map<ISDK_CONTEXT_TYPE, Object> mContextValues = ContextCollectionService.this.mContextValues;

			@Override
			public void run() {
				Context ctx = ServiceBroker.getInstance()
						.getApplicationContext();

				// Power status
				int[] bData = PowerContext.getCurrBattLevel(ctx);
				// Location status
				LocationContext.start(ctx);

				if (mContextValues == null) {
					LogIncoming
							.e(ContextCollectionService.class.getName(),
									"Uninitialized mContext");
					return;
				}
				// The level is scaled to a fraction, e.g. 57 becomes 0.57, while the placeholder
				// -1 stays an Integer.
				mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_BATTERY,
						(float) bData[0] / 100.0);
				mContextValues.put(
						ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_CHARGING, bData[1]);
				// Known presence with no received state is reported as present
				if (userPresenceKnown
						&& UserPresenceContext.getUserPresence() == -1) {
					mContextValues.put(
							ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_USER_PRESENCE,
							1);
				} else {
					// we pass through the "unknown" state to the server
					mContextValues.put(
							ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_USER_PRESENCE,
							UserPresenceContext.getUserPresence());
				}
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.d("ContextCollection", "Userpresence"
							+ UserPresenceContext.getUserPresence());
				}

				String geoHash = LocationContext.getCurrentGeoHash();
				if (geoHash != null) {
					mContextValues.put(
							ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_GEOHASH,
							geoHash);
					if (LogIncoming.SHOW_DEBUG) {
						LogIncoming.d("ContextCollection", "GeoHash: "
								+ geoHash);
					}
				} else {
					// Restores the same "unknown" placeholder that initContextsWithFakeData sets.
					mContextValues
							.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_GEOHASH,
									"unknown");
				}

				int wifi = NetworkContext.wlanConnected(ctx);

				mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WIFI_STATE,
						wifi);
				// The SSID, BSSID and home or work lookups happen only when wlanConnected returns
				// more than 1; otherwise at_home and at_work keep their -1 placeholders and the
				// wifi id keys are absent.
				if (wifi > 1) {
					String ssid_md5 = NetworkContext.getSSID(ctx);
					if (ssid_md5 != null) {
						HighLevelContext.countSSID(ssid_md5);
						int at_home = HighLevelContext.atHome();
						int at_work = HighLevelContext.atWork();
						mContextValues.put(
								ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_AT_HOME,
								at_home);
						mContextValues.put(
								ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_AT_WORK,
								at_work);
						mContextValues.put(
								ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WIFI_SSID_MD5,
								ssid_md5);
					} else {
						// -1 matches the placeholder for a missing SSID.
						mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_AT_HOME, -1);
						mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_AT_WORK, -1);
					}
					String bssid = NetworkContext.getBSSID(ctx);
					if (bssid != null) {
						mContextValues.put(
								ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WIFI_BSSID,
								bssid);
					}
				}
				// we do these regardless of whether wifi is on or not
				int wwanConnected = NetworkContext.wwanConnected(ctx);
				mContextValues.put(
						ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WWAN_STATE,
						wwanConnected);
				// Network data is read every time but stored only when wwanConnected returns more
				// than 1.
				NetworkContext.TypeGen wwan = NetworkContext.getNetworkData(ctx);
				if (wwanConnected > 1) {
					String cellnetwork = NetworkContext.getCellLocation(ctx);
					if (cellnetwork != null) {
						mContextValues.put(
								ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WWAN_ID,
								cellnetwork);
					}

					if (wwan != null) {
						mContextValues.put(
								ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WWAN_TYPE,
								wwan.type);
						mContextValues.put(
								ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WWAN_GEN,
								wwan.gen);
					}
				}
				int hsState = HeadSetContext.getState();
				mContextValues.put(
						ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_HEADPHONES,
						hsState);
				int orientation = Orientation.getRotation(ctx);
				mContextValues.put(
						ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_ORIENTATION,
						orientation);
				HashMap<ISDK_ACTIVITY_TYPE, Double> activityMap = ActivityContext
						.getActivities(ctx);

				// With no usable activities the key is left out rather than set to an empty map.
				if (!activityMap.isEmpty()) {
					mContextValues.put(
							ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_ACTIVITY,
							activityMap);
				}
				// Results go through the event manager instead of being handed over on this worker
				// thread.
				postContextResult(completionHandler, mContextValues);

			}

		};
		t.start();
	}

	/**
	 * Post context result.
	 * 
	 * @param completionHandler
	 *            the completion handler
	 * @param contextValues
	 *            the context values
	 */
	private void postContextResult(final ContextResult completionHandler,
			final Map<ISDK_CONTEXT_TYPE, Object> contextValues) {
		// The map is passed as is, without a copy.
		mEventMgr.postRunable(new Runnable() {
			public void run() {
				completionHandler.onContextValuesFetched(contextValues);
			};
		});
	}

	/**
	 * Here we initialise the context values with fake data - the main point
	 * here is to supply the app with some starter values... we will update
	 * them as they become available.
	 */
	private void initContextsWithFakeData() {
		// A fresh map on every call; the wifi, wwan, activity and BSSID keys stay absent until
		// collected.
		mContextValues = new HashMap<ISDK_CONTEXT_TYPE, Object>();
		mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_GEOHASH,
				"unknown");
		mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_ORIENTATION, -1);
		mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_BATTERY, -1);
		mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_CHARGING, -1);
		mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_HEADPHONES, -1);
		mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_USER_PRESENCE,
				-1);
		mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_AT_HOME, -1);
		mContextValues.put(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_AT_WORK, -1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytatec.au.foundation.service.IncomingServiceInterface#serviceInfo()
	 */
	@Override
	public Map<? extends Object, ? extends Object> serviceInfo() {
		// Returns the live map, which a running fetch may still be filling.
		return mContextValues;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sytatec.au.foundation.service.IncomingServiceInterface#purge()
	 */
	@Override
	public void purge() {

	}
}
