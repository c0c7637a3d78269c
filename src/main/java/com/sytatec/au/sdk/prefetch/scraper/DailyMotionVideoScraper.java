/*
 * Resolves a Dailymotion video id into a direct download URL by fetching the video page with a
 * desktop browser user agent and cutting a percent-encoded URL out of the HTML. scrape fetches the
 * page and passes the body to findUrl. findUrl picks the highest quality marker the user's
 * preference allows and falls back through lower ones. parseUrl extracts the text between a marker
 * and the next delimiter and partly decodes it. findUrl also records the quality label of the last
 * tier it tried in the resolution field, and the static extractId turns a shared page link into
 * the id the constructors accept.
 */
package com.sytatec.au.sdk.prefetch.scraper;

import com.sytatec.au.foundation.database.Quality;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;

import java.util.List;

/**
 * Class used to extract a download url from a dailymotion video id
 *
 */
public class DailyMotionVideoScraper extends VideoScraper {

    private static final String TAG = DailyMotionVideoScraper.class.getName();

    /**
     * getUrl appends the id to this base, so id "x2abc" gives a page URL ending in "/video/x2abc".
     */
    private static final String DAILYMOTION_VIDEO_PREFETCH = "http://www.dailymotion.com/video/";
    private static final String DAILYMOTION_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; de; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3";

    /**
     * Each marker is a quality key followed by an encoded separator; parseUrl starts the URL right
     * after the marker and ends it at the next "%22%2C%22".
     */
    private static final String QUALITY_HD_720 = "hd720URL%22%3A%22";
    private static final String QUALITY_HQ = "hqURL%22%3A%22";
    private static final String QUALITY_SD = "sdURL%22%3A%22";

    /**
     * Reset to null at the start of each findUrl call and overwritten by every tier it tries, so
     * it names the last tier attempted, not necessarily one that matched.
     */
    String resolution = null;

    /**
     * The listener stays null; the base constructor rejects a null id and strips a provider prefix
     * such as "dailymotion:".
     */
    public DailyMotionVideoScraper(String id) {
        this(null, id);
    }

    public DailyMotionVideoScraper(VideoInfoListener vl, String id) {
        super(id, vl);
    }

    public static String getUrl(String video_id) {
        return DAILYMOTION_VIDEO_PREFETCH + video_id;
    }

    /**
     * Tries the tiers from highest to lowest, each only while no URL has been found and only when
     * the preference allows it. Example: the preference includes 480p but not 720p, so the HD tier
     * is skipped and HQ is tried; if that marker is absent, SD is tried and resolution ends as the
     * 360p label.
     */
    private String findUrl(String html) {

        resolution = null;

        String TAG_START = null;
        String url = null;

        if (IncomingPreferencesSDK.getQuality().isIncludedIn(Quality.QUALITY_720p)) {
            TAG_START = QUALITY_HD_720;
            url = parseUrl(TAG_START, html);
            resolution = Quality.QUALITY_720p.toString();
        }

        if ((url == null) && (IncomingPreferencesSDK.getQuality().isIncludedIn(Quality.QUALITY_480p))) {
            TAG_START = QUALITY_HQ;
            url = parseUrl(TAG_START, html);
            resolution = Quality.QUALITY_480p.toString();
        }

        // The SD tier has no preference check, so it is the final fallback for every quality
        // setting.
        if (url == null) {
            TAG_START = QUALITY_SD;
            url = parseUrl(TAG_START, html);
            resolution = Quality.QUALITY_360p.toString();
        }
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "This is what we found:" + url);
        }
        return url;

    }

    /**
     * Returns null when the marker is absent. If the marker is present but no end delimiter
     * follows it, indexOf gives -1 and substring throws; the exception is logged and null is
     * returned.
     */
    private String parseUrl(String TAG_START, String html) {

        String url = null;
        String u;
        try {
            if (html.contains(TAG_START)) {
                // Only the first occurrence of the marker is used; start points just past it.
                int start = html.indexOf(TAG_START) + TAG_START.length();
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "start:" + start);
                }
                int end = html.indexOf("%22%2C%22", start);
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "end:" + end);
                }
                u = html.substring(start, end);
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "This is what we found:" + u);
                }
                url = u.replaceAll("%3A", ":").replaceAll("%5C%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=");

            }
        } catch (Exception e) {
            LogIncoming.w(TAG, "", e);
        }
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "Tried with video " + mVideoId + " and quality " + TAG_START + " and gives:" + url);
        }
        return url;

    }

    /**
     * The link is decoded first, so encoded share links also work. The id runs from after the host
     * marker to the first "_" or to the end. For example, "…dailymotion.com/video/x2abc_my-title"
     * gives "x2abc" and "…dai.ly/x2abc" gives "x2abc". Returns null for other hosts, or when the
     * host matches but the marker path does not.
     */
    public static String extractId(String url) {
        url = decodeUrl(url);
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "url:" + url);
        }

        String video_id = null;
        String marker = null;

        if (url.contains("dailymotion.com")) {
            marker = "dailymotion.com/video/";
        } else if (url.contains("dai.ly")) {
            marker = "dai.ly/";
        } else {
            return video_id;
        }

        if (url.contains(marker)) {
            int start = url.indexOf(marker) + marker.length();
            int end = url.indexOf("_", start);
            if (end == -1) {
                end = url.length();
            }
            video_id = url.substring(start, end);
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.d(TAG, "video_id found:" + video_id);
            }
        }
        return video_id;
    }

    @Override
    protected List<ScrapedVideoDownloadCandidate> scrape() throws RedirectionDetectedException {
        String url = null;
        String id = null;
        // false is passed as the redirect permission, matching the allowRedirect flag of
        // VideoScraper.httpQuery.
        String response = HttpRestClient.httpQuery(getUrl(mVideoId), DAILYMOTION_USER_AGENT, false);
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "body:" + response);
        }
        if (response != null) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.d(TAG, "Content dailymotion:" + response);
            }
            url = this.findUrl(response);
            if (url != null) {
                // The candidate id is the provider name plus the video id, for example
                // "dailymotionx2abc"; it stays null when no URL was found.
                id = "dailymotion" + mVideoId;
            }
        }
        // A candidate is built even when url and id are null, so callers always get a one-element
        // list and must check its url.
        ScrapedVideoDownloadCandidate videoScrapingResult = new ScrapedVideoDownloadCandidate(
                url,
                id);
        return addSingleResult(videoScrapingResult);
    }
}
