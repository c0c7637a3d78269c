package com.sytatec.au.foundation.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sytatec.au.foundation.Pair;
import com.sytatec.au.foundation.account.Project;
import com.sytatec.au.foundation.database.Quality;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.Map;

import org.json.JSONException;

/**
 * 
 * Preference management class.
 * 
 */
public class IncomingPreferencesSDK implements IncomingServiceInterface {
	private static final String TAG = IncomingPreferencesSDK.class.getName();

	/**
	 * All state is static, so every instance and every static method shares one store and one
	 * editor.
	 */
	private static IncomingPreferencesSDK sInstance;

	/**
	 * The store is opened on first access by checkStatePreference, not in init.
	 */
	private static SharedPreferences sSharedPreferences = null;
	private static SharedPreferences.Editor sEditor;
	private static final String PREFS = "PREFS_INCOMING";

	private static final String ACCESS_TOKEN = "access_token";
	private static final String DOMAIN = "domain";
	private static final String MORE_FEED_URI = "lastlink";
	private static final String SUBSCRIPTION_ID = "subscription_id";
	private static final String LASTSCORINGTIME = "LASTSCORINGTIME";

	/** The key for the user's chosen project */
	public static final String PROJECT_KEY = "project_key";
	/** The key for the available projects */
	private static final String AVAILABLE_PROJECTS_KEY = "available_projects";

	private static final String NOTIFICATION_USER_INTERVAL_MAX = "notification_user_interval_max";

	private static final String NOTIFICATION_USER_INTERVAL_MIN = "notification_user_interval_min";

	/**
	 * init must run before any accessor, because checkStatePreference and getQuality read this
	 * context.
	 */
	private static Context sContext;

	private static final String DISPLAY_SIZE_MIN = "DISPLAY_SIZE_MIN";

	/**
	 * A repeated call replaces the context but keeps the first instance and any store already
	 * opened.
	 */
	public static void init(Context context, String referrer) {
		sContext = context;
		if (sInstance == null) {
			sInstance = new IncomingPreferencesSDK();
		}
	}

	public static IncomingPreferencesSDK getInstance() {
		return sInstance;
	}

	/**
	 * The store is opened once and a single editor is kept. Every setter commits through it, so
	 * each write is persisted synchronously.
	 */
	private static void checkStatePreference() {
		if (sSharedPreferences == null) {
			sSharedPreferences = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			sEditor = sSharedPreferences.edit();
		}
	}

	/**
	 * @return the default stored MoreFeedUri
	 */
	public String getFeedMoreUri() {
		checkStatePreference();
		return sSharedPreferences.getString(MORE_FEED_URI, "");
	}

	/**
	 * @return the current quality settings for the required prefetch. If no setting already exists store one.
	 */
	public static Quality getQuality() {
		// This setting lives in the default shared preferences, not in PREFS, so clear() leaves it
		// in place.
		String currentQuality = PreferenceManager.getDefaultSharedPreferences(
				sContext).getString("Quality Prefetch", null); //$NON-NLS-1$
		if (currentQuality == null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(sContext);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("Quality Prefetch",
					Quality.getQualityForResolution(getDisplaySize()).getFormat());
			editor.commit();

			currentQuality = Quality.getQualityForResolution(getDisplaySize()).getFormat();
		}
		return Quality.fromResolution(currentQuality);
	}

	/**
	 * Store the smallest display size of all the screens on the device.
	 * 
	 * @param displaySizeMin
	 *            minimum display size of all attached screens.
	 */
	public static void setDisplaySize(int displaySizeMin) {
		checkStatePreference();
		sEditor.putInt(DISPLAY_SIZE_MIN, displaySizeMin);
		sEditor.commit();
	}

	/**
	 * @return the lowest resolution of all screens attached to the device.
	 */
	public static int getDisplaySize() {
		checkStatePreference();
		return sSharedPreferences.getInt(DISPLAY_SIZE_MIN, 0);
	}

	public void setString(String key, String value) {
		checkStatePreference();
		sEditor.putString(key, value);
		sEditor.commit();
	}

	public String getString(String key, String defaultValue) {
		checkStatePreference();
		return sSharedPreferences.getString(key, defaultValue);
	}

	public void setClass(String key, Class<?> clazz) {
		checkStatePreference();
		// A null class stores a null string, which SharedPreferences treats as removing the key.
		sEditor.putString(key, clazz == null ? null : clazz.getName());
		sEditor.commit();
	}

	public Class<?> getClass(String key, Class<?> defaultValue) {
		checkStatePreference();
		// The default is passed as a name so it works as the fallback. The result is null when
		// neither a stored value nor a default exists, or when the named class cannot be loaded.
		String className = sSharedPreferences.getString(key, defaultValue == null ? null : defaultValue.getName());
		Class<?> clazz = null;
		if (className == null) {
			return null;
		}
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.w(TAG, "Unable to instantiate class", e);
			}
		}
		return clazz;
	}

	public void setLong(String key, Long value) {
		checkStatePreference();
		// The value is unboxed, so a null Long throws a NullPointerException.
		sEditor.putLong(key, value);
		sEditor.commit();
	}

	public long getLong(String key, long defaultValue) {
		checkStatePreference();
		return sSharedPreferences.getLong(key, defaultValue);
	}

	public void setBool(String key, boolean value) {
		checkStatePreference();
		sEditor.putBoolean(key, value);
		sEditor.commit();
	}

	public boolean getBool(String key, boolean defaultValue) {
		checkStatePreference();
		return sSharedPreferences.getBoolean(key, defaultValue);
	}

	/**
	 * @return a Pair of the minimum and maximum notification intervals set by
	 *         the user, or null if either is not set.
	 */
	public Pair<Long, Long> getUserNotificationInterval() {
		long min = getLong(NOTIFICATION_USER_INTERVAL_MIN, -1);
		long max = getLong(NOTIFICATION_USER_INTERVAL_MAX, -1);
		// -1 marks an unset value, and any negative value counts as unset. Both values must be
		// present to get a pair.
		if (min < 0 || max < 0) {
			return null;
		}
		return new Pair<Long, Long>(min, max);
	}

	/**
	 * Set how often we will attempt to check for notifications, or remove the
	 * setting if null is given.
	 * 
	 * @param userInterval
	 *            a Pair of times for the minimum and maximum intervals. the
	 *            first value of the Pair is the minimum time, and the second is
	 *            the maximum.
	 */
	public void setUserNotificationInterval(Pair<Long, Long> userInterval) {
		checkStatePreference();
		if (userInterval == null) {
			sEditor.remove(NOTIFICATION_USER_INTERVAL_MIN);
			sEditor.remove(NOTIFICATION_USER_INTERVAL_MAX);
		} else {
			// These are unboxed, so a null element throws. The order of min and max is not
			// checked.
			sEditor.putLong(NOTIFICATION_USER_INTERVAL_MIN, userInterval.first);
			sEditor.putLong(NOTIFICATION_USER_INTERVAL_MAX, userInterval.second);
		}
		sEditor.commit();
	}

	/** @return the stored access token */
	public static String getAccessTokenStatic() {
		checkStatePreference();
		// The result is null when the token was never set or was cleared by clearProjectInfo.
		return sSharedPreferences.getString(ACCESS_TOKEN, null);
	}
	
	/** @return the stored access token */
	public String getAccessToken() {
		return getAccessTokenStatic();
	}

	/**
	 * Store the access tokens to use from now on
	 * 
	 * @param accessToken
	 *            the access token to use for API requests
	 */
	public void setAccessToken(String accessToken) {
		checkStatePreference();
		sEditor.putString(ACCESS_TOKEN, accessToken);
		sEditor.commit();
	}

	/** @return the stored key of the chosen project */
	public String getProjectKey() {
		checkStatePreference();
		return sSharedPreferences.getString(PROJECT_KEY, null);
	}

	/** Store the selected project key */
	public void setProjectKey(String projectKey) {
		checkStatePreference();
		sEditor.putString(PROJECT_KEY, projectKey);
		sEditor.commit();
	}

	/** Store the details for the available projects */
	public void setProjects(Map<String, Project> projects) {
		if (LogIncoming.SHOW_DEBUG) {
			for (Project project : projects.values()) {
				LogIncoming.i(TAG, "Saving project: " + project);
			}
		}
		putMap(AVAILABLE_PROJECTS_KEY, projects);
	}

	public void putMap(String key, Map<String, ?> value) {
		checkStatePreference();
		// The map is wrapped so EncodingUtils can serialize it. On a JSONException the previous
		// value under the key is kept.
		EncodedMap<String, ?> encodedMap = new EncodedMap<>(value);
		try {
			String data = EncodingUtils.serialize(encodedMap);
			sEditor.putString(key, data);
			sEditor.commit();
		} catch (JSONException e) {
			LogIncoming.e(TAG, "Unable to encode preferences data", e);
		}

	}

	/**
	 * Retrieve the collection of projects. The project key should be one of the
	 * values in this collection, corresponding to
	 * {@link Project#getProjectKey()}
	 * 
	 * @see Project
	 * @see #getProjectKey()
	 * 
	 * @return the collection of projects. This is a map of a project key to the
	 *         project
	 */
	public Map<String, Project> getProjects() {
		// This is an unchecked cast. The result is null when nothing is stored or when decoding
		// fails.
		return (Map<String, Project>) getMap(AVAILABLE_PROJECTS_KEY, Project.class);
	}

	/**
	 * @param key
	 *            the preference key
	 * @param type
	 *            the type of the stored values
	 * @return the encodable map stored at the preference key
	 */
	public Map<String, ?> getMap(String key, Class<? extends Encodable> type) {
		checkStatePreference();
		Map<String, Object> map = null;
		String data = sSharedPreferences.getString(key, null);
		if (data != null) {
			try {
				map = EncodingUtils.deserializeMap(data, type);
			} catch (Exception e) {
				LogIncoming.e(TAG, "Unable to decode preferences data", e);
			}

		}
		return map;
	}

	/** @return the stored subscription id **/
	public long getSubscriptionId() {
		checkStatePreference();
		// -1 means no subscription, the same value clearProjectInfo writes.
		return sSharedPreferences.getLong(SUBSCRIPTION_ID, -1);
	}

	/** Purge all stored preferences, keeping the domain, player and notification target **/
	private void clear() {
		checkStatePreference();
		// These values are read before the clear wipes them. An unset domain comes back as
		// "endpoint_not_configured" and is written back as that string.
		Class<?> player = getClass("VIDEO_PLAYER", null);
		Class<?> notificationTarget = getClass("NOTIFICATION_TARGET", null);
		final String endpoint = getDomain();

		sEditor.clear();
		sEditor.commit();

		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.w(TAG, "Shared preferences cleared.");
		}
		setDomain(endpoint);
		setClass("VIDEO_PLAYER", player);
		setClass("NOTIFICATION_TARGET", notificationTarget);
	}

	/**
	 * Store the newly retrieved subscription id
	 * 
	 * @param subscriptionId
	 *            the subscription ID being used
	 */
	public void setSubscriptionId(long subscriptionId) {
		checkStatePreference();
		sEditor.putLong(SUBSCRIPTION_ID, subscriptionId);
		sEditor.commit();
	}

	/**
	 * Remove the project information (access token, subscription ID and project
	 * key) from the shared preferences, so that new project data can be put in.
	 */
	public void clearProjectInfo() {
		setSubscriptionId(-1);
		// With the token gone, requestPolicy sends nothing until a new token is stored.
		setAccessToken(null);
		setProjectKey(null);
	}

	/**
	 * Read the domain from the cached preferences
	 * 
	 * @return the currently set domain
	 */
	public String getDomain() {
		checkStatePreference();
		return sSharedPreferences.getString(DOMAIN, "endpoint_not_configured");
	}

	/**
	 * Set the domain in the cache.
	 * 
	 * @param newDomain
	 *            domain to be used
	 */
	public void setDomain(String newDomain) {
		checkStatePreference();
		sEditor.putString(DOMAIN, newDomain);
		sEditor.commit();
	}

	/**
	 * Save the moreFeedUri in the preferences
	 * 
	 * @param moreUri
	 */
	public void setFeedMoreUri(String moreUri) {
		checkStatePreference();
		sEditor.putString(MORE_FEED_URI, moreUri);
		sEditor.commit();
	}

	@Override
	public void configure() {
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public Map<? extends Object, ? extends Object> serviceInfo() {
		checkStatePreference();
		// This covers only the PREFS store; the quality setting is kept in the default
		// preferences.
		return sSharedPreferences.getAll();
	}

	@Override
	public void purge() {
		clear();
	}

	/**
	 * @return returns the latest time the service ran
	 */
	public static long getLastTimeServiceRanScoring() {
		checkStatePreference();
		// 0 means the scoring service has never been recorded as run.
		return sSharedPreferences.getLong(LASTSCORINGTIME, 0);
	}

	/**
	 * @param time
	 *            the last time the scoring service ran.
	 */
	public static void setLastTimeServiceRanScoring(long time) {
		checkStatePreference();
		sEditor.putLong(LASTSCORINGTIME, time);
		sEditor.commit();
	}
	
	public static int getServiceScoreIntervalNormal() {
		return 1800;
	}
}
