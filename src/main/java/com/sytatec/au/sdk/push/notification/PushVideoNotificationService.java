package com.sytatec.au.sdk.push.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.Pair;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.EncodableParcelable;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.scoring.ScoringService;
import com.sytatec.au.foundation.scoring.VideoComparatorFactory;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.notification.NotificationBroadcastReceiver;
import com.sytatec.au.sdk.notification.PVNotification;
import com.sytatec.au.sdk.notification.RuleBasedTiming;
import com.sytatec.au.sdk.push.NotificationRequest;
import com.sytatec.au.sdk.push.SubscriptionRequest;
import com.sytatec.au.sdk.push.SubscriptionResponse;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * Registers the device for GCM push, sends the registration id to the backend, and picks, times
 * and posts video notifications.
 */
public class PushVideoNotificationService implements IncomingServiceInterface, EventListener{

	/**
	 * Event service id and action codes for subscription results delivered through EventManager.
	 */
	public interface ServiceSubscription {
		public static final int SUBSCRIPTION_SERVICE_ID =2;
		public static final int SUBSCRIPTION_SUCCESS = 0;
		public static final int SUBSCRIPTION_ERROR = 1;
	}
	
	private static final String TAG = PushVideoNotificationService.class.getSimpleName();
	
		
	private GoogleCloudMessaging gcm;
	/**
	 * GCM sender ID (project number).
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
		
	private String regid;

	private Context mContext;
	
	static final String PREFS_NOTIFICATION_DISPLAY_ACTIVE = "NOTIFICATION_DISPLAY_ACTIVE";
	static final String PREFS_LATEST_NOTIFICATION_TIME = "last_notification_time";
	static final String PREFS_NEXT_NOTIFICATION_TIME = "next_notification_time";
	public static final String PREF_KEY_LAST_NOTIFICATION_VIDEO_ID = "last_notification_video_id";
	
	/**
	 * The wait time before the first notification is shown 
	 */
	private static final int INITIAL_NOTIFICATION_CHECK_DELAY = 10000;
	
	/**
	 * The default time interval between notifications.
	 */
	private static final long DEFAULT_NOTIFICATION_CHECK_INTERVAL = 1000L * 60L;

	public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String EXTRA_VIDEO = "video";
	public static final String ACTION_NOTIFICATION_CHECK = "com.sytatec.notif.check";
    
	private DataService mDataService;
	private IncomingPreferencesSDK mPrefs;
	private EventManager mEventMgr;
	private ServiceBroker mServiceBroker;
	private SensationService mSensationService;
	
	
	
	public PushVideoNotificationService (Context context){
		mContext = context;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 * Returns false to the calling method when play services isn't available.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			// Both recoverable and unrecoverable results only log and return false. No dialog is
			// shown to the user.
			LogIncoming.e(TAG, "GOOGLE PLAY check availability result code: "+ resultCode);
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				//these are recoverable messages aka 10 or other ones where the user can 
				//do something like install it or timeout or other
				LogIncoming.e(TAG, "GOOGLE PLAY isUserRecoverableError YES");
			} else {
				Log.i(TAG, "This device is not supported.");
				LogIncoming.e(TAG, "GOOGLE PLAY isUserRecoverableError NO");
			}
			return false;
		}
		if (LogIncoming.SHOW_DEBUG){
			LogIncoming.i(TAG, "GOOGLE PLAY is ready and available");
		}
		return true;
	}

	/**
	 * 
	 * @param resend if true, an already stored regid is sent to the server again
	 * @throws ClientProtocolException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws IOException 
	 * @throws URISyntaxException 
	 */
	private void checkRegistration (boolean resend) throws ClientProtocolException, URISyntaxException, IOException, InstantiationException, IllegalAccessException{
		// Check device for Play Services APK. If check succeeds, proceed with
		//  GCM registration.
		if (checkPlayServices()) {
		    gcm = GoogleCloudMessaging.getInstance(mContext);
		    regid = getRegistrationId(mContext);

		    // An empty id means either no registration or a stale one after an app update.
		    // registerInBackground sends the new id itself, so resend only matters when an id
		    // already exists.
		    if (regid.isEmpty()) {
		        registerInBackground();
		    } else if (resend)	{
		    	if (LogIncoming.SHOW_DEBUG){
		    		LogIncoming.i(TAG,"Got GCM reg id immediateley "+regid);
		    	}
		    	sendRegistrationIdToBackend();
		    }
		} else {
			//this shouldn't commonly happen (due to unusual google play isues, but we'd like to know about it...
		    Log.i(TAG, "No valid Google Play Services APK found.");
		    LogIncoming.e(TAG, "No valid Google Play Services APK found.");
		}
	}
	
	/**
	 * Gets the current registration ID for application.
	 * <p>
	 * If result is empty, the registration has failed, or it is a new app and needs to make one 
	 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	 private SharedPreferences getGCMPreferences(Context context) {
	    return mContext.getSharedPreferences(PushVideoNotificationService.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	 private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	    
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		
		// AsyncTask has to be created and executed on the main thread, so this is posted to the
		// main looper. That lets registerInBackground be called from any thread.
		Handler handler = new Handler(Looper.getMainLooper());

		Runnable r = new Runnable(){
		    @Override
		    public void run() {
		    	new AsyncTask() {
					@Override
					protected Object doInBackground(Object... params) {
	                    String msg = "";
						try {							
	                        if (gcm == null) {
	                            gcm = GoogleCloudMessaging.getInstance(mContext);
	                        }
	                        regid = gcm.register(SENDER_ID);
	                        msg = "Device registered, registration ID=" + regid;
	                        if (LogIncoming.SHOW_DEBUG){
	                        	LogIncoming.i(TAG, "Got GCM reg id in background "+regid);
	                        }
	                        
	                        // The id is sent to the backend before it is stored. If sending
	                        // throws, nothing is saved, so the next checkRegistration finds no id
	                        // and registers again.
	                        sendRegistrationIdToBackend();
	                        storeRegistrationId(mContext, regid);
	                        
	                    } catch (Exception ex) {
	                        // The message only reaches onPostExecute, which ignores it, so
	                        // registration and send errors end here without being rethrown.
	                        msg = "Error :" + ex.getMessage();	                        
	                    }
						return msg;
					}
					
					@Override
					protected void onPostExecute(Object result) {
					}
				}.execute(null,null,null);
		    }
		};
		handler.post(r);
		
		
		
	}

	/**
	 * Sends the registration ID to the server over HTTP.
	 * @throws ClientProtocolException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws IOException 
	 * @throws URISyntaxException 
	 */
	private void sendRegistrationIdToBackend() throws ClientProtocolException, URISyntaxException, IOException, InstantiationException, IllegalAccessException {
		String appId = mContext.getPackageName();
		// Stays -1 if the package lookup fails. getAppVersion throws in that case instead.
		int versionCode = -1;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(appId, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		String appVersion = String.valueOf( versionCode );
		String osVersion = String.valueOf( Build.VERSION.SDK_INT );
		
		SubscriptionRequest request = new SubscriptionRequest(
				mPrefs.getAccessToken(),
				SENDER_ID,
				regid,
				appVersion,
				osVersion
		);
		
		makePostRequest(request);
	}
		
	private void makePostRequest(ApiRequest request) {
		HttpRestClient httpClient = (HttpRestClient) ServiceBroker.getInstance().getService("com.sytatec.au.network.HttpRestClient");
		httpClient.makePostRequest(request);
	}
		
	public void requestTestGCMMessage(){
		NotificationRequest request = new NotificationRequest(
				mPrefs.getAccessToken()
		);
		makePostRequest(request);
	}
	
	
	/**
	 * Returns the current list of videos that can be shown in a notification, 
	 * ordered by likelihood of preference in descending order.
	 */
	public List<UnifiedVideoDescriptor> getNotificationCandidates() {
		Map<String, UnifiedVideoDescriptor> unwatchedVideos = (Map<String, UnifiedVideoDescriptor>) mDataService.getUnwatchedVideos();
		List<UnifiedVideoDescriptor> videos = new ArrayList<UnifiedVideoDescriptor>();
		
		// Only show videos without expiry date, or that expire in the future and that are currently 
		// 1) not under embargo or we are now in the embargo window
		long currentTime = System.currentTimeMillis();
		for (UnifiedVideoDescriptor video : unwatchedVideos.values()){
			
			// An expiry or embargo of 0 or less means none is set. A video is excluded at exactly
			// its expiry time and at exactly its embargo time.
			if ( video.getExpiryEpoch() <= 0 || currentTime < video.getExpiryEpoch() ) {				
				// Make sure that we show videos that are under embargo and fulfill the embargo policy
				if (video.getEmbargoEpoch() <= 0 || currentTime > video.getEmbargoEpoch()){				
					videos.add(video);					
				} else {
					if (LogIncoming.SHOW_DEBUG){
						LogIncoming.i(TAG, "Ignoring video still under embargo: "+video);
					}
				}
			}		
		}
		
		Comparator<UnifiedVideoDescriptor> comp = VideoComparatorFactory.getNotificationComparator();
		// After sorting, index 0 is the video findNextVideoForNotification picks.
		Collections.sort(videos, comp);
		
		// Callers get a read-only view and cannot reorder the candidates.
		return Collections.unmodifiableList( videos );
	}
		
	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.i(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	
	/**
	 * Checks the GCM registration and sends the registration id to the server,
	 * registering in the background first if no id is stored yet (or it is stale).
	 * @param resend if false, an id still valid is not sent again
	 */
	public void sendSubscription(boolean resend) {
		try {
			checkRegistration(resend);
		} catch (Exception e) {
			LogIncoming.e(TAG, "Unable to send /2/subscription id to server",e);
		}
	}
	
	@Override
	public void onEvent(int service, int action, Object data) {
		switch (service) {
		// Only subscription events arrive, because configure registers this listener for that
		// service id alone.
		case ServiceSubscription.SUBSCRIPTION_SERVICE_ID:
			handleSubscriptionEvent(action,data);
			break;
		}
	}

	private void handleSubscriptionEvent(int action, Object data) {
		switch (action) {
		case ServiceSubscription.SUBSCRIPTION_SUCCESS:
			if (LogIncoming.SHOW_DEBUG){
				LogIncoming.i(TAG, "Push registration subscription success: " + data);
			}
			// On success the event data must be a SubscriptionResponse, or this cast throws.
			SubscriptionResponse response = (SubscriptionResponse) data;
			long subscriptionId = response.getSubscriptionId();
			// The subscription id is saved before the feed is requested.
			mPrefs.setSubscriptionId(subscriptionId);
			
			PushVideoFeedService feedService = (PushVideoFeedService) mServiceBroker.getService("com.sytatec.au.service.feed.PushVideoFeedService");
			feedService.requestFeed();
			
			break;
		}
	}

	/**
	 * Posts the next video in a notification when the notification interval has passed,
	 * and schedules the next notification check.
	 */
	public void scheduleNextNotification() {
		UnifiedVideoDescriptor video = null;
		
		long lastNotificationTime = mPrefs.getLong(PREFS_LATEST_NOTIFICATION_TIME,-1l);
		long currentTime = System.currentTimeMillis();
		long notificationInterval = calculateNotificationInterval();
		// If this round is skipped, the check runs again in one minute rather than waiting a full
		// interval.
		long nextNotificationTime = currentTime + DEFAULT_NOTIFICATION_CHECK_INTERVAL;
		// When the display is paused, calculateNotificationInterval returns -1, so this is true
		// for any stored time. A stored time of -1 means no notification has been shown yet, which
		// also forces a check now.
		boolean intervalPassed = (currentTime > (lastNotificationTime + notificationInterval));
		if( lastNotificationTime < 0 || intervalPassed ) {
			if (isNotificationDisplayActive()) {
				video = findNextVideoForNotification();
				if( video != null ) {
					// This event is posted before the notification is displayed. The second event
					// with 1 is posted only after a successful display.
					mEventMgr.postEvent( EventTypes.NOTIFICATION_POSTED, 0, video);
					
					// This time is recorded when a video is found, even if displaying it later
					// fails.
					mPrefs.setLong(PREFS_LATEST_NOTIFICATION_TIME, System.currentTimeMillis());
					
					if( LogIncoming.SHOW_DEBUG ) {
						LogIncoming.i(TAG, "Posted notification for video: "+video);
					}
				} else if( LogIncoming.SHOW_DEBUG ) {
					LogIncoming.i(TAG, "No video for notification");
				}
			} else if( LogIncoming.SHOW_DEBUG ) {
				LogIncoming.i(TAG, "Notification display paused. Waiting until next notification window");
			}
			// Once the interval has passed, the next check is a full interval away whether or not
			// a video was posted. For example, an interval of 3,600,000 ms gives now + 1 hour. While
			// the display is paused (-1) the next check stays one default check interval away.
			if (notificationInterval >= 0) nextNotificationTime = currentTime + notificationInterval;		
		} else {
			// Skipping this round, not time yet
			if( LogIncoming.SHOW_DEBUG ) {
				LogIncoming.i(TAG, "Skipping notification. Not time yet. Interval = "+notificationInterval);
			}
		}
		if( LogIncoming.SHOW_DEBUG ) {
			LogIncoming.i(TAG, "Next notification check time: "+new Date(nextNotificationTime));			
		}
		
		// The next check is scheduled before postNotification runs, so the check cycle continues
		// even when posting returns early or throws.
		mServiceBroker.scheduleBroadcast(nextNotificationTime, ACTION_NOTIFICATION_CHECK);
		mPrefs.setLong(PREFS_NEXT_NOTIFICATION_TIME, nextNotificationTime);
		
		if( video != null ) {
			postNotification(video);
		}
	}
	
	/**
	 * This bypasses the interval and the paused flag and does not update the last notification
	 * time.
	 */
	public void postNextNotificationNow() {
		UnifiedVideoDescriptor video = findNextVideoForNotification();
		if (video != null){
			//found video, post notification immediately, don't wait for interval logic
			postNotification(video);
		} else {
			if (LogIncoming.SHOW_DEBUG)
				LogIncoming.w(TAG, "No video available to post notification immediately.");
		}
	}
	
	private UnifiedVideoDescriptor findNextVideoForNotification() {
		List<UnifiedVideoDescriptor> videos = getNotificationCandidates();
			
		if (videos == null || videos.isEmpty()){
			if( LogIncoming.SHOW_DEBUG ) {
				LogIncoming.i(TAG, "No videos ready to show in a notification");
			}
			return null;
		}
			
		if( LogIncoming.SHOW_DEBUG ) {
			LogIncoming.d(TAG, "Notification order: "+videos);
		}
			
		// The list is sorted and non-empty here, so the first entry is the preferred video.
		UnifiedVideoDescriptor video = videos.get(0);
		if( LogIncoming.SHOW_DEBUG ) {
			LogIncoming.i(TAG, "Next video to show in a notification: " + video);
		}
		video.isValid();
		return video;
	}
	
	/**
	 * Calculates the interval between notifications in milliseconds. Check the current
	 * right context via {@link com.sytatec.au.sdk.notification.RuleBasedTiming#rightContextForNotification()}
	 * 
	 * @return The notification interval in milliseconds.
	 */
	long calculateNotificationInterval() {
		// Stays -1 when the notification display is paused.
		long nextNotificationDelayMillis = -1;
		
		IncomingPreferencesSDK pref = (IncomingPreferencesSDK) mServiceBroker.getService("com.sytatec.au.preference.IncomingPreferencesSDK");
		if (isNotificationDisplayActive()){
			PolicyService policyService = (PolicyService) mServiceBroker.getService("com.sytatec.au.service.PolicyService");
			Policy policy = policyService.getPolicy();
	
			// A user-set interval takes precedence over the policy interval.
			Pair<Long, Long> userIntervalSeconds = pref.getUserNotificationInterval();
			if( userIntervalSeconds == null ) {
				Pair<Long,Long> policyIntervalSeconds = policy.getNotificationInterval();
				nextNotificationDelayMillis = delayFromInterval(policy, policyIntervalSeconds);
			} else {
				nextNotificationDelayMillis = delayFromInterval(policy, userIntervalSeconds);
			}
		}
		if( LogIncoming.SHOW_DEBUG ) {
			LogIncoming.i(TAG,"Interval between notifications: " + nextNotificationDelayMillis);
		}
		return nextNotificationDelayMillis;
	}
	
	/**
	 * Returns a pair that describes the interval between notification checks in seconds. 
	 * If the interval is not defined by the user locally, then the policy values are used. 
	 *  
	 * @return The currently set interval between notification checks in seconds.
	 */
	public Pair<Long,Long> getNotificationInterval() {
		IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) 
				mServiceBroker.getService("com.sytatec.au.preference.IncomingPreferencesSDK");
		
		Pair<Long,Long> interval = prefs.getUserNotificationInterval();		
		if( interval == null ) {
			PolicyService policyService = (PolicyService) mServiceBroker.getService("com.sytatec.au.service.PolicyService");
			Policy policy = policyService.getPolicy();
			interval = policy.getNotificationInterval();
		}
		
		return interval;
	}

	/**
	 * Returns either the first or second notification interval value based on the delay while idle
	 * configuration value and the current right context for notifications.
	 * 
	 * @param policy The notification policy
	 * @param intervalSeconds The interval pair in seconds
	 * @return The interval in milliseconds between notifications
	 */
	private long delayFromInterval(Policy policy, Pair<Long, Long> intervalSeconds) {
		long nextNotificationDelay = -1;
		
		// The second value is used only when the policy delays while idle and it is not the right
		// context.
		if (!policy.isDelayWhileIdle() || RuleBasedTiming.rightContextForNotification()){
			// Default timing when delay_while_idle is off or it is the right context for a notification
			nextNotificationDelay = intervalSeconds.first * 1000l;			
		} else{
			// Idle timing otherwise
			nextNotificationDelay = intervalSeconds.second * 1000l;
		}
		
		return nextNotificationDelay;
	}
	
	@Override
	public void configure() {
		// configure must run before the other methods, since it sets every field they rely on,
		// including mPrefs.
		mServiceBroker = ServiceBroker.getInstance();
		mDataService = (DataService) mServiceBroker.getService("com.sytatec.au.database.DataServiceSDK");
		mEventMgr = (EventManager) mServiceBroker.getService("com.sytatec.au.EventManager");
		// This listener is removed again in stop.
		mEventMgr.addEventListener(this, ServiceSubscription.SUBSCRIPTION_SERVICE_ID);
		mPrefs = (IncomingPreferencesSDK) mServiceBroker.getService("com.sytatec.au.preference.IncomingPreferencesSDK");
		mSensationService = (SensationService) mServiceBroker.getService("com.sytatec.au.sdk.analytics.sensation.SensationService");
	}
	
	@Override
	public void start() {
		// schedule the first notification check after the initial delay
		mServiceBroker.scheduleBroadcast(System.currentTimeMillis() + INITIAL_NOTIFICATION_CHECK_DELAY, ACTION_NOTIFICATION_CHECK);
	}
	
	@Override
	public void stop() {
		mEventMgr.removeEventListener(this);
	}
	
	public void notificationCleared(UnifiedVideoDescriptor video) {
		if( video != null ) {
			// This records the same thing as videoViewed but with 0 instead of 100, then restarts
			// scoring.
			mDataService.hasSeenVideoDatabase(video.getVideo_id(), System.currentTimeMillis(), true, 0);
			ScoringService scoringService = (ScoringService) mServiceBroker.getService("com.sytatec.au.service.scoring.ScoringService");
			scoringService.start();
		}
		// The last id is cleared even for a null video, so the next postNotification always treats
		// its candidate as new.
		mPrefs.setString(PREF_KEY_LAST_NOTIFICATION_VIDEO_ID, null);
	}

	public void videoViewed(UnifiedVideoDescriptor video) {
		if( video != null ) {
			mDataService.hasSeenVideoDatabase(video.getVideo_id(), System.currentTimeMillis(), true, 100);
			ScoringService scoringService = (ScoringService) mServiceBroker.getService("com.sytatec.au.service.scoring.ScoringService");
			scoringService.start();
		}
	}

	/**
	 * Returns the next timestamp for a notification
	 * @return
	 */
	public long getNextNotificationTimeMs() {
		return mPrefs.getLong(PREFS_NEXT_NOTIFICATION_TIME, -1);
	}

	/**
	 * Is the display of the notifications active. 
	 */
	public boolean isNotificationDisplayActive() {
		// Notifications count as active unless they were explicitly paused.
		return mPrefs.getBool(PREFS_NOTIFICATION_DISPLAY_ACTIVE, true);
	}
	
	/**
	 * Set the display of notifications on/paused.
	 * @param displayNotifications
	 */
	public void setNotificationsActive(boolean displayNotifications) {
		mPrefs.setBool(PREFS_NOTIFICATION_DISPLAY_ACTIVE, displayNotifications);
	}
	
	/**
	 * Format and setup a notification to be sent to the Android OS
	 * @param notificationCandidate the video to show, replacing the currently showing one
	 */
	public void postNotification(UnifiedVideoDescriptor notificationCandidate) {
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		String lastVideoIdInNotification = mPrefs.getString(PREF_KEY_LAST_NOTIFICATION_VIDEO_ID,null);
		
		// Cancel previous notification
		if (!notificationCandidate.getVideo_id().equals(lastVideoIdInNotification)){
			if (lastVideoIdInNotification != null){
				UnifiedVideoDescriptor lastVideoInNotification = mDataService.getVideo(lastVideoIdInNotification);
				if (lastVideoIdInNotification != null && lastVideoInNotification != null){
      				// This cancels by the previous video's download id, cast to int, which must
      				// match the id it was posted with below.
      				notificationManager.cancel((int) lastVideoInNotification.getDownloadId());
      			}
			}	
			
			// Only a positive download id is stored. Otherwise the previous id stays in place.
			if( notificationCandidate.getDownloadId() > 0 ) {
				// Store the id of the current notification video
				mPrefs.setString( PREF_KEY_LAST_NOTIFICATION_VIDEO_ID, notificationCandidate.getVideo_id());
			}
			
			Class<? extends PVNotification> notificationClass = (Class<? extends PVNotification>) 
						mPrefs.getClass("NOTIFICATION_TARGET", null);
			// The last-video id may already have been updated above, even though nothing is posted
			// here.
			if( notificationClass == null ) {
				if (LogIncoming.SHOW_DEBUG)
					LogIncoming.w(TAG, "Notification class is not defined. Unable to display notifications");
				return;
			}
			
			try {
				// newInstance needs a public no-argument constructor on the configured class.
				PVNotification pvnNotification = notificationClass.newInstance();
				Notification androidNotification = pvnNotification.createNotification(notificationCandidate, mContext);
				
				// The download id serves as notification id
				int notification_id = (int) notificationCandidate.getDownloadId();
				postNotification(notification_id, androidNotification);
				
				recordNotificationShownSensation(notificationCandidate);
				mEventMgr.postEvent( EventTypes.NOTIFICATION_POSTED, 1, notificationCandidate);
			} catch (Exception e) {
				LogIncoming.e(TAG, "Failed to instantiate notification "+notificationClass.getName(), e);
				// Nothing was shown, so the candidate must not count as the video in the notification.
				mPrefs.setString( PREF_KEY_LAST_NOTIFICATION_VIDEO_ID, lastVideoIdInNotification);
			}
		}
	}
	
	
	private void recordNotificationShownSensation(UnifiedVideoDescriptor notificationCandidate) {
		SensationBuilder builder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_RICH_NOTIFICATION_SHOWN_EVENT);
		builder.addTimestampSeconds(SensationBuilder.ISDK_RICH_NOTIFICATION_SHOWN.TIMESTAMP)
				.addLocalId(notificationCandidate.getLocalId())
				.addConversionId(notificationCandidate.getConversionId())
				.addField(SensationBuilder.ISDK_RICH_NOTIFICATION_SHOWN.VIDEO_ID, notificationCandidate.getVideo_id());

		builder.userPresenceKnown = false;
		mSensationService.recordSensationWithContextInformation(builder, mSensationService.getDefaultContextTypesForSensations());
	}
	
	
	
	public PendingIntent buildTargetIntent(UnifiedVideoDescriptor video) {
		// Without a local file there is nothing to play. Callers get null and must handle it.
		if (video.getLocalUri() == null) {
			if (LogIncoming.SHOW_DEBUG)
				LogIncoming.w(TAG, "Video file location is missing. Not playing video " + video);
			return null;
		}
		
		Intent intent = null;
		Class<?> notificationTarget = mPrefs.getClass("VIDEO_PLAYER", null);
		if( notificationTarget != null ) {
			intent = new Intent( mContext, notificationTarget);
			Bundle bundle = new Bundle();
			bundle.putParcelable(PushVideoNotificationService.EXTRA_VIDEO, new EncodableParcelable<UnifiedVideoDescriptor>(video));
			intent.putExtras(bundle);
			
			// NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
			// and NO_HISTORY keep the player from stacking or staying in the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
					| Intent.FLAG_ACTIVITY_CLEAR_TASK 
					| Intent.FLAG_ACTIVITY_NO_HISTORY);
		} else {
			
		    // Get the video file location
			File file = video.getVideoFile();
			
			// With no player class configured, the file is handed to the system viewer as
			// video/mp4.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile( file ), "video/mp4");
		}
		// FLAG_CANCEL_CURRENT makes the new extras take effect. A PendingIntent with the same
		// request code and an equal intent is replaced, because extras are not part of that match.
		PendingIntent contentIntent = PendingIntent.
				getActivity(mContext, (int)video.getDownloadId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		return contentIntent;
	}
	
	public PendingIntent buildCancelPendingIntent(UnifiedVideoDescriptor video) {
		Intent intent = new Intent( mContext, NotificationBroadcastReceiver.class );
		intent.setAction(NotificationBroadcastReceiver.ACTION_NOTIFICATION_CLEARED);
		
		Bundle bundle = new Bundle();
		bundle.putParcelable(PushVideoNotificationService.EXTRA_VIDEO, new EncodableParcelable<UnifiedVideoDescriptor>(video));
		intent.putExtras(bundle);
		
		// Request code 0 is shared by every video, so each call replaces the previous cancel
		// intent and its video extra.
		return PendingIntent.getBroadcast( mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private void postNotification(int notification_id, Notification notification) {		
		NotificationManager notificationManager = (NotificationManager)
	            mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
		if (notificationManager != null) {
        	notificationManager.notify(notification_id, notification);
        	if (LogIncoming.SHOW_DEBUG)
				LogIncoming.i(TAG, "Posted notification with id "+notification_id );
        } else {
        	LogIncoming.w(TAG, "Something happened to mNotificationManager - value null ...");
        }
	}
	
	@Override
	public Map<? extends Object, ? extends Object> serviceInfo() {
		HashMap<String,Object> serviceInfo = new HashMap<String,Object>();
		
		serviceInfo.put("Notification display on?", isNotificationDisplayActive());
		serviceInfo.put("Notification interval?", getNotificationInterval());
		serviceInfo.put("Next notification",getNextNotificationTimeMs());
		
		return serviceInfo;
	}

	@Override
	public void purge() {
		NotificationManager notificationManager = (NotificationManager)
	            mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		if (LogIncoming.SHOW_DEBUG)
			LogIncoming.w(TAG, "Purge - Notifications cancelled");
	}

}
