/*
 * Turns a feed JSON string into VideoEntity objects and keeps the result of the latest parse in a
 * static list that getVideos hands out. parse reads either the dynamic shape, where the video
 * array sits under a 'feed' object that may also carry more_uri and more_now, or the static shape,
 * where the array is at the top level. parseVideosInternal walks the array and calls
 * parseVideoInternal for each entry. That method copies optional fields, picks one media URL,
 * adjusts thumbnail URLs and folds recommendation timing into the entity. Each parse replaces the
 * shared list, so getVideos only reflects the last one.
 */
package com.sytatec.au.foundation.feed;

import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.VideoEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles parsing of the feed JSON into the VideoEntities contained within the
 * feed.
 */

public class FeedParser {
    private static final String TAG = FeedParser.class.getName();

    /**
     * The key defining the URI when more videos are available.
     */
    private static final String MORE_URI_KEY = "more_uri";

    /**
     * The key defining when more videos are available after emptying this last
     * batch.
     */
    private static final String MORE_NOW_KEY = "more_now";

    /**
     * Keys read from each element of a video's 'recommendations' array; the epoch values arrive in
     * seconds and parseRecommendations scales them to milliseconds.
     */
    private static final String REC_EXPIRY_EPOCH = "expiry_epoch";

    private static final String REC_CREATED_EPOCH = "created_epoch";

    private static final String REC_EMBARGO_EPOCH = "embargo_epoch";

    private static final String REC_SOURCE_ID = "source_id";

    private static final String REC_LIKES = "likes";

    private static final String REC_DESCRIPTION = "description";

    private static final String REC_AUTHOR_NAME = "author_name";

    /**
     * Distinguishes a video managed independently by foxtel as opposed to an
     * Incoming video
     */
    static final String FOXTEL_VIDEO_ID_PREFIX = "foxtel:";

    private static FeedParser instance = null;
    /**
     * Shared result of the most recent parseVideosInternal call: every non-null entity in feed
     * order, duplicates included. It is replaced, not appended to, on each call and is still null
     * before the first.
     */
    private static ArrayList<VideoEntity> videos;


    /**
     * Parses the feed and stores the parsed videos. This method is not thread
     * safe.
     *
     * @param JSONString The feed as a string
     * @return <code>true</code> if the feed indicates that more videos are available now
     * @throws org.json.JSONException
     */
    public static boolean parse(String JSONString, boolean isParseOnly, boolean isDynamicFeed) throws JSONException {
        // Stays false for a static feed or when isParseOnly is true, since more_now is only read
        // in the dynamic, non-parse-only branch.
        boolean moreNow = false;

        // A null string fails here with an unchecked exception before any JSON work; malformed
        // JSON instead throws JSONException from the constructor below.
        if (JSONString == null)
            throw new MissingFormatArgumentException("JSONString can not be null");

        if (instance == null)
            instance = new FeedParser();

        if (LogIncoming.SHOW_DEBUG)
            LogIncoming.d(TAG, "Message coming from parsing" + JSONString);

        JSONObject jObject = new JSONObject(JSONString);

        // if it is a dynamic feed, there should be a feed entry, otherwise,
        // it is a static feed.
        if (isDynamicFeed) {
            // getJSONObject throws JSONException if a dynamic feed has no 'feed' object, so no
            // videos are parsed.
            JSONObject feedObject = jObject.getJSONObject("feed");
            // With isParseOnly true, more_uri and more_now are ignored, so the stored continuation
            // URI keeps its previous value.
            if (!isParseOnly) {
                // An absent or JSON-null more_uri also leaves the stored URI unchanged;
                // requestDynamicFeed later takes its bookmark from whatever value is stored.
                if (!feedObject.isNull(MORE_URI_KEY)) {
                    String more_uri = feedObject.getString(MORE_URI_KEY);

                    IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) ServiceBroker
                            .getInstance()
                            .getService("com.sytatec.au.preference.IncomingPreferencesSDK");

                    prefs.setFeedMoreUri(more_uri);

                    if (LogIncoming.SHOW_DEBUG)
                        LogIncoming.d(TAG, "check if more new more_uri:" + more_uri);
                }

                if (!feedObject.isNull(MORE_NOW_KEY))
                    moreNow = feedObject.getBoolean(MORE_NOW_KEY);
            }
            // videos are in the 'video' sub-entry
            parseVideosInternal(feedObject, true);
        } else {
            // videos are directly in the 'jObject' object
            parseVideosInternal(jObject, true);
        }

        return moreNow;
    }

    /**
     * Builds both an id-keyed map, where a later entry with the same video_id replaces an earlier
     * one, and the shared list of all entries. With discardDuplicateProgramEntries true the map's
     * values are returned, one per id and in no fixed order; otherwise the list is returned. For
     * example, ids a, b, a give a list of three and a map of two.
     */
    static Collection<VideoEntity> parseVideosInternal(
            JSONObject feedObject, boolean discardDuplicateProgramEntries) throws JSONException {
        // A missing 'video' array throws JSONException here, before the shared list is touched, so
        // the previous parse's videos remain.
        JSONArray videoObjectArray = feedObject.getJSONArray("video");

        //Only one descriptor is kept for each video id
        Map<String, VideoEntity> programMap = new HashMap<>();
        // Reassigning here discards the previous videos even if a later entry throws; in that case
        // the list holds only the entries parsed before the failure.
        videos = new ArrayList<>();

        for (int i = 0; i < videoObjectArray.length(); i++) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.v(TAG, "\n<jsonvalue" + i + ">\n" + videoObjectArray.getString(i)
                        + "\n</jsonvalue" + i + ">");
                LogIncoming.v(TAG, "video " + i);
            }
            JSONObject videoBufferObject = videoObjectArray
                    .getJSONObject(i);
            VideoEntity videoBuffer = parseVideoInternal(videoBufferObject);
            // Entries that parseVideoInternal rejects with null are left out of both the map and
            // the list.
            if (videoBuffer != null) {
                programMap.put(videoBuffer.getVideo_id(), videoBuffer);
                videos.add(videoBuffer);
            }

            if (LogIncoming.SHOW_DEBUG)
                LogIncoming.v(TAG, "video " + i + " end");
        }
        if (discardDuplicateProgramEntries) {
            return programMap.values();
        } else {
            return videos;
        }

    }

    /**
     * @param videoBufferObject The JSON representation of the video
     * @return <code>null</code> if the video has no associated media and its
     * published time has passed
     * @throws JSONException
     */
    static VideoEntity parseVideoInternal(JSONObject videoBufferObject) throws JSONException {
        // video_id is required, and its absence throws JSONException and aborts the whole feed.
        // Every other field below is optional and is skipped when absent or JSON null.
        String videoId = videoBufferObject.getString("video_id");
        VideoEntity parsedVideo = new VideoEntity(videoId);

        if (!videoBufferObject.isNull("author_name")) {
            parsedVideo.setAuthorName(videoBufferObject
                    .getString("author_name"));
        }

        if (!videoBufferObject.isNull("category_id")) {
            parsedVideo.setCategoryId(videoBufferObject
                    .getString("category_id"));
        }

        if (!videoBufferObject.isNull("description")) {
            parsedVideo.setDescription(videoBufferObject
                    .getString("description"));
        }

        if (!videoBufferObject.isNull("duration")) {
            int durationSeconds = videoBufferObject.getInt("duration");
            // For ids with the foxtel: prefix the duration is divided by 20 using integer
            // division, e.g. 610 becomes 30.
            if (parsedVideo.getVideo_id().startsWith(FOXTEL_VIDEO_ID_PREFIX)) {
                durationSeconds = durationSeconds / 20;
            }
            parsedVideo.setDuration(durationSeconds);
        }

        if (!videoBufferObject.isNull("likes")) {
            parsedVideo.setLikes(videoBufferObject.getInt("likes"));
        }

        if (!videoBufferObject.isNull("button_text")) {
            parsedVideo.setPurchaseText(videoBufferObject
                    .getString("button_text"));
        }

        if (!videoBufferObject.isNull("button_url")) {
            parsedVideo.setPurchaseTargetUrl(videoBufferObject
                    .getString("button_url"));
        }

        // The entity counts as having media unless 'pretend' is true; a missing flag counts as
        // having media, so only an explicit true can lead to the rejection at the end.
        if (!videoBufferObject.isNull("pretend")) {
            parsedVideo.setHasAssociatedVideo((!videoBufferObject
                    .getBoolean("pretend")));
        } else {
            // assuming there is a media associated to this video.
            parsedVideo.setHasAssociatedVideo(true);
        }

        if (!videoBufferObject.isNull("published_epoch")) {
            parsedVideo.setPublished(videoBufferObject.getLong("published_epoch"));
        }

        if (!videoBufferObject.isNull("user_id")) {
            parsedVideo.setUser_id(videoBufferObject.getString("user_id"));
        }

        // tags
        if (!videoBufferObject.isNull("tags")) {
            parsedVideo.setTags(videoBufferObject.getString("tags"));
        }

        // stems
        if (!videoBufferObject.isNull("stems")) {
            parsedVideo.setStems(videoBufferObject.getString("stems"));
        }

        // STEMS TO TAGS
        if (!videoBufferObject.isNull("stemtags")) {
            parsedVideo.setStemsToTags(videoBufferObject.getString("stemtags"));
        }

        if (!videoBufferObject.isNull("stemtags")) {
            parsedVideo.setStemsToTags(videoBufferObject.getString("stemtags"));
        }

        // SET VIDEO TITLE
        if (!videoBufferObject.isNull("title")) {
            parsedVideo.setTitle(videoBufferObject.getString("title"));
        }

        if (!videoBufferObject.isNull("media")) {
            JSONArray mediaObjectArray = videoBufferObject.getJSONArray("media");

            String videoUrl = null;
            // Starting below zero lets any qualifying entry be chosen, even one with width 0.
            int bestWidth = -1;

            // pick the widest media entry that has a url
            for (int j = 0; j < mediaObjectArray.length(); j++) {
                JSONObject mediaBufferJSONObject = mediaObjectArray
                        .getJSONObject(j);

                // Entries without a 'format' are skipped entirely. For the rest, 'width' is
                // mandatory, and getInt throws JSONException if it is missing.
                if (!mediaBufferJSONObject.isNull("format")) {

                    int width = mediaBufferJSONObject.getInt("width");
                    // The comparison is strict, so on a tie the earlier entry wins, e.g. widths
                    // 640, 1280, 1280 select the second entry.
                    if (width > bestWidth
                            && !mediaBufferJSONObject.isNull("url")) {
                        videoUrl = mediaBufferJSONObject.getString("url");
                        bestWidth = width;
                        if (LogIncoming.SHOW_DEBUG)
                            LogIncoming.d(TAG, "Found media: "
                                    + mediaBufferJSONObject.getString("url"));
                    }

                }

            }

            // If no entry qualifies, the media URL setter is never called.
            if (videoUrl != null) {
                parsedVideo.setMediaUrl(videoUrl);
            }
        }

        if (!videoBufferObject.isNull("thumbnail")) {
            String thumbnailUrl = videoBufferObject.getString("thumbnail");
            // For ids starting with 'ooyala' whose preferences hold a project key equal to the
            // literal below, every 'https' substring in the thumbnail URL is replaced with 'http',
            // not only the scheme.
            if (videoId.startsWith("ooyala")) {
                IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) ServiceBroker.getInstance().getService(
                        "com.sytatec.au.preference.IncomingPreferencesSDK");

                String projectKey = prefs.getProjectKey();
                if ("PROJECT_KEY_PLACEHOLDER".equals(projectKey)) {
                    thumbnailUrl = thumbnailUrl.replace("https", "http");
                    if (LogIncoming.SHOW_DEBUG)
                        LogIncoming.w(TAG, "Changed thumb url to handle SSL certificate issue: " + thumbnailUrl);

                }
            }
            // The single thumbnail is stored with zero width and height as the only element of the
            // list.
            Thumbnail thumb = new Thumbnail(thumbnailUrl, 0, 0);

            // TODO: retrieve these size from the server
            ArrayList<Thumbnail> thumbs = new ArrayList<>();
            thumbs.add(thumb);
            parsedVideo.setThumbnails(thumbs);
        }

        if (!videoBufferObject.isNull("recommendations")) {
            parseRecommendations(videoBufferObject, parsedVideo);
        }

        // An entity without associated media is dropped once its published time is before now; the
        // published value is in seconds and is scaled to milliseconds, e.g. 1000 becomes 1,000,000
        // ms, which is long past, so null is returned.
        if (!parsedVideo.hasAssociatedVideo()) {
            long published = parsedVideo.getPublished();
            long now = System.currentTimeMillis();
            long publishedMsec = published * 1000L;

            if (now > publishedMsec) {
                parsedVideo = null;
            }
        }

        return parsedVideo;
    }


    // /////////////////////////////////////////////////
    // Recommendations
    // /////////////////////////////////////////////////

    /**
     * parses the array of Recommendations
     *
     * @param videoBufferObject The JSON representation of the video
     * @param videoBuffer       The video entity which will receive the JSON data
     * @throws JSONException
     */
    private static void parseRecommendations(JSONObject videoBufferObject, VideoEntity videoBuffer) throws JSONException {
        // getJSONArray throws JSONException if 'recommendations' is not an array; callers reach
        // this method only when the key is present and non-null.
        JSONArray recommendationsObjectArray = videoBufferObject
                .getJSONArray("recommendations");

        List<Integer> sourceIds = new ArrayList<>();
        for (int j = 0; j < recommendationsObjectArray.length(); j++) {
            JSONObject recommendationJSONObject = recommendationsObjectArray
                    .getJSONObject(j);

            // Across recommendations the embargo keeps the largest value after scaling to
            // milliseconds, e.g. 100 and 250 end as 250000.
            if (!recommendationJSONObject.isNull(REC_EMBARGO_EPOCH)) {
                long embargoEpoch = recommendationJSONObject.getLong(REC_EMBARGO_EPOCH);
                embargoEpoch = 1000 * embargoEpoch;
                if (embargoEpoch > videoBuffer.getEmbargoEpoch()) {
                    videoBuffer.setEmbargoEpoch(embargoEpoch);
                }
            }

            if (!recommendationJSONObject.isNull(REC_CREATED_EPOCH)) {
                long createdEpoch = recommendationJSONObject.getLong(REC_CREATED_EPOCH);
                createdEpoch = 1000 * createdEpoch;
                if (createdEpoch > videoBuffer.getDiscoveredEpoch()) {
                    videoBuffer.setCreatedEpoch(createdEpoch);
                }
            }

            // Expiry keeps the smallest scaled value. A stored 0 is treated as unset, so the first
            // expiry seen is taken whenever the stored value is 0.
            if (!recommendationJSONObject.isNull(REC_EXPIRY_EPOCH)) {
                long expiryEpoch = recommendationJSONObject.getLong(REC_EXPIRY_EPOCH);
                expiryEpoch = 1000 * expiryEpoch;
                if (videoBuffer.getExpiryEpoch() == 0 || (expiryEpoch < videoBuffer.getExpiryEpoch())) {
                    videoBuffer.setExpiryEpoch(expiryEpoch);
                }
            }

            // Source ids are collected in recommendation order, duplicates kept.
            if (!recommendationJSONObject.isNull(REC_SOURCE_ID)) {
                int sourceId = recommendationJSONObject.getInt(REC_SOURCE_ID);
                sourceIds.add(sourceId);
            }

        }

        // The collected list replaces the entity's source ids even when no recommendation had one,
        // in which case the list is empty.
        videoBuffer.setSourceIds(sourceIds);
    }

    /**
     * Returns the shared list itself, so a caller's changes affect it until the next parse assigns
     * a new list. Before any parse, a fresh empty list is returned.
     */
    public static ArrayList<VideoEntity> getVideos() {
        if (videos == null)
            return new ArrayList<>();

        return videos;
    }

}
