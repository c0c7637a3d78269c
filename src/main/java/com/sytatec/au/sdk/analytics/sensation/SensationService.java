/*
 * Records analytics events as rows in a local sensation table and periodically uploads the
 * finished ones. One-shot events are inserted at once, while paired events are inserted by a begin
 * call and later found by recording identifier and event type, still lacking an end time, then
 * updated with end data and an end time. The context-enriched variants first fetch device context
 * asynchronously and write the row only in the callback. After configure() wires the data service
 * and the response listener, start() begins a self-renewing timer. On each run with Wi-Fi and an
 * access token, the timer posts the end data of completed rows as a JSON array and remembers their
 * ids; the upload-success event then applies returned conversion ids to stored videos and deletes
 * those rows.
 */
package com.sytatec.au.sdk.analytics.sensation;

import android.content.ContentValues;
import android.database.Cursor;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.context.ContextCollectionService;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.encodable.RawString;
import com.sytatec.au.foundation.network.ErrorResponse;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.Hardware;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.prefetch.VideoMetaData;
import com.sytatec.pvnsdk.VideoPlaybackEventService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Takes part in the service lifecycle of the broker and receives sensation upload results through
 * onEvent.
 */
public class SensationService implements IncomingServiceInterface, EventListener {

	private static final String TAG = SensationService.class.getSimpleName();
	/**
	 * Table used by every insert, update, query, delete and purge in this class.
	 */
	public static final String SENSATION_TABLE_NAME = "newsensation";

	private ServiceBroker mServiceBroker;
	private DataService mDataService;
	private EventManager mEventManager;
	private Policy mPolicy;
	/**
	 * Last extraction time per sensation id in milliseconds, read by shouldExtractNow and exposed
	 * by serviceInfo; an id with no entry counts as never extracted.
	 */
	private Map<Integer, Long> mLastExtractionTimesMs = new HashMap<Integer, Long>();
	/**
	 * Floor in seconds for the upload timer: a smaller policy interval is raised to this value.
	 */
	private final static int MINIMUM_EXTRACTION_INTERVAL = 10;
	/**
	 * Single-threaded, so scheduled uploads run one at a time and off the caller's thread.
	 */
	private ScheduledExecutorService mScheduler;
	/**
	 * Context types used for video completions, filled once in the constructor.
	 */
	private List<ContextCollectionService.ISDK_CONTEXT_TYPE> mDefaultContextTypesToRefresh;
	/**
	 * Ids of the rows in the most recently posted batch; replaced on each post and deleted when a
	 * success response is processed.
	 */
	private List<String> mUploadedSensationIds = new ArrayList<String>();

	public SensationService() {
		mServiceBroker = ServiceBroker.getInstance();
		mScheduler = Executors.newScheduledThreadPool(1);

		mDefaultContextTypesToRefresh = new ArrayList<ContextCollectionService.ISDK_CONTEXT_TYPE>();
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WIFI_STATE);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WIFI_BSSID);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WIFI_SSID_MD5);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WWAN_TYPE);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WWAN_STATE);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WWAN_ID);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_GEOHASH);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_ACTIVITY);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_ORIENTATION);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_BATTERY);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_CHARGING);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_HEADPHONES);
		mDefaultContextTypesToRefresh.add(ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_USER_PRESENCE);

	}

	/**
	 * Returns the live list rather than a copy, so a caller that modifies it changes the defaults
	 * used by later video completions.
	 */
	public List<ContextCollectionService.ISDK_CONTEXT_TYPE> getDefaultContextTypesForSensations() {
		return mDefaultContextTypesToRefresh;
	}

	@Override
	public void configure() {
		// Must run before start() and before any recording call, since every database access goes
		// through mDataService.
		mDataService = (DataService) mServiceBroker.getService("com.sytatec.au.database.DataServiceSDK");
		mEventManager = mServiceBroker.getEventManager();

		// listen for sensation upload responses
		mEventManager.addEventListener(this, HttpRestClient.ServiceSensation.SERVICE_SENSATION);
	}
	
	@Override
	public void start() {

		scheduleNextDataExtraction();

	}

	@Override
	public void stop() {
		// Only the listener is removed, so upload responses that arrive afterwards are not handled
		// by this service.
		mEventManager.removeEventListener(this);
	}


	/**
	 * Inserts one row right away, stamped with the current wall-clock time in milliseconds.
	 */
	public void recordSensation(Map<String, ? extends Object> data, int eventType) {


		Sensation sensation = new Sensation(eventType, data, System.currentTimeMillis());
		addSensation(sensation);
	}


	/**
	 * Asynchronous: nothing is written until the context service calls back, and the caller's data
	 * map then gains a context entry before it is stored. userPresent is passed straight through
	 * to the context fetch.
	 */
	public void recordSensationWithContextInformation(final Map<String, Object> data, final int eventType, final List<ContextCollectionService.ISDK_CONTEXT_TYPE> contextTypes, final boolean userPresent) {

		// Checked before any fetch, so a missing list fails on the calling thread rather than
		// inside the callback.
		if (contextTypes == null) {
			throw (new IllegalArgumentException("Context types not specified."));
		}

		ContextCollectionService contextCollectionService = (ContextCollectionService) mServiceBroker.getService("com.sytatec.au.foundation.context.ContextCollectionService");

		contextCollectionService.fetchContextData(contextTypes, new ContextCollectionService.ContextResult() {
			@Override
			public void onContextValuesFetched(Map<ContextCollectionService.ISDK_CONTEXT_TYPE, Object> contextResult) {

				Map<String, Object> sensationData = sensationWithContextCommon(data, contextResult, contextTypes);

				recordSensation(sensationData, eventType);
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.d(TAG, "Sensation " + eventType + "recorded with context information: "+sensationData);
				}
			}
		}, userPresent);
	}

	public void recordSensationWithContextInformation(SensationBuilder builder, List<ContextCollectionService.ISDK_CONTEXT_TYPE> contextTypes) {
		// The builder's userPresenceKnown flag serves as the userPresent argument of the fetch.
		recordSensationWithContextInformation(builder.sensationData(), builder.eventType(), contextTypes, builder.userPresenceKnown);
	}


	public void recordSensation(SensationBuilder builder) {
		this.recordSensation(builder.sensationData(), builder.eventType());
	}

	/**
	 * Inserts a row keyed by recordingIdentifier and eventType; completeSensation can find it only
	 * while its end time column is null.
	 */
	public void beginSensation(Map<String, ? extends Object> startData, int eventType, String recordingIdentifier) {

		Sensation sensation = new Sensation(eventType, recordingIdentifier, startData, System.currentTimeMillis());
		addSensation(sensation);
	}

	public void beginSensation(SensationBuilder builder, String key) {

		beginSensation(builder.sensationData(), builder.eventType(), key);
	}

	/**
	 * Returns null when no open row matches, or when the matching row could not be read.
	 */
	public Map<String, ? extends Object> startDataForSensation(String recordingIdentifier, int eventType) {

		Sensation sensation = sensationForRecordingIdentifier(recordingIdentifier, eventType);
		return ((sensation == null) ? null : sensation.getStartData());
	}

	/**
	 * The caller's endData map gains an event_type entry. Setting the end time means the row no
	 * longer matches the open-row query, so a second completion with the same identifier finds
	 * nothing, and the row becomes eligible for upload, which selects rows whose end time is set.
	 * Without a matching open row nothing is written.
	 */
	public void completeSensation(Map<String, Object> endData, int type, String recordingIdentifier) {

		Sensation savedSensation = sensationForRecordingIdentifier(recordingIdentifier, type);
		if (savedSensation != null) {

			endData.put("event_type", type);
			savedSensation.setEndData(endData);
			savedSensation.setEndTime(System.currentTimeMillis());
			try {

				// Only the row that was found is updated.
				mDataService.updateByColumnSelection(SENSATION_TABLE_NAME, savedSensation.buildContentValues(), Sensation.SensationTableColumn.ID.getColumnName(), String.valueOf(savedSensation.getId()));
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.i(TAG, "Completed sensation " + type + " for " + recordingIdentifier);
					LogIncoming.d(TAG, "Completed sensation detail:" + savedSensation);
				}
			} catch (JSONException e) {
				LogIncoming.e(TAG, "Failed to serialize sensation data to JSON", e);
			}

		} else if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.w(TAG, "Unable to complete sensation. No initial record for sensation " + type + " with identifier " + recordingIdentifier);
		}
	}

	public void completeSensationUsingBuilder(SensationBuilder builder, String sensationId) {
		completeSensation(builder.sensationData(), builder.eventType(), sensationId);
	}

	/**
	 * As with the record variant, the work happens in the callback; here the builder's data map
	 * receives the context entry and is then completed.
	 */
	public void completeSensationWithContextInformation(final SensationBuilder builder, final String recordingIdentifier, List<ContextCollectionService.ISDK_CONTEXT_TYPE> contextTypes) {

		ContextCollectionService contextCollectionService = (ContextCollectionService) mServiceBroker.getService("com.sytatec.au.foundation.context.ContextCollectionService");

		contextCollectionService.fetchContextData(contextTypes, new ContextCollectionService.ContextResult() {
			@Override
			public void onContextValuesFetched(Map<ContextCollectionService.ISDK_CONTEXT_TYPE, Object> contextResult) {

				Map<String, Object> sensationData = sensationWithContextCommon(builder.sensationData(), contextResult, mDefaultContextTypesToRefresh);

				completeSensation(sensationData, builder.eventType(), recordingIdentifier);
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.d(TAG, "Sensation " + builder.eventType() + " completed with context information: "+sensationData);
				}
			}
		}, builder.userPresenceKnown);
	}

	/**
	 * Builds a context map keyed by each type's API parameter name, going over the types actually
	 * present in contextData, and stores it in data under "context". The returned map is the same
	 * object passed in as data. For example, a result with battery and activity entries yields a
	 * context map with two keys, the activity value itself being a map from activity API names to
	 * their Double values.
	 */
	private Map<String, Object> sensationWithContextCommon(Map<String, Object> data, Map<ContextCollectionService.ISDK_CONTEXT_TYPE, Object> contextData, List<ContextCollectionService.ISDK_CONTEXT_TYPE> contextTypes) {

		Map<String, Object> sensationContextData = new HashMap<String, Object>();

		for (ContextCollectionService.ISDK_CONTEXT_TYPE contextType : contextData.keySet()) {

			if (contextType == ContextCollectionService.ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_ACTIVITY) {

				// api name doesn't match platform map keys. so regenerate the map with correct keys...
				Map<ContextCollectionService.ISDK_ACTIVITY_TYPE, Double> activityData = (Map<ContextCollectionService.ISDK_ACTIVITY_TYPE, Double>) contextData.get(contextType);
				Map<String, Double> sensationActivityData =  new HashMap<String, Double>();

				for (ContextCollectionService.ISDK_ACTIVITY_TYPE activityType : activityData.keySet()) {
					sensationActivityData.put(activityType.getApiParameterName(), activityData.get(activityType));
				}

				sensationContextData.put(contextType.getApiParameterName(), sensationActivityData);
			} else {
				sensationContextData.put(contextType.getApiParameterName(), contextData.get(contextType));
			}
		}

		data.put("context", sensationContextData);
		return data;
	}


	// convenience function to begin a video sensation using vdo descriptor
	public void beginSensation39(UnifiedVideoDescriptor video) {

		// Checked up front because the video id is used both as a field and as the recording
		// identifier.
		if (video == null){
			throw new IllegalArgumentException("Video must not be null");
		}

		SensationBuilder builder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_PLAY_EVENT);
		builder.addField(SensationBuilder.ISDK_VIDEO_PLAY.VIDEO_ID, video.getVideo_id())
				.addTimestampSeconds(SensationBuilder.ISDK_VIDEO_PLAY.TIMESTAMP)
				.addLocalId(video.getLocalId())
				.addConversionId(video.getConversionId());

		// The video id doubles as the recording identifier, which completeSensation39 uses to find
		// this row again.
		beginSensation(builder, video.getVideo_id());
	}

	// convenience function to complete a video sensation - merges video meta data and existing sensation data into new sensation
	public void completeSensation39(UnifiedVideoDescriptor video, SensationBuilder completionBuilder, VideoPlaybackEventService.VIDEO_PLAYBACK_COMPLETION_ACTION watchAction) {


		// Lookups use the same event type and video id as beginSensation39, so a video that was
		// never begun is only logged.
		int eventType = SensationBuilder.SensationTypes.ISDK_VIDEO_PLAY_EVENT.getSensationCode();
		String recordingIdentifier = video.getVideo_id();
		Map<String, ? extends Object> startData = startDataForSensation(recordingIdentifier, eventType);
		if (startData != null) {
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.i(TAG, "sens 39 start data: " + startData);
			}

			// Start data is merged first; ids, watch action and duration are added after it.
			completionBuilder.addFieldsFromMap(startData);

			// Only set the timestamp if it was not set at the start of the sensation
			int viewStartTimeSeconds = (Integer) startData.get(SensationBuilder.ISDK_VIDEO_PLAY.TIMESTAMP.getApiKey());
			// The start timestamp is unboxed from the start data, so it must be present as an
			// Integer; a zero value counts as unset and is replaced with the current time.
			if (viewStartTimeSeconds == 0) {
				completionBuilder.addTimestampSeconds(SensationBuilder.ISDK_VIDEO_PLAY.TIMESTAMP);
			}

			// ensures that the video descriptor IDs are up to date and consistent with the data passed in to this method
			completionBuilder.addLocalId(video.getLocalId()).addConversionId(video.getConversionId());

			// watch action is sent as the ordinal of the completion action
			completionBuilder.addField(SensationBuilder.ISDK_VIDEO_PLAY.WATCH_ACTION, watchAction.ordinal());

			// Duration is added only when metadata can be found for the video.
			VideoMetaData videoInfo = PushVideoDownloadService.getMetaDataFromVideo(video);
			if (videoInfo != null) {
				completionBuilder.addField(SensationBuilder.ISDK_VIDEO_PLAY.VIDEO_DURATION, videoInfo.getDurationSeconds());
			}

			// With this set, true is passed as userPresent to the context fetch below.
			completionBuilder.userPresenceKnown = true;
			// Completion is asynchronous; the row is updated once the context arrives.
			completeSensationWithContextInformation(completionBuilder, recordingIdentifier, getDefaultContextTypesForSensations());

		} else {
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.w(TAG, "Unable to complete sensation 39. No start data for " + video.getVideo_id());
			}
		}


	}

	/**
	 * A JSON serialization failure is logged and the sensation is dropped, not retried.
	 */
	private void addSensation(Sensation sensation) {

		try {
			ContentValues sensationValues = sensation.buildContentValues();
			mDataService.insertContentValues(SENSATION_TABLE_NAME, sensationValues);
		} catch (JSONException e) {
			LogIncoming.e(TAG, "Failed to serialize sensation data to JSON", e);
		}
	}

	/**
	 * If the same identifier was begun twice for one type, the first row the query returns is the
	 * one used.
	 */
	private Sensation sensationForRecordingIdentifier(String recordingIdentifier, int eventType) {

		Sensation sensation = null;

		// Match on both the recording identifier and the event type, among the rows not yet completed
		String whereClause = Sensation.SensationTableColumn.RECORDING_IDENTIFIER.getColumnName() + " = ? AND " + Sensation.SensationTableColumn.EVENT_TYPE.getColumnName() + " = ? AND "
				+ Sensation.SensationTableColumn.END_TIME.getColumnName() + " IS NULL";
		Cursor cursor = mDataService.queryAllColumns(SENSATION_TABLE_NAME, whereClause, new String[] {recordingIdentifier, String.valueOf(eventType)});
		// Only the first row is read, and the cursor is closed whether or not a row matched or
		// parsing failed.
		if (cursor.moveToFirst()) {

			try {
				// A row that cannot be turned into a Sensation is logged and treated as absent, so
				// null is returned.
				sensation = new Sensation(cursor);

				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.d(TAG, "Found sensation for identifier " + recordingIdentifier + ": " + sensation);
				}
			} catch (Exception e) {
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.e(TAG, "Sensation requested by identifier " + recordingIdentifier + "does not exist");
				}
			}
		}

		cursor.close();
		return sensation;

	}

	/**
	 * Reads the policy afresh each time, so a changed interval applies from the next scheduling;
	 * the policy is also kept in mPolicy for shouldExtractNow.
	 */
	private void scheduleNextDataExtraction() {

		PolicyService policyService = (PolicyService) mServiceBroker.getService("com.sytatec.au.service.PolicyService");
		mPolicy = policyService.getPolicy();

		final int smallestExtractionIntervalSeconds = mPolicy.getSmallestExtractionIntervalSeconds();
		// For example, a policy interval of 5 seconds gives 10, and 60 gives 60.
		final int nextExtraction = (smallestExtractionIntervalSeconds < MINIMUM_EXTRACTION_INTERVAL ? MINIMUM_EXTRACTION_INTERVAL : smallestExtractionIntervalSeconds);

		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.d(TAG, "Scheduling next sensation extraction in " + nextExtraction + " seconds");
		}

		// One-shot task; the repeat comes from uploadSensations(true) calling back here, so each
		// cycle is scheduled only after the previous upload attempt has finished.
		mScheduler.schedule(new Runnable() {
			@Override
			public void run() {
				uploadSensations(true);
			}
		}, nextExtraction, TimeUnit.SECONDS);

	}

	// Logs all stored sensations (debug only)
	public void printSensations() {
		// The whole body is guarded, so in non-debug builds no query is made.
		if (LogIncoming.SHOW_DEBUG) {
			Cursor cursor = mDataService.queryAllColumns(SENSATION_TABLE_NAME, null, null);
			int sensationCount = cursor.getCount();
			try {
				if (sensationCount < 1) {
					if (LogIncoming.SHOW_DEBUG) {
						LogIncoming.i(TAG, "No sensations in DB");
					}
				} else {
					LogIncoming.i(TAG, sensationCount+" sensations stored in DB (logged at debug level)");

					// moveToNext from the cursor's initial position visits every row, starting
					// with the first.
					while (cursor.moveToNext()) {
						Sensation sensation = new Sensation(cursor);
						LogIncoming.d(TAG, sensation.toString());
					}
				}
			} catch (Exception e) {
				LogIncoming.e(TAG, "Error reading sensations from DB:", e);
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * The timer passes true so the chain continues; passing false makes a single attempt without
	 * scheduling another.
	 */
	public void uploadSensations(boolean scheduleNextExport) {

		Hardware hardware = (Hardware) mServiceBroker.getService("com.sytatec.au.tool.Hardware");

		boolean isWifiAvailable = hardware.isWifiConnected();

		// Without Wi-Fi nothing is read or posted, and the rows stay for a later cycle.
		if (isWifiAvailable == true) {

			printSensations();

			// Only rows whose end time is set, that is completed ones, are selected.
			Cursor cursor = mDataService.queryForNonNullRows(SENSATION_TABLE_NAME, Sensation.SensationTableColumn.END_TIME.getColumnName());
			int sensationCount = cursor.getCount();
			if (sensationCount < 1) {
				cursor.close();
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.d(TAG, "No sensations to upload");
				}
			} else {
				// The sensor list is a JSON array. For example, two rows A and B give [A,B].
				StringBuilder sens = new StringBuilder("[");
				List<String> sensationToUpload = new ArrayList<String>();
				List<String> uploadedIds = new ArrayList<String>();
				boolean isFirst = true;
				while (cursor.moveToNext()) {

					if (isFirst == false) {
						sens.append(",");
					}

					isFirst = false;

					try {
						// Columns are read by enum ordinal, which assumes the cursor's column
						// order matches the declaration order of SensationTableColumn.
						String endData = cursor.getString(Sensation.SensationTableColumn.END_DATA.ordinal());
						sensationToUpload.add(endData);
						sensationToUpload.add(endData);
						sens.append(endData);
						// The id is added last, so if either read throws, the row's id is not
						// recorded and the row is not deleted after a successful upload.
						uploadedIds.add(cursor.getString(Sensation.SensationTableColumn.ID.ordinal()));

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				cursor.close();
				sens.append("]");


			//extract the access token
			IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) mServiceBroker.getService("com.sytatec.au.preference.IncomingPreferencesSDK");
			String accessToken = prefs.getAccessToken();

			// The token is read on every upload; without one nothing is posted and
			// mUploadedSensationIds keeps its previous value.
			if (accessToken == null || accessToken.isEmpty()) {
					if (LogIncoming.SHOW_DEBUG) {
						LogIncoming.i(TAG, "Skipping sensation upload - no access token");
					}
				} else {

					// Set before posting so that the success handler deletes exactly this batch.
					mUploadedSensationIds = uploadedIds;
					SensationApiRequest apiRequest = new SensationApiRequest(accessToken, new RawString(sens.toString()));
					HttpRestClient httpClient = (HttpRestClient) mServiceBroker.getService("com.sytatec.au.network.HttpRestClient");
					// The outcome is delivered later through onEvent under SERVICE_SENSATION.
					httpClient.makePostRequest(apiRequest);
				}
			}
		} else if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.d(TAG, "Skipping sensation extraction because wifi is not available");
		}

		// Reached whichever branch ran above, so the chain continues through missing Wi-Fi, an
		// empty table and a missing token alike.
		if (scheduleNextExport) {
			// schedule the next extraction
			scheduleNextDataExtraction();
		}

	}







	/**
	 * Decides whether a sensation id is due: Wi-Fi or an any-network policy is needed first, then
	 * immediate ids always pass, ids with no recorded time pass, and others pass once strictly
	 * more than their interval has elapsed. For example, with a 30-second interval and a last time
	 * of 1000 ms, now = 31000 gives false and 31001 gives true. Relies on mPolicy, which
	 * scheduleNextDataExtraction sets.
	 */
	private boolean shouldExtractNow(int sensationId, long now, boolean isWifiConnected) {

		boolean shouldExtract = false;

		// does the policy allow on any network?
		if (isWifiConnected || mPolicy.shouldExtractOnAnyNetwork(sensationId)) {

			// are we interested in extracting now?

			// immediate always extracts
			if (mPolicy.isImmediate(sensationId)) {
				shouldExtract = true;
			} else {

				Long lastExtractionTime = mLastExtractionTimesMs.get(sensationId);
				if (lastExtractionTime == null) {

					// first time - always extract
					shouldExtract = true;
				} else {

					// if we are beyond the extraction interval, extract.

					int interval = 1000 * mPolicy.getExtractionIntervalSeconds(sensationId);
					// Seconds from the policy are converted to milliseconds to match now and the
					// stored times.
					shouldExtract = (now - lastExtractionTime) > interval;
				}
			}
		}

		return shouldExtract;
	}

	/**
	 * Expects the decoded response to hold a "sensation" map with an Integer "receipt"; a missing
	 * map or receipt throws, and onEvent catches it before any row is deleted.
	 */
	@SuppressWarnings("unchecked")
	void processSensationResponse(Map<String, Map<String, Object>> response) {

		Map<String, Object> sensationResponse = response.get("sensation");
		int receipt = (Integer) sensationResponse.get("receipt");
		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.d(TAG, "Sensation receipt = " + receipt);
		}

		// process conversion ids
		Map<String, Long> conversionIdMapping = (Map<String, Long>) sensationResponse.get("cid");
		// The cid map is optional; each key is a local video id as a string and each value a
		// number.
		if (conversionIdMapping != null) {
			for (String localId : conversionIdMapping.keySet()) {

				Object cidValue = conversionIdMapping.get(localId);
				// Cast through Number so that either an Integer or a Long from the decoder yields
				// a long.
				Long cid = ((Number) cidValue).longValue();

				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.d(TAG, "Received conversion id mapping" + localId + " --> " + cid);
				}

				// get this video from downloads table
				UnifiedVideoDescriptor video = mDataService.getVideoWithLocalId(Integer.valueOf(localId));
				// Integer.valueOf above throws on a non-numeric key, which stops the whole
				// response before deletion; a numeric id with no stored video is only logged.
				if (video != null) {
					video.setConversionId(cid);
					mDataService.saveVideo(video);
				} else {
					if (LogIncoming.SHOW_DEBUG) {
						Map<String,? extends UnifiedVideoDescriptor> videos = mDataService.getAllDownloadedVideos();
						LogIncoming.e(TAG, videos.toString());
						LogIncoming.e(TAG, "No video in DB for local id: " + localId);
					}
				}

			}
		}
		// Rows are removed only after a response has been processed without error. Only the rows
		// sent in the upload are deleted; those completed while it was in flight stay for the next.
		for (String id : mUploadedSensationIds) {
			// Each id is deleted on its own, matched on the ID column.
			mDataService.deleteByColumnSelection(SENSATION_TABLE_NAME, Sensation.SensationTableColumn.ID.getColumnName(), id);
		}
	}

	/**
	 * Handles only SERVICE_SENSATION events; other services and actions are ignored.
	 */
	@Override
	public void onEvent(int service, int action, Object data) {

		switch(service) {


			case HttpRestClient.ServiceSensation.SERVICE_SENSATION: {
				switch (action) {
					case HttpRestClient.ServiceSensation.SENSATION_UPLOAD_SUCCESS:
						if (LogIncoming.SHOW_DEBUG) {
							LogIncoming.i(TAG, "Sensation upload " + data);
						}
						// On success, data is the JSON response text; a decode or processing
						// failure is printed and mUploadedSensationIds is left as it is.
						try {
							// process successful response...
							Map payload = EncodingUtils.deserializeMap((String) data,null);
							processSensationResponse(payload);
						} catch (Exception e) {
							e.printStackTrace();
						}


						break;
					// On failure no rows are deleted, so the same completed rows are selected
					// again by a later upload.
					case HttpRestClient.ServiceSensation.SENSATION_UPLOAD_FAILED:

						if (LogIncoming.SHOW_DEBUG) {
							// data is cast to ErrorResponse only for logging.
							ErrorResponse error = (ErrorResponse)data;
							LogIncoming.w(TAG, "Sensation upload failed. " + error);
						}
					default:
						break;
				}
			}

			default:
				break;
		}


	}

	@Override
	public Map<? extends Object, ? extends Object> serviceInfo() {
		Map<String, Object> serviceInfo = new HashMap<String, Object>();
		// The map itself is exposed, not a snapshot of it.
		serviceInfo.put("last extraction", mLastExtractionTimesMs);
		return serviceInfo;
	}

	@Override
	public void purge() {

		// Removes the sensation table through the data service, so open and completed rows alike
		// are lost.
		mDataService.deleteTable(SENSATION_TABLE_NAME);
		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.w(TAG, "Purge - Deleted sensation data");
		}

	}
}
