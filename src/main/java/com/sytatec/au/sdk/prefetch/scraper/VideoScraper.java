package com.sytatec.au.sdk.prefetch.scraper;

import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingFormatArgumentException;

/**
 * Base class for each Wrapper which retrieves a download url for a video and the id of this video depending of its provider.
 *
 */
public abstract class VideoScraper {

    /**
     * Default user-agent used when none is given.
     */
    public static final String uaValue = "AndroidDownloadManager";
    private static final String TAG = VideoScraper.class.getSimpleName();
    protected final String mVideoId;
    protected final VideoInfoListener listener;

    /**
     * A null id is rejected with an unchecked exception. A known provider prefix is stripped
     * before the id is stored.
     */
    public VideoScraper(String videoId, VideoInfoListener listener) {
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "Video_id: " + videoId);
        }
        if (videoId == null) {
            throw new MissingFormatArgumentException("Video id can not be null!!");
        }
        mVideoId = convertVideoIDToID(videoId);
        this.listener = listener;

    }

    /**
     * A null user agent is passed through to the client.
     */
    public static String httpQuery(String url, boolean allowRedirect) throws RedirectionDetectedException {
        return HttpRestClient.httpQuery(url, null, allowRedirect);
    }

    public static String decodeUrl(String url) {
        return URLDecoder.decode(url);
    }

    /**
     * Follows redirections of the given URL until a 200 response is received and returns the final URL.
     * On any error the current URL is returned.
     */
    public static String findUrlIfRedirects(String url, String userAgent) {

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "RESSULT : " + url);
        }

        URL targetUrl;
        HttpURLConnection con = null;

        try {
            targetUrl = new URL(url);

            // now we open a connection and disable auto-redirection
            con = (HttpURLConnection) targetUrl.openConnection();
            // Auto-redirect is off so that each hop's Location header can be read here.
            con.setInstanceFollowRedirects(false);

            con.addRequestProperty("User-Agent", userAgent == null ? uaValue : userAgent);

            // connect to resolve the second URL
            con.connect();


            // load status
            int statusCode = con.getResponseCode();

            // Any status other than 200, errors included, is treated as a redirect. If Location is
            // absent, the recursive call gets null and returns null.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return url;
            } else {
                // this is the key, we get the redirected address.
                String newUrl = con.getHeaderField("Location");
                LogIncoming.w(TAG, "Redirect to location : " + newUrl);
                // Released before recursing. The finally block disconnects again, which the code
                // relies on being harmless.
                con.disconnect();
                return findUrlIfRedirects(newUrl, userAgent);
            }
        } catch (Exception e) {
            LogIncoming.w(TAG, url, e);
        } finally {
            if (con != null) {
                con.disconnect();
            }

        }
        return url;

    }

    /**
     * Final so that subclasses only supply scrape().
     */
    public final List<ScrapedVideoDownloadCandidate> scrapeVideo()
            throws RedirectionDetectedException {
        return scrape();
    }

    protected abstract List<ScrapedVideoDownloadCandidate> scrape()
            throws RedirectionDetectedException;

    /**
     * Convert the real video name (Provider & id) to correct ID used when asking for download URl
     *
     * @param videoName the name of the video (composed by the name of the video provider and the ID
     * @return the ID of the Video
     */
    private String convertVideoIDToID(String videoName) {
        if (videoName.contains("youtube:")) {
            return videoName.replace("youtube:", "");
        } else if (videoName.contains("custom:")) {
            return videoName.replace("custom:", "");
        } else if (videoName.contains("facebook:")) {
            return videoName.replace("facebook:", "");
        } else if (videoName.contains("vimeo:")) {
            return videoName.replace("vimeo:", "");
        } else if (videoName.contains("dailymotion:")) {
            return videoName.replace("dailymotion:", "");
        } else if (videoName.contains("instagram:")) {
            return videoName.replace("instagram:", "");
        } else if (videoName.contains("ooyala:")) {
            return videoName.replace("ooyala:", "");
        }
        return videoName;


    }

    /**
     * Add only one result to the list of results to return.
     *
     * @param videoScrapingResult the result to add
     * @return the List of VideoScrapingResult ready to be sent back to the caller
     */
    protected List<ScrapedVideoDownloadCandidate> addSingleResult(ScrapedVideoDownloadCandidate videoScrapingResult) {
        // Always a one-element list, even when the candidate holds a null url and id.
        List<ScrapedVideoDownloadCandidate> result = new ArrayList<ScrapedVideoDownloadCandidate>();
        result.add(videoScrapingResult);
        return result;
    }
}
