/*
 * Holds a policy of playback, branding, storage, extraction, notification, network, feed, download
 * and scoring settings, and converts it to and from nested string-keyed maps. encode builds one
 * sub-map per section and nests them all under the "policy" key. updateFrom reads the same layout
 * back one section at a time, and each section's sub-map is fetched through decodeSectionMap or a
 * direct lookup. A section that is absent leaves its fields untouched, so repeated updateFrom
 * calls merge into the existing state. The extraction getters read the fields set by decoding or
 * by setExtractionData.
 */
package com.sytatec.au.foundation.policy;

import com.sytatec.au.foundation.Pair;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mutable holder whose fields start at Java defaults (null, 0, false) until updateFrom or
 * setExtractionData fills them; nothing here synchronizes access.
 */
public class Policy implements Encodable
{
    /**
     * Outer key of the encoded map; encode puts every section map beneath it and updateFrom looks
     * for them there.
     */
    private static final String POLICY_DATA_KEY = "policy";
    private String          mBrandingLogo;
    private String          mNotificationFooter;

    private String          mCloseTargetPackage;
    private String          mCloseTarget;
    private String          mOoyalaPCode;
    private int             mStorageMaxVideos;

    private int             mStorageMaxVideosMb;
    private int             mStorageMaxUnwatched;
    private int             mStorageMaxUnwatchedMb;
    private String          mStorageAlgorithm;

    private boolean         mDelayWhileIdle;
    private boolean         mUserNever;
    /**
     * Pair values are written and read through EncodingUtils putPair and getPair under one key
     * each, not as plain map entries.
     */
    private Pair<Long, Long> mUserInterval;
    private Pair<Long, Long> mNotificiationInterval;
    /**
     * Fallback for any sensation without its own entry, and the starting value of the
     * smallest-interval search.
     */
    private int             mDefaultExtractionIntervalSeconds;
    /**
     * Sensation ids allowed to extract on any network; lookups pass an int that autoboxes to
     * Integer, so entries must be Integer to match.
     */
    private List<Integer>   mExtractOnAnyNetworks;
    /**
     * Per-sensation intervals keyed by the decimal string of the sensation id, because every
     * lookup uses String.valueOf; a value of 0 marks that sensation as immediate.
     */
    private Map<String, Integer> mExtractionIntervals;
    private int             mDownloadMinBatteryLevel;
    private int             mDownloadIntervalSeconds;
    private boolean         mUseCellular;

    private boolean         mUseWifi;
    private String          mAppName;

    private String mScoreAlgorithm;
    private List<String> mScorefeatures;
    private Map<String, Double> mScoreColdStartFeatWeights;
    /**
     * Outer key to an inner name-to-weight map, kept exactly as decoded; this class only stores,
     * returns and re-encodes the score data.
     */
    private Map<String, Map<String, Double>> mColdStartDummyWeights;

    private int             mFeedRequestIntervalSeconds;
    private List<String>    mStaticUrls;
    /**
     * Compared against "static-feed" in shouldUseStaticFeed; any other value, including null,
     * means a non-static feed.
     */
    private String          mFeedType;
    

    /**
     * The storage limits stay 0 until a storage section has been decoded.
     */
    public int getStorageMaxVideos()
    {
        return mStorageMaxVideos;
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it also change this policy's
     * equals and hashCode results.
     */
    public Map<String, Map<String, Double>> getColdStartDummyFeatureWeights()
    {
        return mColdStartDummyWeights;
    }
    public Map<String, Double> getColdStartFeatureWeights()
    {
        return mScoreColdStartFeatWeights;
    }
    public List<String> getScoreFeatures()
    {
        return mScorefeatures;
    }
    public String getScoreAlgorithmName()
    {
        return mScoreAlgorithm;
    }

    public int getStorageMaxVideosMb()
    {
        return mStorageMaxVideosMb;
    }

    public int getStorageMaxUnwatched()
    {
        return mStorageMaxUnwatched;
    }

    public int getStorageMaxUnwatchedMb()
    {
        return mStorageMaxUnwatchedMb;
    }

    public String getStorageAlgorithm()
    {
        return mStorageAlgorithm;
    }

    /**
     * True only when the sensation has an explicit entry equal to 0; a missing entry is not
     * immediate even if the default interval is 0. With intervals {"5"=0, "7"=300}, id 5 gives
     * true and ids 7 and 9 give false. Needs mExtractionIntervals to be non-null, or get throws
     * NullPointerException.
     */
    public boolean isImmediate(int sensationId)
    {
        Integer interval = mExtractionIntervals.get(String.valueOf(sensationId));
        // The null check must come first, because comparing the Integer with 0 unboxes it.
        if (interval != null && interval == 0) {
            return true;
        }

        return false;
    }

    /**
     * Explicit interval if the sensation has one, otherwise the default. With intervals {"5"=0,
     * "7"=300} and a default of 600, ids 5, 7 and 9 return 0, 300 and 600.
     */
    public int getExtractionIntervalSeconds(int sensationId)
    {
        Integer interval = mExtractionIntervals.get(String.valueOf(sensationId));

        if (interval != null) {
            return interval;
        }

        return mDefaultExtractionIntervalSeconds;
    }

    /**
     * A read-only view over the map's keys: it reflects later changes to that map, but callers
     * cannot remove entries through it. Keys are id strings, not ints.
     */
    public Set<String> getSensationsWithExplicitIntervals()
    {
        Set<String> sensations = mExtractionIntervals.keySet();
        return Collections.unmodifiableSet(sensations);
    }

    /**
     * List.contains does a linear scan with Integer equality; throws NullPointerException if no
     * any-network list has been set.
     */
    public boolean shouldExtractOnAnyNetwork(int sensationId)
    {
        return mExtractOnAnyNetworks.contains(sensationId);
    }

    /**
     * Minimum over the default and every explicit interval, so an empty map returns the default.
     * With default 600 and intervals {"7"=300, "5"=0}, the scan lowers 600 to 300 and then to 0.
     */
    public int getSmallestExtractionIntervalSeconds()
    {
        int smallestInterval = mDefaultExtractionIntervalSeconds;

        // Each value is unboxed to int, so a null value in the map would throw
        // NullPointerException.
        for (int interval : mExtractionIntervals.values())
        {
            if (interval < smallestInterval)
            {
                smallestInterval = interval;
            }
        }

        return smallestInterval;
    }

    public String getCloseTargetPackage()
    {
        return mCloseTargetPackage;
    }

    public String getCloseTarget()
    {
        return mCloseTarget;
    }

    public String getOoyalaPCode()
    {
        return mOoyalaPCode;
    }

    public boolean isDelayWhileIdle()
    {
        return mDelayWhileIdle;
    }

    public boolean isUserNever()
    {
        return mUserNever;
    }

    /**
     * Returns the stored pair itself rather than a new one.
     */
    public Pair<Long, Long> getUserInterval()
    {
        return mUserInterval;
    }

    public Pair<Long, Long> getNotificationInterval()
    {
        return mNotificiationInterval;
    }

    public boolean isUseCellular()
    {
        return mUseCellular;
    }

    public boolean isUseWifi()
    {
        return mUseWifi;
    }

    public int getDownloadMinBatteryLevel()
    {
        return mDownloadMinBatteryLevel;
    }

    public int getDownloadIntervalSeconds()
    {
        return mDownloadIntervalSeconds;
    }

    /**
     * Builds a fresh two-level map on each call. The nesting lets sections reuse short keys:
     * extraction, notification, download and feed all write "interval" without colliding.
     */
    @Override
    public EncodedMap<String, Object> encode()
    {
        EncodedMap<String, Object> payload = new EncodedMap<String, Object>();
        EncodedMap<String, Object> policyData = new EncodedMap<String, Object>();
        encodePlayerSection(policyData);
        encodeBrandingSection(policyData);
        encodeStorageSection(policyData);
        encodeExtractionSection(policyData);
        encodeNotificationSection(policyData);
        encodeNetworkSection(policyData);
        encodeFeedSection(policyData);
        encodeDownloadSection(policyData);
        encodeScoreSection(policyData);

        // Everything sits under POLICY_DATA_KEY so that updateFrom can find the sections with one
        // lookup.
        payload.put(POLICY_DATA_KEY, policyData);
        return payload;
    }

    /**
     * Writes the algorithm under the literal "algorithm", which equals Score.ALGORITHM, the key
     * decodeScoredSection reads.
     */
    private void encodeScoreSection(EncodedMap<String, Object> policyData) {
        EncodedMap<String, Object> data = new EncodedMap<String, Object>();
    
        data.put("algorithm", mScoreAlgorithm);
        data.put(Score.FEATURES, mScorefeatures);
        data.put(Score.COLD_START_DUMMY_WEIGHTS, mColdStartDummyWeights);
        data.put(Score.COLD_START_WEIGHTS, mScoreColdStartFeatWeights);
    
        policyData.put(Score.SECTION_KEY, data);
    
    }
    
    private void encodeDownloadSection(EncodedMap<String, Object> policyData)
    {
        EncodedMap<String, Object> data = new EncodedMap<String, Object>();
        // The two ints must come back as Integer for decodeDownloadSection's unboxing casts to
        // succeed.
        data.put(Download.INTERVAL, mDownloadIntervalSeconds);
        data.put(Download.MIN_BATTERY_LEVEL, mDownloadMinBatteryLevel);

        policyData.put(Download.SECTION_KEY, data);
    }

    private void encodeNetworkSection(EncodedMap<String, Object> policyData)
    {
        EncodedMap<String, Object> data = new EncodedMap<String, Object>();
        // Booleans go in as plain values and are read back with EncodingUtils.getBool.
        data.put(Network.WIFI, mUseWifi);
        data.put(Network.CELLULAR, mUseCellular);

        policyData.put(Network.SECTION_KEY, data);
    }

    private void encodeFeedSection(EncodedMap<String, Object> policyData)
    {
        EncodedMap<String, Object> data = new EncodedMap<String, Object>();
        data.put(Feed.INTERVAL, mFeedRequestIntervalSeconds);
        data.put(Feed.STATIC_URL, mStaticUrls);
        data.put(Feed.TYPE, mFeedType);
        
        policyData.put(Feed.SECTION_KEY, data);
    }

    private void encodeNotificationSection(EncodedMap<String, Object> policyData)
    {
        EncodedMap<String, Object> data = new EncodedMap<String, Object>();
        data.put(Notification.DELAY_WHILE_IDLE, mDelayWhileIdle);
        data.put(Notification.USER_NEVER, mUserNever);

        // Pairs go through EncodingUtils rather than a plain put; decodeNotificationSection reads
        // them back with getPair under the same keys.
        EncodingUtils.putPair(mNotificiationInterval, data, Notification.INTERVAL);
        EncodingUtils.putPair(mUserInterval, data, Notification.USER_INTERVAL);
        
        policyData.put(Notification.SECTION_KEY, data);
    }

    private void encodeBrandingSection(EncodedMap<String, Object> policyData)
    {
        EncodedMap<String, Object> data = new EncodedMap<String, Object>();
        data.put(Branding.LOGO, mBrandingLogo);
        data.put(Branding.NOTIFICATION_FOOTER, mNotificationFooter);
        data.put(Branding.APP_NAME, mAppName);

        policyData.put(Branding.SECTION_KEY, data);
    }


    private void encodePlayerSection(EncodedMap<String, Object> policyData)
    {
        EncodedMap<String, Object> data = new EncodedMap<String, Object>();
        data.put(Player.CLOSE_TARGET_PACKAGE, mCloseTargetPackage);
        data.put(Player.CLOSE_TARGET, mCloseTarget);
        data.put(Player.OOYALA_PCODE, mOoyalaPCode);

        policyData.put(Player.SECTION_KEY, data);
    }

    private void encodeStorageSection(EncodedMap<String, Object> policyData)
    {
        EncodedMap<String, Object> data = new EncodedMap<String, Object>();
        // Key names here must match decodeStorageSection, which unboxes all four limits and fails
        // on any missing one.
        data.put(Storage.MAX_VIDEOS, mStorageMaxVideos);
        data.put(Storage.MAX_VIDEOS_MB, mStorageMaxVideosMb);
        data.put(Storage.MAX_UNWATCHED, mStorageMaxUnwatched);
        data.put(Storage.MAX_UNWATCHED_MB, mStorageMaxUnwatchedMb);
        data.put(Storage.ALGORITHM, mStorageAlgorithm);

        policyData.put(Storage.SECTION_KEY, data);
    }

    /**
     * Writes the per-sensation map under "interval" and the default under "interval_default";
     * decodeExtractionSection expects an int, a list of ids and a string-keyed map back.
     */
    private void encodeExtractionSection(EncodedMap<String, Object> policyData)
    {
        EncodedMap<String, Object> extractionData = new EncodedMap<String, Object>();
        extractionData.put(Extraction.DEFAULT_INTERVAL, mDefaultExtractionIntervalSeconds);
        extractionData.put(Extraction.ANY_NETWORK, mExtractOnAnyNetworks);
        extractionData.put(Extraction.CUSTOM_INTERVALS, mExtractionIntervals);

        policyData.put(Extraction.SECTION_KEY, extractionData);
    }

    /**
     * Expects data to hold a map under POLICY_DATA_KEY; if that key is missing, policyData is null
     * and the first section lookup throws NullPointerException.
     */
    @Override
    public void updateFrom(Map<String, Object> data)
    {
        Map<String, Object> policyData = (Map<String, Object>) data
                .get(POLICY_DATA_KEY);

        // Each section touches only its own fields, so the order matters only on failure: an
        // exception from a later section leaves the earlier sections already updated.
        decodeBranding(policyData);
        decodePlayer(policyData);

        decodeStorageSection(policyData);
        decodeExtractionSection(policyData);
        decodeNotificationSection(policyData);
        decodeNetworkSection(policyData);
        decodeFeedSection(policyData);
        decodeDownloadSection(policyData);
        decodeScoredSection(policyData);
    }

    /**
     * The casts are unchecked and the element types are not verified, so a wrong inner type only
     * shows up when a caller reads an element. A present section with a missing key sets that
     * field to null.
     */
    @SuppressWarnings("unchecked")
    private void decodeScoredSection(Map<String, Object> policyData)
    {
        Map<String, Object> data = decodeSectionMap(policyData, Score.SECTION_KEY);
        if (data != null) {
            mScoreAlgorithm = (String)data.get(Score.ALGORITHM);
            mScorefeatures = (List<String>)data.get(Score.FEATURES);
            mScoreColdStartFeatWeights = (Map<String, Double>)data.get(Score.COLD_START_WEIGHTS);
            mColdStartDummyWeights = (Map<String, Map<String, Double>>)data.get(Score.COLD_START_DUMMY_WEIGHTS);
        }
    }

    /**
     * Looks up its sub-map directly, which gives the same result as decodeSectionMap. Each (int)
     * cast from Object unboxes through Integer: a missing key throws NullPointerException, and
     * another numeric type throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private void decodeDownloadSection(Map<String, Object> policyData)
    {
        Map<String, Object> data = (Map<String, Object>) policyData.get(Download.SECTION_KEY);
        if (data != null) {
            mDownloadMinBatteryLevel = (int) data.get(Download.MIN_BATTERY_LEVEL);
            mDownloadIntervalSeconds = (int) data.get(Download.INTERVAL);
        }
    }

    /**
     * Booleans and pairs are read through the EncodingUtils helpers that match
     * encodeNotificationSection.
     */
    @SuppressWarnings("unchecked")
    private void decodeNotificationSection(Map<String, Object> policyData)
    {
        Map<String, Object> data = decodeSectionMap(policyData,  Notification.SECTION_KEY);
        if (data != null) {
            mDelayWhileIdle = EncodingUtils.getBool(data, Notification.DELAY_WHILE_IDLE);
            mUserNever = EncodingUtils.getBool(data, Notification.USER_NEVER);
            mNotificiationInterval = EncodingUtils.getPair(data, Notification.INTERVAL);
            mUserInterval= EncodingUtils.getPair(data, Notification.USER_INTERVAL);

        }
    }

    /**
     * Cellular is read before wifi. If either read throws, the catch forces wifi on, and cellular
     * keeps its newly read value if that read succeeded, or its previous value otherwise. A
     * missing section changes neither flag.
     */
    @SuppressWarnings("unchecked")
    private void decodeNetworkSection(Map<String, Object> policyData) {
        Map<String, Object> data = decodeSectionMap(policyData, Network.SECTION_KEY);
        try {
            if (data != null) {
                mUseCellular = EncodingUtils.getBool(data, Network.CELLULAR);
                mUseWifi = EncodingUtils.getBool(data, Network.WIFI);
            }
        } catch (Exception e) {
            // if anything gets keyed down in here, the default is to just allow
            // sync over wifi.
            mUseWifi = true;
        }

    }

    /**
     * The interval unboxes through Integer, so a present section must include it; the URL list and
     * the type may be absent and then become null.
     */
    @SuppressWarnings("unchecked")
    private void decodeFeedSection(Map<String, Object> policyData)
    {
        Map<String, Object> data = decodeSectionMap(policyData, Feed.SECTION_KEY);
        if (data != null) {
            mFeedRequestIntervalSeconds = (int) data.get(Feed.INTERVAL);
            mStaticUrls = (List<String>) data.get(Feed.STATIC_URL);
            mFeedType = (String) data.get(Feed.TYPE);
        }

    }

    /**
     * A missing key sets its field to null; no presence check is made here.
     */
    private void decodeBranding(Map<String, Object> policyData)
    {
        Map<String, Object> data = decodeSectionMap(policyData, Branding.SECTION_KEY);

        if (data != null) { // all the data is required if any of it is here
            mBrandingLogo = (String) data.get(Branding.LOGO);
            mNotificationFooter = (String) data.get(Branding.NOTIFICATION_FOOTER);
            mAppName = (String) data.get(Branding.APP_NAME);
        }
    }


    /**
     * A non-string value makes the String cast throw ClassCastException, and a missing key yields
     * null.
     */
    private void decodePlayer(Map<String, Object> policyData)
    {

        Map<String, Object> data = decodeSectionMap(policyData, Player.SECTION_KEY);
        if (data != null) {
            mCloseTarget = (String) data.get(Player.CLOSE_TARGET);
            mCloseTargetPackage = (String) data.get(Player.CLOSE_TARGET_PACKAGE);
            mOoyalaPCode = (String) data.get(Player.OOYALA_PCODE);
        }

    }

    /**
     * The four limits unbox through Integer. If one is missing, NullPointerException is thrown
     * after the limits before it in this section have already been assigned. The algorithm string
     * may be null.
     */
    @SuppressWarnings("unchecked")
    private void decodeStorageSection(Map<String, Object> policyData)
    {
        Map<String, Object> data = decodeSectionMap(policyData, Storage.SECTION_KEY);
        if (data != null) { //all the data is required if any of it is here
            mStorageMaxVideos = (int) data.get(Storage.MAX_VIDEOS);
            mStorageMaxVideosMb = (int) data.get(Storage.MAX_VIDEOS_MB);
            mStorageMaxUnwatched = (int) data.get(Storage.MAX_UNWATCHED);
            mStorageMaxUnwatchedMb = (int) data.get(Storage.MAX_UNWATCHED_MB);
            mStorageAlgorithm = (String) data.get(Storage.ALGORITHM);
        }
    }

    /**
     * The default interval must be present as an Integer. The id list and the interval map replace
     * the previous ones and become null if their keys are absent, after which isImmediate,
     * getExtractionIntervalSeconds and shouldExtractOnAnyNetwork throw.
     */
    @SuppressWarnings("unchecked")
    private void decodeExtractionSection(Map<String, Object> policyData)
    {
        Map<String, Object> extractionData = decodeSectionMap(policyData,
                Extraction.SECTION_KEY);

        if (extractionData != null) {
            mDefaultExtractionIntervalSeconds = (int) extractionData
                    .get(Extraction.DEFAULT_INTERVAL);

            mExtractOnAnyNetworks = (List<Integer>) extractionData
                    .get(Extraction.ANY_NETWORK);

            mExtractionIntervals = (Map<String, Integer>) extractionData
                    .get(Extraction.CUSTOM_INTERVALS);
        }
    }


    /**
     * Returns null when the section key is absent, which is how each decoder detects a missing
     * section. A non-map value throws ClassCastException, and policyData itself must not be null.
     */
    private Map<String, Object> decodeSectionMap(Map<String, Object> policyData, String sectionKey)
    {
        @SuppressWarnings("unchecked")
        Map<String, Object> sectionData = (Map<String, Object>) policyData
                .get(sectionKey);
        return sectionData;
    }

    /**
     * Replaces the extraction settings: the default interval, the sensations
     * that may be extracted on any network and the per-sensation intervals.
     */
    public void setExtractionData(int defaultIntervalSeconds, List<Integer> eventsToExtractOnAnyNetwork, Map<String, Integer> customExtractionIntervals)
    {
        // The caller's map and list are kept, not copied, so changes the caller later makes to
        // them show up in every extraction getter.
        mExtractionIntervals = customExtractionIntervals;
        mDefaultExtractionIntervalSeconds = defaultIntervalSeconds;
        mExtractOnAnyNetworks = eventsToExtractOnAnyNetwork;
    }


    public String getBrandingLogoUrl()
    {
        return mBrandingLogo;
    }

    public String getBrandingFooter()
    {
        return mNotificationFooter;
    }

    public int getFeedRequestIntervalSeconds() {
        return mFeedRequestIntervalSeconds;
    }

    public List<String> getStaticUrls() {
        return mStaticUrls;
    }

    public String getFeedType() {
        return mFeedType;
    }

    public boolean shouldUseStaticFeed() {
        // Calling equals on the constant makes a null feed type return false rather than throw.
        return "static-feed".equals(getFeedType());
    }

    /**
     * Combines fields with the 31-multiplier scheme, starting from 1. Booleans add 1231 or 1237,
     * as Boolean.hashCode does, and null references add 0. Collections and maps hash by content,
     * so two policies holding equal decoded values hash alike. Overflow simply wraps.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAppName == null) ? 0 : mAppName.hashCode());
        result = prime * result + ((mBrandingLogo == null) ? 0 : mBrandingLogo.hashCode());
        result = prime * result + ((mCloseTarget == null) ? 0 : mCloseTarget.hashCode());
        result = prime * result
                + ((mCloseTargetPackage == null) ? 0 : mCloseTargetPackage.hashCode());
        result = prime * result + mDefaultExtractionIntervalSeconds;
        result = prime * result + (mDelayWhileIdle ? 1231 : 1237);
        result = prime * result + mDownloadIntervalSeconds;
        result = prime * result + mDownloadMinBatteryLevel;
        result = prime * result
                + ((mExtractOnAnyNetworks == null) ? 0 : mExtractOnAnyNetworks.hashCode());
        result = prime * result
                + ((mExtractionIntervals == null) ? 0 : mExtractionIntervals.hashCode());

        result = prime * result + mFeedRequestIntervalSeconds;

        result = prime * result + ((mFeedType == null) ? 0 : mFeedType.hashCode());
        result = prime * result
                + ((mNotificationFooter == null) ? 0 : mNotificationFooter.hashCode());
        result = prime * result
                + ((mNotificiationInterval == null) ? 0 : mNotificiationInterval.hashCode());
        result = prime * result
                + ((mStaticUrls == null) ? 0 : mStaticUrls.hashCode());
        result = prime * result
                + ((mStorageAlgorithm == null) ? 0 : mStorageAlgorithm.hashCode());
        result = prime * result + mStorageMaxUnwatched;
        result = prime * result + mStorageMaxUnwatchedMb;
        result = prime * result + mStorageMaxVideos;
        result = prime * result + mStorageMaxVideosMb;
        result = prime * result + (mUseCellular ? 1231 : 1237);
        result = prime * result + (mUseWifi ? 1231 : 1237);
        result = prime * result + ((mUserInterval == null) ? 0 : mUserInterval.hashCode());
        result = prime * result + (mUserNever ? 1231 : 1237);
        result = prime * result + (mScoreAlgorithm == null ? 0 : mScoreAlgorithm.hashCode());
        result = prime * result + (mScorefeatures == null ? 0 : mScorefeatures.hashCode());
        result = prime * result + (mScoreColdStartFeatWeights == null ? 0 : mScoreColdStartFeatWeights.hashCode());
        result = prime * result + (mColdStartDummyWeights == null ? 0 : mColdStartDummyWeights.hashCode());
        return result;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a Policy. Strings,
     * collections, maps and pairs compare with equals, ints and booleans with ==, and a null field
     * matches only another null field.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Policy other = (Policy) obj;
        if (mAppName == null) {
            if (other.mAppName != null) return false;
        } else if (!mAppName.equals(other.mAppName)) return false;
        if (mBrandingLogo == null) {
            if (other.mBrandingLogo != null) return false;
        } else if (!mBrandingLogo.equals(other.mBrandingLogo)) return false;
        if (mCloseTarget == null) {
            if (other.mCloseTarget != null) return false;
        } else if (!mCloseTarget.equals(other.mCloseTarget)) return false;
        if (mCloseTargetPackage == null) {
            if (other.mCloseTargetPackage != null) return false;
        } else if (!mCloseTargetPackage.equals(other.mCloseTargetPackage)) return false;
        if (mDefaultExtractionIntervalSeconds != other.mDefaultExtractionIntervalSeconds) return false;
        if (mDelayWhileIdle != other.mDelayWhileIdle) return false;
        if (mDownloadIntervalSeconds != other.mDownloadIntervalSeconds) return false;
        if (mDownloadMinBatteryLevel != other.mDownloadMinBatteryLevel) return false;
        if (mExtractOnAnyNetworks == null) {
            if (other.mExtractOnAnyNetworks != null) return false;
        } else if (!mExtractOnAnyNetworks.equals(other.mExtractOnAnyNetworks)) return false;
        if (mExtractionIntervals == null) {
            if (other.mExtractionIntervals != null) return false;
        } else if (!mExtractionIntervals.equals(other.mExtractionIntervals)) return false;
        if (mFeedRequestIntervalSeconds != other.mFeedRequestIntervalSeconds) return false;
        if (mFeedType == null) {
            if (other.mFeedType != null) return false;
        } else if (!mFeedType.equals(other.mFeedType)) return false;
        if (mNotificationFooter == null) {
        if (other.mNotificationFooter != null) return false;
        } else if (!mNotificationFooter.equals(other.mNotificationFooter)) return false;
        if (mNotificiationInterval == null) {
            if (other.mNotificiationInterval != null) return false;
        } else if (!mNotificiationInterval.equals(other.mNotificiationInterval)) return false;
        if (mStaticUrls == null) {
            if (other.mStaticUrls != null) return false;
        } else if (!mStaticUrls.equals(other.mStaticUrls)) return false;
        if (mStorageAlgorithm == null) {
            if (other.mStorageAlgorithm != null) return false;
        } else if (!mStorageAlgorithm.equals(other.mStorageAlgorithm)) return false;
        if (mStorageMaxUnwatched != other.mStorageMaxUnwatched) return false;
        if (mStorageMaxUnwatchedMb != other.mStorageMaxUnwatchedMb) return false;
        if (mStorageMaxVideos != other.mStorageMaxVideos) return false;
        if (mStorageMaxVideosMb != other.mStorageMaxVideosMb) return false;
        if (mUseCellular != other.mUseCellular) return false;
        if (mUseWifi != other.mUseWifi) return false;
        if (mUserInterval == null) {
            if (other.mUserInterval != null) return false;
        } else if (!mUserInterval.equals(other.mUserInterval)) return false;
        if (mUserNever != other.mUserNever) return false;

        // When this field is non-null, String.equals returns false for a null other value, so a
        // null on either side is handled.
        if (mScoreAlgorithm  != null) {
            if (!mScoreAlgorithm.equals(other.mScoreAlgorithm)) return false;
        } else if (mScoreAlgorithm == null && other.mScoreAlgorithm != null) return false;

        if (mColdStartDummyWeights  != null) {
            if (!mColdStartDummyWeights.equals(other.mColdStartDummyWeights)) return false;
        } else if (mColdStartDummyWeights == null && other.mColdStartDummyWeights != null) return false;

        if (mScorefeatures  != null) {
            if (!mScorefeatures.equals(other.mScorefeatures)) return false;
        } else if (mScorefeatures == null && other.mScorefeatures != null) return false;

        if (mScoreColdStartFeatWeights  != null) {
            if (!mScoreColdStartFeatWeights.equals(other.mScoreColdStartFeatWeights)) return false;
        } else if (mScoreColdStartFeatWeights == null && other.mScoreColdStartFeatWeights != null) return false;

        return true;
    }

    /**
     * Prints most fields as name=value pairs for logging; of the score data, only the algorithm
     * name is included.
     */
    @Override
    public String toString() {
        return "PolicyResponse [mBrandingLogo=" + mBrandingLogo + ", mNotificationFooter="
                + mNotificationFooter + ", mCloseTargetPackage=" + mCloseTargetPackage
                + ", mCloseTarget=" + mCloseTarget
                + ", mStorageMaxVideos=" + mStorageMaxVideos + ", mStorageMaxVideosMb="
                + mStorageMaxVideosMb + ", mStorageMaxUnwatched=" + mStorageMaxUnwatched
                + ", mStorageMaxUnwatchedMb=" + mStorageMaxUnwatchedMb + ", mStorageAlgorithm="
                + mStorageAlgorithm + ", mDelayWhileIdle=" + mDelayWhileIdle + ", mUserNever="
                + mUserNever + ", mUserInterval=" + mUserInterval + ", mNotificiationInterval="
                + mNotificiationInterval + ", mDefaultExtractionIntervalSeconds="
                + mDefaultExtractionIntervalSeconds + ", mExtractOnAnyNetworks="
                + mExtractOnAnyNetworks + ", mExtractionIntervals=" + mExtractionIntervals
                + ", mDownloadMinBatteryLevel=" + mDownloadMinBatteryLevel
                + ", mDownloadIntervalSeconds=" + mDownloadIntervalSeconds + ", mUseCellular="
                + mUseCellular + ", mUseWifi=" + mUseWifi + ", mAppName=" + mAppName
                + ", mFeedRequestIntervalSeconds=" + mFeedRequestIntervalSeconds + ", mStaticUrls="
                + mStaticUrls + ", mFeedType=" + mFeedType
                + ", mScoreAlgorithm=" + mScoreAlgorithm + "]";
    }

    /**
     * Wire keys for the extraction section, shared by encode and decode so both sides agree.
     */
    private interface Extraction
    {
        String SECTION_KEY = "extraction";
        String DEFAULT_INTERVAL = "interval_default";
        String CUSTOM_INTERVALS = "interval";
        String ANY_NETWORK = "any_network";
    }

    private interface Player
    {
        String SECTION_KEY = "player";
        String CLOSE_TARGET_PACKAGE = "close_target_package";
        String CLOSE_TARGET = "close_target_class";
        String OOYALA_PCODE = "ooyala_pcode";
    }

    private interface Branding
    {
        String SECTION_KEY = "branding";
        String LOGO = "logo";
        String APP_NAME = "app_name";
        String NOTIFICATION_FOOTER = "footer";
    }

    /**
     * Its INTERVAL string is the same as in Download and Feed and the same as
     * Extraction.CUSTOM_INTERVALS; they never clash because each sits in its own section map.
     */
    private interface Notification
    {
        String SECTION_KEY = "notification";
        String INTERVAL = "interval";
        String DELAY_WHILE_IDLE = "delay_while_idle";
        String USER_INTERVAL = "user_interval";
        String USER_NEVER = "user_never";
    }

    private interface Download
    {
        String SECTION_KEY = "download";
        String MIN_BATTERY_LEVEL = "min_battery_level";
        String INTERVAL = "interval";
    }

    private interface Storage
    {
        String SECTION_KEY = "storage";
        String ALGORITHM = "algorithm";
        String MAX_UNWATCHED = "unwatched_videos";
        String MAX_UNWATCHED_MB = "unwatched_videos_mb";
        String MAX_VIDEOS = "videos";
        String MAX_VIDEOS_MB = "videos_mb";
    }

    private interface Network
    {
        String SECTION_KEY = "network";
        String CELLULAR = "cellular";
        String WIFI = "wifi";
    }

    /**
     * FEATURES and both weight keys are used in both directions; ALGORITHM is used when decoding,
     * and the encoder writes the same literal.
     */
    private interface Score
    {
        String SECTION_KEY = "score";
        String ALGORITHM = "algorithm";
        String FEATURES = "features";
        String COLD_START_WEIGHTS = "coldstartweights";
        String COLD_START_DUMMY_WEIGHTS = "coldstartdummyweights";
    }

    
    /**
     * STATIC_URL holds the list that getStaticUrls returns, and TYPE holds the value that
     * shouldUseStaticFeed tests.
     */
    private interface Feed
    {
        String SECTION_KEY = "feed";
        String INTERVAL = "interval";
        String STATIC_URL = "static_urls";
        String TYPE = "type";
    }

}
