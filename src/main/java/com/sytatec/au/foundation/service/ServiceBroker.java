/*
 * Keeps one registry that maps string keys to IncomingServiceInterface objects and exposes the
 * most recently constructed broker through a static accessor. init stores the Context and
 * registers the default services. It then calls configure on every registered service, and only
 * after that start on every one, and finally makes sure the API service locator exists. Other
 * classes reach a service with getService and a SERVICE_ key and cast the result, and FileLogger
 * reads the Context through getInstance. exit clears the static reference, after which getInstance
 * returns null.
 */
package com.sytatec.au.foundation.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.account.SessionService;
import com.sytatec.au.foundation.context.ContextCollectionService;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.scoring.ScoringService;
import com.sytatec.au.foundation.tool.Hardware;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.AndroidDownloadManager;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.pvnsdkimpl.DataAccessServiceImpl;
import com.sytatec.pvnsdkimpl.VideoPlaybackEventServiceImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles "services": background tasks that require an application or activity
 * {@link Context}.
 * 
 */

public class ServiceBroker {
	private static final String TAG = ServiceBroker.class.getSimpleName();

	// Context
	public static final String SERVICE_CONTEXT = "com.sytatec.au.service.ContextService";
	/**
	 * These keys are lookup strings for getService and addService only; nothing loads a class by
	 * them, and several differ from the package of the class stored under them.
	 */
	public static final String SERVICE_CONTEXT_COLLECTION = "com.sytatec.au.foundation.context.ContextCollectionService";
	public static final String SERVICE_HTTP_CLIENT = "com.sytatec.au.network.HttpRestClient"; 
	public static final String SERVICE_HARDWARE = "com.sytatec.au.tool.Hardware"; 
	public static final String SERVICE_SESSION_MANAGER = "com.sytatec.au.network.SessionSDK";  
	// Events
	public static final String SERVICE_EVENT_MANAGER = "com.sytatec.au.EventManager";
	public static final String SERVICE_PUSH_NOTIFICATIONS = "com.sytatec.au.push.PushVideoNotificationService";
	public static final String SERVICE_PUSH_VIDEO_FEED = "com.sytatec.au.service.feed.PushVideoFeedService";
	public static final String SERVICE_PUSH_VIDEO_DOWNLOAD = "com.sytatec.au.service.prefetch.PushVideoDownloadService";
	//Service
	public static final String SERVICE_POLICY = "com.sytatec.au.service.PolicyService";
	public static final String SERVICE_SENSATION = "com.sytatec.au.sdk.analytics.sensation.SensationService";
	public static final String SERVICE_SCORING = "com.sytatec.au.service.scoring.ScoringService";
	// Data Management
	public static final String SERVICE_DATA_SERVICE_SDK = "com.sytatec.au.database.DataServiceSDK";  
	public static final String SERVICE_PREFS = "com.sytatec.au.preference.IncomingPreferencesSDK";
	// Download Management
	public static final String SERVICE_DOWNLOAD_MANAGER = "com.sytatec.au.downloadmanager.AndroidDownloadManager";

	
	/**
	 * Singleton instance for static access.
	 */
	protected static ServiceBroker sInstance;
	private IncomingApiServiceLocator mApiServiceLocator;
	
	/**
	 * Returns the broker constructed most recently, or null before any construction or after exit.
	 */
	public static ServiceBroker getInstance() {
		return sInstance;
	}

	/**
	 * Each construction overwrites the static instance, so the last broker built is the one
	 * getInstance and FileLogger see; init is a separate call that must follow before any services
	 * or the Context are available.
	 */
	public ServiceBroker() {
		super();
		sInstance = this;
	}

	/**
	 * Initialise the ServiceManager with a component {@link Context}. This must
	 * be an {@link Application} Context or Activity Context.
	 * 
	 * @param parent
	 */
	public void init(Context parent) {

		// Stored first so getApplicationContext, and through it FileLogger, already works while
		// the rest of init logs.
		mContext = parent;
		// addService ignores a key that is already present, so a service registered under the same
		// key before init stays and the object built here is dropped.
		EventManager eventManager = new EventManager();
		addService(SERVICE_EVENT_MANAGER, eventManager);

		// For the HTTP client, data service, preferences and hardware keys the default is not even
		// constructed when a service is already registered, so a caller can supply its own object
		// before init.
		if (!mServices.containsKey(SERVICE_HTTP_CLIENT)) {
			HttpRestClient httpClient = new HttpRestClient();
			addService(SERVICE_HTTP_CLIENT, httpClient);
		}

		AndroidDownloadManager downloadMgr = new AndroidDownloadManager(parent);
		addService(SERVICE_DOWNLOAD_MANAGER, downloadMgr);

		SessionService sessionManager = new SessionService(parent);

		addService(SERVICE_SESSION_MANAGER, sessionManager);

		PolicyService policyService = new PolicyService(parent);
		addService(SERVICE_POLICY, policyService);

		PushVideoNotificationService pushVideoService = new PushVideoNotificationService(
				parent);
		addService(SERVICE_PUSH_NOTIFICATIONS, pushVideoService);

		PushVideoFeedService pushVideoFeedService = new PushVideoFeedService();
		addService(SERVICE_PUSH_VIDEO_FEED, pushVideoFeedService);

		PushVideoDownloadService downloadService = new PushVideoDownloadService(
				parent);
		addService(SERVICE_PUSH_VIDEO_DOWNLOAD, downloadService);

		SensationService sensationService = new SensationService();
		addService(SERVICE_SENSATION, sensationService);

		ScoringService scoringService = new ScoringService();
		addService(SERVICE_SCORING, scoringService);
		
		ContextCollectionService contextCollectionService = new ContextCollectionService();
		addService(SERVICE_CONTEXT_COLLECTION, contextCollectionService);
		
		if (!mServices.containsKey(SERVICE_DATA_SERVICE_SDK)) {
			DataService dataService = new DataService();
			addService(SERVICE_DATA_SERVICE_SDK, dataService);
		}
		if (!mServices.containsKey(SERVICE_PREFS)) {
			IncomingPreferencesSDK.init(parent, null) ;
            IncomingPreferencesSDK prefs = IncomingPreferencesSDK.getInstance();
            addService(SERVICE_PREFS, prefs);
		}
		if (!mServices.containsKey(SERVICE_HARDWARE)) {
            // Hardware.init also stores the Context in Hardware.sContext, which the static network
            // checks read.
            Hardware hw = Hardware.init(parent);
            addService(SERVICE_HARDWARE, hw);
		}
		//  configure all registered services
		Iterator<IncomingServiceInterface> iter = mServices.values().iterator();
		IncomingServiceInterface service;
		while (iter.hasNext()) {
			service = iter.next();
			service.configure();
		}
		if (LogIncoming.SHOW_DEBUG) LogIncoming.i(TAG, "All services configured");

		//  start all registered services
		iter = mServices.values().iterator();
		while (iter.hasNext()) {
			service = iter.next();
			service.start();
		}
		if (LogIncoming.SHOW_DEBUG) LogIncoming.i(TAG, "Service Broker initialized and all services started");
		
		// The locator is initialised with new implementations only when getInstance returns null,
		// so a locator created earlier is kept.
		mApiServiceLocator = IncomingApiServiceLocator.getInstance();
		if (mApiServiceLocator == null) {
			IncomingApiServiceLocator.init(new DataAccessServiceImpl(), new VideoPlaybackEventServiceImpl());
		}
	}

	/**
	 * Null until init runs; FileLogger checks for that case.
	 */
	private Context mContext;

	public Context getApplicationContext() {
		return mContext;
	}

	/**
	 * One service per key, and the first registration under a key wins.
	 */
	protected Map<String, IncomingServiceInterface> mServices = new HashMap<String, IncomingServiceInterface>();

	/**
	 * Returns the map's live values view, so it reflects services added later.
	 */
	public Collection<IncomingServiceInterface> getAllServices() {
		return mServices.values();
	}

	/**
	 * Returns null for a key with no service, which includes every key before init.
	 */
	public IncomingServiceInterface getService(String name) {
		return mServices.get(name);
	}

	/**
	 * A duplicate name is ignored rather than replacing the stored service, which lets services
	 * registered before init take precedence over init's defaults.
	 */
	public void addService(String name, IncomingServiceInterface service) {
		if (!mServices.containsKey(name)) {
			mServices.put(name, service);
		}
	}

	/**
	 * The cast assumes the object under SERVICE_EVENT_MANAGER is an EventManager; init puts one
	 * there unless another object was registered first, and any other type makes the cast throw.
	 */
	public EventManager getEventManager() {
		return (EventManager) getService(SERVICE_EVENT_MANAGER);
	}

	/**
	 * Requires init to have registered preferences; before that getService returns null and this
	 * call throws a NullPointerException.
	 */
	public String getAccessTokenFromPrefs() {
		IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) getService(SERVICE_PREFS) ;
		return prefs.getAccessToken();
	}
	/**
	 * Builds an ACTION_SEND Intent whose plain-text body links to the sample app.
	 */
	public Intent buildShareIntent() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) getService(ServiceBroker.SERVICE_PREFS);
		String projectKey = prefs.getProjectKey();
		String message = "Try out the Incoming Push Video SDK demo at https://play.google.com/store/apps/details?id=com.sytatec.push.sample";
		// The referrer is appended only for a non-empty key. For key "abc" the text ends
		// "...com.sytatec.push.sample&referrer=abc".
		if (projectKey != null && !projectKey.isEmpty()) {
			message += "&referrer=" + projectKey;
		}
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		sendIntent.setType("text/plain");
		return sendIntent;
	} 
	
	/**
	 * <p>
	 * Schedules a broadcast with the specified action to go off at the time specified.
	 * </p>
	 * 
	 * @param nextNotificationTime wall-clock time in ms at which the broadcast is sent
	 * @param action intent action of the broadcast
	 */
	public void scheduleBroadcast(long nextNotificationTime, String action) {
		// Schedule alarm at the given wall-clock time
		AlarmManager alarmMgr = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);

		// The Intent carries only the action, and request code 0 is used on every call, so two
		// calls with the same action yield matching PendingIntents. FLAG_UPDATE_CURRENT reuses the
		// match and AlarmManager.set replaces the earlier alarm, while different actions keep
		// separate alarms.
		Intent alarmIntent = new Intent();
		alarmIntent.setAction(action);
		PendingIntent broadcast = PendingIntent.getBroadcast(mContext, 0, alarmIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC fires at the given wall-clock time but does not wake a sleeping device; the
		// broadcast goes out once the device is awake.
		alarmMgr.set(AlarmManager.RTC, nextNotificationTime,
				broadcast);
		if (LogIncoming.SHOW_DEBUG) LogIncoming.i(TAG, "Scheduled broadcast at " + nextNotificationTime + ": " + broadcast);
	}
	
	/**
	 * Release Memory
	 */
	public void purge(){
		// Each service releases its memory, but all stay registered and this broker stays the
		// static instance.
		for (IncomingServiceInterface service: getAllServices()){
			service.purge();
		}
	}
	/**
	 * Clears the locator first, then the static instance; afterwards getInstance returns null, and
	 * FileLogger stops writing because it finds no broker.
	 */
	public static void exit() {
		IncomingApiServiceLocator.exit();
		sInstance = null;
	}
}
