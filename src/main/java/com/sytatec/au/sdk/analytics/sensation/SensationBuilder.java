package com.sytatec.au.sdk.analytics.sensation;

import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SensationBuilder is a tool for creating multiple types Sensations. The attributes of a sensation are a key value pair, with the key being a {@link SensationAttribute}.<br>
 * The following example shows how you would create a Sensation for a user clicking on a video thumbnail.<br>
 * {@code new SensationBuilder(SensationTypes.ISDK_VIDEO_PLAY_EVENT) <br>
 * .addField(ISDK_VIDEO_PLAY.VIDEO_ID, videoId)<br>
 * .addField(ISDK_VIDEO_PLAY.VIDEO_DURATION, secondsUsed)<br>
 * .addField(ISDK_VIDEO_PLAY.WATCH_CUE, true)<br>
 * .addTimestampSeconds(ISDK_VIDEO_PLAY.TIMESTAMP);}<br>
 * The full list of sensation types and their attributes can be seen as nested enums in {@link SensationBuilder}.
 * 
 */
public class SensationBuilder
{

    /**
     * Each type pairs the numeric code used as the sensation's event type with its own attribute
     * enum. Every code is positive, which Sensation asserts for event types.
     */
    public static enum SensationTypes
    {
	ISDK_VIDEO_PLAY_EVENT(39, ISDK_VIDEO_PLAY.values()),
	ISDK_VIDEO_DOWNLOAD_EVENT(40, ISDK_VIDEO_DOWNLOAD.values()),
	ISDK_NOTIFICATION_CLEARED_EVENT(1206, ISDK_RICH_NOTIFICATION_CLEARED.values()),
	ISDK_RICH_NOTIFICATION_SHOWN_EVENT(1204, ISDK_RICH_NOTIFICATION_SHOWN.values());

	private final int mSensationCode;
	private final SensationAttribute[] mAttributes;

	private SensationTypes(int sensationCode, SensationAttribute[] attributes)
	{
	    this.mSensationCode = sensationCode;
	    this.mAttributes = attributes;
	}

	int getSensationCode()
	{
	    return mSensationCode;
	}

	SensationAttribute[] getAttributes()
	{
	    return mAttributes;
	}
    }

    /**
     * The API canonical id attribute key
     */
    final static String CID_API_ATTRIBUTE_KEY = "cid";
    final static String LOCAL_ID_API_ATTRIBUTE_KEY = "local_id";

    private static final String TAG = SensationBuilder.class.getSimpleName();

    private final int mEventType;
    private final Map<String, Object> mSensationData;

    /**
     * Attributes added later are not checked against this type, so a key from another attribute
     * enum is accepted.
     */
    public SensationBuilder(SensationTypes eventType)
    {
	mEventType = eventType.getSensationCode();
	mSensationData = new HashMap<String, Object>();
    }

    public SensationBuilder addTimestampSeconds(SensationAttribute key)
    {
	// Whole seconds since the epoch, truncated and stored as a Long. For example, 12,999 ms gives
	// 12.
	addField(key, (System.currentTimeMillis() / 1000));
	return this;
    }

    /**
     * Adds a key value pair to the map. The key is a {@link SensationAttribute}. The value for this attribute, cannot be null.
     * 
     * @param key
     *            {@link SensationAttribute}
     * @param value
     *            {@link JSONObject} or {@link JSONArray} or any of {@link Number} subclasses and {@link Boolean} ,or {@link java.lang.String}.
     * @return SensationBuilder
     */
    public SensationBuilder addField(SensationAttribute key, Object value)
    {
	if (value == null) throw new IllegalArgumentException("Field value must not be null");
	String apiKey = key.getApiKey();
	// A later value for the same API key overwrites the earlier one. Several attribute enums share
	// keys such as "video_id" and "timestamp", so mixing them collides.
	mSensationData.put(apiKey, value);
	return this;
    }

    /**
     * Add every key value pair in a Map {@code sensationValues} to the current Map
     * 
     * @param sensationValues
     *            Map<String, ? extends Object>
     */
    public void addFieldsFromMap(Map<String, ? extends Object> sensationValues)
    {
	if (sensationValues != null)
	    mSensationData.putAll(sensationValues);
    }

    /**
     * 
     * Allows you to add an value into a key array. if the key value does not exist, the array will be created and the value will be added to that new array. The
     * array can only contain the one type of {@link Object}. Either an {@link java.lang.String}, {@link Number} or {@link Boolean}.
     * 
     * @param key
     *            - expected key for the array.
     * @param value
     *            - value to be entered into the array.
     * @return the SensationBuilder for chaining operations.
     */
    public SensationBuilder addArrayField(SensationAttribute key, Object value)
    {
	if (value == null) throw new IllegalArgumentException("Field value must not be null");
	String apiKey = key.getApiKey();
	@SuppressWarnings("unchecked")
	List<Object> fieldArray = (List<Object>) mSensationData.get(apiKey);
	if (fieldArray == null)
	{
	    fieldArray = new ArrayList<Object>();
	    // The stored list is live, so later calls append to the same list.
	    mSensationData.put(apiKey, fieldArray);
	}
	fieldArray.add(value);
	return this;
    }

    /**
     * 
     * Zero and negative values are ignored as conversion ids. <br>
     * In case of presence of cid, card id or local id is redundant.<br>
     * 
     * @param conversionId
     * @return SensationBuilder
     */
    public SensationBuilder addConversionId(long conversionId)
    {
	// Zero and negative ids are ignored silently. A later call replaces an earlier cid. Setting a
	// cid always drops any local id.
	if (conversionId > 0)
	{
	    mSensationData.put(CID_API_ATTRIBUTE_KEY, conversionId);
	    if (LogIncoming.SHOW_DEBUG) LogIncoming.i(TAG, "Added conversion id " + conversionId);
	    mSensationData.remove(LOCAL_ID_API_ATTRIBUTE_KEY); // We only allow cid or local id to be set at once, not both
	}
	return this;
    }

    /**
     * 
     * Zero is reserved for invalid local id. <br>
     * In case of presence of both Local id and cid, cid will be picked.<br>
     * 
     * If you don't know for sure that you are getting back a local ID from the server, use {@link #addConversionId(long)}).
     * 
     * @param localId
     *            - locally generated sensation id
     * @return SensationBuilder
     * @throws IllegalArgumentException
     *             if the local id is 0
     */
    public SensationBuilder addLocalId(int localId)
    {
	// Only 0 is rejected, so negative local ids are accepted.
	if (localId == 0) throw new IllegalArgumentException("Local id must not be 0");
	// A local id is dropped silently if a cid is already present, so call order does not change
	// the outcome.
	if (!mSensationData.containsKey(CID_API_ATTRIBUTE_KEY))
	{
	    mSensationData.put(LOCAL_ID_API_ATTRIBUTE_KEY, localId);
	    if (LogIncoming.SHOW_DEBUG) LogIncoming.d(TAG, "Added local id " + localId);
	}
	return this;
    }

    public Map<String, Object> sensationData()
    {
	// Returns the live map, not a copy. Changes made by the caller change what this builder holds.
	return mSensationData;
    }

    public int eventType()
    {
	return mEventType;
    }

    @Override
    public String toString()
    {
	return "SensationBuilder [mEventType=" + mEventType + ", mSensationData=" + mSensationData + "]";
    }


    /**
     * 
     * Each enum implementing this interface will be used to add elements into the string map.
     * 
     * 
     */
    interface SensationAttribute
    {
	/**
	 * The string used as the key in the sensation data map.
	 */
	String getApiKey();

	/**
	 * The sensation type this attribute belongs to. The builder does not check it.
	 */
	SensationTypes getSensationType();
    }

    public enum ISDK_VIDEO_PLAY implements SensationAttribute
    {

	/**
	 * integer ID of the video in Incoming's DB.
	 */
	VIDEO_ID("video_id"),
	/**
	 * indicator used to track placement <br>
	 * string that specifies when the video was played. Options include "preroll", "midroll", "postroll", or "inapp" depending on when the video was watched. These
	 * values must be the same every time they are used.
	 */
	PLAYBACK("playback"),
	/**
	 * float System timestamp of when the event occurred recorded in seconds since 1970.
	 */
	TIMESTAMP("timestamp"),
	/**
	 * indicator used to track placement <br>
	 * Bool indicating whether the video was played in response to a cue.
	 */
	WATCH_CUE("watch_cue"),
	/**
	 * array of watch data Array of watch data, each element is a dict of time offsets (in seconds) of what part of the video was watched.
	 */
	WATCH_DATA("watch_data"),
	/**
	 * offset within elements in the watch_data array - specifies the start of the watch
	 */
	WATCH_START("watch_start"),
	/**
	 * offset within elements of the watch_data array - specifies the end of the watch
	 */
	WATCH_END("watch_end"),
	/**
	 * indicator used to track placement <br>
	 * integer action taken as a result of the video playback
	 */
	WATCH_ACTION("watch_action"),
	/**
	 * float length of the video in seconds
	 */
	VIDEO_DURATION("video_duration");

	/**
	 * The wire key. Renaming the constant is harmless, but changing this string changes the
	 * payload key.
	 */
	private String apiKey;

	/**
	 * indicator used to track placement <br>
	 * Enum of values for {@link #WATCH_ACTION}. Contains the following sources.
	 */
	public static enum VideoPlayerSource
	{
	    /**
	     * video playback initiated by user clicking on video_card while using the in app video gallery
	     */
	    ISDK_VIDEO_SOURCE_IN_APP,
	    /**
	     * video playback initiated by user clicking on rich notification
	     */
	    ISDK_VIDEO_SOURCE_NOTIFICATION;

	}

	/**
	 * Keys must stay unique within this enum, or two attributes would overwrite each other in the
	 * data map.
	 */
	ISDK_VIDEO_PLAY(String apiKey)
	{
	    this.apiKey = apiKey;
	}

	@Override
	public String getApiKey()
	{
	    return apiKey;
	}

	@Override
	public SensationTypes getSensationType()
	{
	    return SensationTypes.ISDK_VIDEO_PLAY_EVENT;
	}
    }

    public enum ISDK_VIDEO_DOWNLOAD implements SensationAttribute
    {

	/**
	 * Integer ID of the video in Incoming's DB.
	 */
	VIDEO_ID("video_id"),
	/**
	 * float System timestamp of when the event occurred recorded in seconds since 1970.
	 */
	TIMESTAMP("timestamp"),
	/**
	 * float Timestamp of when the download completed, regardless of DOWNLOAD_RESULT recorded in seconds since 1970.
	 */
	TS_DOWNLOAD_COMPLETE("ts_download_complete"),
	/**
	 * float size in mb. Total size of downloaded file, regardless of DOWNLOAD_RESULT
	 */
	FILESIZE("filesize"),
	/**
	 * Integer Enum comprised of values from {@link DOWNLOAD_RESULT} describing 'did this download complete ok'.
	 */
	RESULT("result"),
	/**
	 * float size in mb. Total storage space available for SDK prior to download
	 */
	STORAGE_AVAILABLE("storage_available"),
	/**
	 * float size in mb. Total storage space of SDK prior to download.
	 */
	STORAGE_TOTAL("storage_total"),
	/**
	 * float length of the video in seconds
	 */
	DURATION("duration"),
	/**
	 * float length of the video in seconds after download of complete video if the downloaded video was considered a preview.
	 */
	DURATION_UPDATE("duration_update"),
	/**
	 * {@link String} describes what resolution was downloaded. One of fhd, sd, md, ld
	 */
	RESOLUTION("resolution"),
	/**
	 * {@link Integer} Bitrate of file downloaded
	 */
	BITRATE("bitrate"),
	/**
	 * {@link Integer} offset from GMT (in minutes) local time zone
	 */
	GMT_OFFSET("tz"),
	/**
	 * {@link Array} of {@link Integer}s. List of all IDs ( in any terminology ) used to identify information in the JSON returned by the serer to describe a video.
	 */
	SOURCE_IDS("source_id");

	private String apiKey;

	ISDK_VIDEO_DOWNLOAD(String apiKey)
	{
	    this.apiKey = apiKey;
	}

	@Override
	public String getApiKey()
	{
	    return apiKey;
	}

	@Override
	public SensationTypes getSensationType()
	{
	    return SensationTypes.ISDK_VIDEO_DOWNLOAD_EVENT;
	}

	/**
	 * Integer Enum used to indicate the result of a download in {@link #RESULT}.
	 * 
	 * 
	 */
	public static enum DOWNLOAD_RESULT
	{
	    /**
	     * download completed with unknown result
	     */
	    ISDK_DOWNLOAD_RESULT_UNKNOWN,
	    /**
	     * download completed
	     */
	    ISDK_DOWNLOAD_RESULT_COMPLETE,
	    /**
	     * downloaded failed but was not due to insufficient storage
	     */
	    ISDK_DOWNLOAD_RESULT_FAILED,
	    /**
	     * downloaded failed insufficient storage space
	     */
	    ISDK_DOWNLOAD_RESULT_INSUFFICIENT_STORAGE;
	}

    }


    /**
     * Same API keys as ISDK_RICH_NOTIFICATION_CLEARED. Only the owning sensation type differs.
     */
    public enum ISDK_RICH_NOTIFICATION_SHOWN implements SensationAttribute
    {
	/**
	 * {@link String} notification type
	 */
	NOTIFICATION_TYPE("notification_type"),
	/**
	 * {@link Integer} Id of the video
	 */
	VIDEO_ID("video_id"),
	/**
	 * {@link Float} unix timestamp
	 */
	TIMESTAMP("timestamp");

	private String apiKey;

	ISDK_RICH_NOTIFICATION_SHOWN(String apiKey)
	{
	    this.apiKey = apiKey;
	}

	@Override
	public String getApiKey()
	{
	    return apiKey;
	}

	@Override
	public SensationTypes getSensationType()
	{
	    return SensationTypes.ISDK_RICH_NOTIFICATION_SHOWN_EVENT;
	}
    }

    /**
     * The constant names differ in style from the other enums, but the API keys match
     * ISDK_RICH_NOTIFICATION_SHOWN.
     */
    public enum ISDK_RICH_NOTIFICATION_CLEARED implements SensationAttribute
    {
	/**
	 * {@link String} notification type
	 */
	ISDK_NOTIFICATION_CLEARED_notification_type("notification_type"),
	/**
	 * {@link Integer} Id of the video
	 */
	ISDK_NOTIFICATION_CLEARED_video_id("video_id"),
	/**
	 * {@link Float} unix timestamp
	 */
	ISDK_NOTIFICATION_CLEARED_timestamp("timestamp");

	private String apiKey;

	ISDK_RICH_NOTIFICATION_CLEARED(String apiKey)
	{
	    this.apiKey = apiKey;
	}

	@Override
	public String getApiKey()
	{
	    return apiKey;
	}
	
	@Override
	public SensationTypes getSensationType()
	{
	    return SensationTypes.ISDK_NOTIFICATION_CLEARED_EVENT;
	}
    }
    
    
    /**
     * Whether the user's presence is known; false by default.
     */
    public boolean userPresenceKnown = false;

}
