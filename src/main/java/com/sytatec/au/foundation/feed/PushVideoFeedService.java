/*
 * Drives feed retrieval. requestFeed asks the PolicyService whether to fetch a randomly chosen
 * static URL or the paged dynamic feed, sends the request through HttpRestClient and schedules the
 * next periodic check broadcast. Responses return as SERVICE_FEED events, and onEvent routes
 * successes to processFeed. processFeed parses with FeedParser, stores each valid video that has
 * not already been discarded, then starts scoring and download scheduling. configure must run
 * first, since it looks up the collaborators from the ServiceBroker and registers this listener. A
 * static failure falls back to one dynamic request, and more_now triggers another requestFeed.
 */
package com.sytatec.au.foundation.feed;

import android.content.Context;
import android.net.Uri;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.scoring.ScoringService;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the dynamic or static video feed and persists the videos it
 * contains.
 */

public class PushVideoFeedService implements IncomingServiceInterface, EventListener {

    private static final String TAG = PushVideoFeedService.class.getSimpleName();
    public static final String ACTION_FEED_CHECK = "com.sytatec.feed.check";


    private ServiceBroker mServiceBroker;

    /**
     * The maximum amount of items to ask the server for during a 'normal'
     * operation.
     */
    private static final int NUMBER_OF_REQUESTED_FEED_ITEMS = 25;

    private DataService mDataService;

    private PushVideoDownloadService mDownloadService;

    private ScoringService mScoringService;

    private PolicyService mPolicyService;

    private IncomingPreferencesSDK mPrefs;

    private HttpRestClient mHttpClient;

    private EventManager mEventMgr;

    /**
     * The next static url that should be queried just before needing some fresh
     * content.
     */
    private String mNextStaticUrl;


    /**
     * Converts density-independent pixels to pixels using the display density, rounded to the
     * nearest integer, e.g. 10 dips at density 2.0 give 20.
     */
    public static int toPixels(Context context, float dips) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dips * scale);
    }


    /**
     * Only SERVICE_FEED events are handled; PUSH_RECEIVED and unknown actions fall through without
     * effect.
     */
    @Override
    public void onEvent(int service, int action, Object data) {
        switch (service) {
            case ServiceFeed.SERVICE_FEED:
                String feedJSON;
                switch (action) {
                    case ServiceFeed.FEED_SUCCESS:
                        feedJSON = (String) data;
                        processFeed(feedJSON, true);
                        break;

                    case ServiceFeed.FEED_ERROR:
                        LogIncoming.e(TAG, "Error while fteching video feed");
                        break;

                    case ServiceFeed.STATIC_FEED_SUCCESS:
                        feedJSON = (String) data;
                        JSONObject jObject;
                        try {
                            // The static body is parsed here only to read next_static_url and is
                            // parsed again inside processFeed. A failure here is logged, and
                            // processFeed still runs, where the same failure is caught again.
                            jObject = new JSONObject(feedJSON);

                            if (!jObject.isNull("next_static_url")) {
                                // the static feed names the next static url
                                mNextStaticUrl = jObject.getString("next_static_url");
                            }
                        } catch (JSONException e) {
                            if (LogIncoming.SHOW_DEBUG)
                                LogIncoming.w(TAG, "Failed to parse next_static_url", e);
                        }

                        processFeed(feedJSON, false);
                        break;

                    case ServiceFeed.STATIC_FEED_FAILURE:
                        if (LogIncoming.SHOW_DEBUG)
                            LogIncoming.w(TAG, "Failed to fetch static feed: " + data);
                        // Falls back to the dynamic feed once. The periodic check set by
                        // requestFeed stays.
                        requestDynamicFeed();

                        break;
                }
                break;
        }
    }

    /**
     * Return the {@link String} URL to being downloaded next before we require
     * fresh content. If no new URL has been retrived it will be <code>null</code>
     *
     * @return The next static URL to be requested or <code>null</code>
     */
    public String getNextStaticUrl() {
        return mNextStaticUrl;
    }


    /**
     * Any exception from parsing or persisting is swallowed and logged only when debug logging is
     * on; a failure also skips the more_now follow-up request.
     */
    private void processFeed(String feedJSON, boolean isDynamicFeed) {

        if (LogIncoming.SHOW_DEBUG)
            LogIncoming.d(TAG, "Feed response: " + feedJSON);

        try {
            // isParseOnly is false, so a dynamic feed's more_uri is stored and supplies the
            // bookmark for the next dynamic request.
            boolean moreNow = FeedParser.parse(feedJSON, false, isDynamicFeed);
            updateAndPersistVideos();
            // A true more_now goes through requestFeed, which may pick the static feed by policy
            // and also schedules another periodic check.
            if (moreNow)
                requestFeed();
        } catch (Exception e) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.e(TAG, "Error parsing feed", e);
            }
        }
    }

    /**
     * Reads the list left by the parse just made. It can contain repeated ids, because
     * FeedParser.parse ignores the de-duplicated map that parseVideosInternal returns.
     */
    private void updateAndPersistVideos() {
        List<VideoEntity> videosToPersist = FeedParser.getVideos();

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG, videosToPersist.size() + " videos in feed");
            LogIncoming.d(TAG, "Videos in feed: " + videosToPersist);
        }

        int videoCount = mDataService.countVideos();

        if (LogIncoming.SHOW_DEBUG)
            LogIncoming.i(TAG, videoCount + " videos already in the DB");

        // With an empty feed, neither scoring nor download scheduling is started.
        if (!videosToPersist.isEmpty()) {
            for (UnifiedVideoDescriptor video : videosToPersist) {
                if (video.isValid()) {
                    persistVideo(video);
                } else {
                    if (LogIncoming.SHOW_DEBUG)
                        LogIncoming.e(TAG, "Video in feed failed validity check. Not persisting. " + video);
                }
            }
            // Start scoring videos once they are all in the database.
            mScoringService.start();

            mDownloadService.scheduleNextDownload();
        }
    }

    /**
     * A stored video that has been discarded is not re-inserted. A new video, or a stored one not
     * yet discarded, is passed to the data service as a one-element list.
     */
    private void persistVideo(UnifiedVideoDescriptor video) {
        UnifiedVideoDescriptor storedVideo = mDataService.getVideo(video.getVideo_id());
        if (storedVideo != null && storedVideo.hasBeenDiscarded()) {
            LogIncoming.w(TAG, "The video has already been processed. Ignoring " + video);
        } else {
            // Video does not exist or has not yet been processed.
            List<VideoEntity> toPersist = new ArrayList<>();
            // The cast holds for feed videos because FeedParser.getVideos only holds VideoEntity
            // objects.
            toPersist.add((VideoEntity) video);

            mDataService.insertNewVideoInDatabase(toPersist, false);
        }
    }


    /**
     * Sends one request per call, except that a static policy with no URLs sends none. The next
     * periodic check is scheduled in every case.
     */
    public void requestFeed() {

        Policy policy = mPolicyService.getPolicy();

        if (policy.shouldUseStaticFeed()) {
            requestStaticFeed(policy.getStaticUrls());
        } else {
            requestDynamicFeed();
        }

        scheduleNextPeriodicFeedCheck();

    }

    public void requestStaticFeed(List<String> staticUrls) {
        if (staticUrls != null && !staticUrls.isEmpty()) {
            // Pick a random static resource URL from the ones we have.
            Random randomGenerator = new Random();
            // nextInt(size) yields an index from 0 to size-1, so with three URLs each one has an
            // equal chance.
            String staticFeedUrl = staticUrls.get(randomGenerator.nextInt(staticUrls.size()));

            if (LogIncoming.SHOW_DEBUG)
                LogIncoming.i(TAG, "Requesting static feed from " + staticFeedUrl);

            ApiRequest request = new StaticFeedRequest(staticFeedUrl);
            mHttpClient.makeGetRequest(request);
        } else {
            // No dynamic fallback is made here; only the periodic check brings a later attempt.
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.w(TAG, "Policy indicates use of static URLs but no static URLS are defined");
            }
        }

    }

    public void requestDynamicFeed() {

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG, "Requesting the dynamic feed");
        }

        String accessToken = mPrefs.getAccessToken();
        // The more_uri stored by the last dynamic parse supplies the bookmark; with none stored,
        // the request starts without one.
        String bookmark = parseMoreUri(mPrefs.getFeedMoreUri());

        // Set parameter (limit / bookmark) to request a new feed to follow what
        // was previously requested.
        ApiRequest request = new FeedRequest(
                NUMBER_OF_REQUESTED_FEED_ITEMS, accessToken, bookmark);

        mHttpClient.makeGetRequest(request);
    }

    private void scheduleNextPeriodicFeedCheck() {
        // The 1000L literal makes the multiplication long, e.g. an interval of 3600 seconds puts
        // the check 3,600,000 ms from now.
        long feedIntervalMillis = mPolicyService.getPolicy().getFeedRequestIntervalSeconds() * 1000L;
        long nextFeedCheck = System.currentTimeMillis() + feedIntervalMillis;

        mServiceBroker.scheduleBroadcast(nextFeedCheck, ACTION_FEED_CHECK);
    }

    /**
     * Extracts the bookmark query parameter from a stored more_uri such as
     * '/feed?limit=25&bookmark=abc', returning 'abc'. Null or empty input, or a URI without that
     * parameter, yields null.
     */
    static String parseMoreUri(String moreUri) {

        if (moreUri == null || moreUri.isEmpty()) {
            return null;
        }

        // The prefix gives the stored value a scheme and host so it parses as a complete URL; only
        // its query part is read.
        String fakeUri = "http://fake" + moreUri;
        Uri uri = Uri.parse(fakeUri);
        return uri.getQueryParameter(FeedRequest.BOOKMARK);

    }


    /**
     * Must run before requests are made or events are handled: it fills the collaborator fields
     * from the ServiceBroker and subscribes this object to SERVICE_FEED events.
     */
    @Override
    public void configure() {

        mServiceBroker = ServiceBroker.getInstance();

        mPrefs = (IncomingPreferencesSDK) mServiceBroker
                .getService("com.sytatec.au.preference.IncomingPreferencesSDK");

        mHttpClient = (HttpRestClient) mServiceBroker
                .getService("com.sytatec.au.network.HttpRestClient");

        mDataService = (DataService)
                mServiceBroker.getService("com.sytatec.au.database.DataServiceSDK");

        mDownloadService = (PushVideoDownloadService)
                mServiceBroker.getService("com.sytatec.au.service.prefetch.PushVideoDownloadService");

        mScoringService = (ScoringService)
                mServiceBroker.getService("com.sytatec.au.service.scoring.ScoringService");

        mEventMgr = (EventManager) mServiceBroker
                .getService("com.sytatec.au.EventManager");

        mEventMgr.addEventListener(this, ServiceFeed.SERVICE_FEED);

        mPolicyService = (PolicyService)
                mServiceBroker.getService("com.sytatec.au.service.PolicyService");
    }

    @Override
    public void start() {

    }


    @Override
    public void stop() {
        mEventMgr.removeEventListener(this);
    }

    @Override
    public Map<? extends Object, ? extends Object> serviceInfo() {
        return null;
    }

    /**
     * Clears only the remembered next static URL; the more_uri stored in preferences is untouched.
     */
    @Override
    public void purge() {
        mNextStaticUrl = null;
    }

    /**
     * Action codes are compared only within SERVICE_FEED, so STATIC_FEED_FAILURE sharing the value
     * 4 with SERVICE_FEED causes no clash.
     */
    public interface ServiceFeed {
        public static final int SERVICE_FEED = 4;
        public static final int FEED_SUCCESS = 0;
        public static final int FEED_ERROR = 1;
        public static final int PUSH_RECEIVED = 2;

        public static final int STATIC_FEED_SUCCESS = 3;
        public static final int STATIC_FEED_FAILURE = 4;
    }

}
