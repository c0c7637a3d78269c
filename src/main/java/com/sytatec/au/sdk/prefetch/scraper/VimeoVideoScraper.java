/*
 * Resolves a Vimeo video id into a download URL in two steps. First, scrape fetches the public
 * video page and pulls a signature and a timestamp out of its body. It then fills them, together
 * with the id and the preferred quality, into a play_redirect URL template and follows HTTP
 * redirects from there to the final location. getSignature and getTimeStamp store their results in
 * instance fields that buildDownloadUrl reads, so both must succeed first; scrape ensures this
 * through short-circuit evaluation. The static extractId turns a page link into an id.
 */
package com.sytatec.au.sdk.prefetch.scraper;

import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;

import java.util.List;

/**
 * Class used to extract a download url from a vimeo video id
 *
 */
public class VimeoVideoScraper extends VideoScraper {

    private static final String TAG = VimeoVideoScraper.class.getName();

    /**
     * QUALITY, VIDEO_ID, TIMESTAMP and SIGNATURE are tokens replaced in buildDownloadUrl.
     */
    private static final String VIMEO_VIDEO_PREFETCH = "http://player.vimeo.com/play_redirect?quality=QUALITY&codecs=h264&clip_id=VIDEO_ID&time=TIMESTAMP&sig=SIGNATURE";
    private static final String VIMEO_VIDEO_INFO = "http://vimeo.com/";

    private static final String VIMEO_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; de; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3";

    /**
     * Filled from the page body by getSignature and getTimeStamp and read by buildDownloadUrl;
     * null until a scrape parses them.
     */
    String signature = null;
    String timestamp = null;

    String title = null;
    String displayUrl = null;

    public VimeoVideoScraper(String id) {
        this(null, id);
    }

    public VimeoVideoScraper(VideoInfoListener vl, String id) {
        super(id, vl);
    }

    public static String getUrl(String video_id) {
        return VIMEO_VIDEO_INFO + video_id;
    }

    /**
     * Each token is replaced literally with String.replace. The quality comes from the preference
     * through getVimeoEquivalent. Call it only after both fields are set, because String.replace
     * throws on a null replacement.
     */
    private String buildDownloadUrl() {

        String url = VIMEO_VIDEO_PREFETCH.replace("QUALITY",
                IncomingPreferencesSDK.getQuality().getVimeoEquivalent());
        url = url.replace("VIDEO_ID", mVideoId);
        url = url.replace("TIMESTAMP", timestamp);
        url = url.replace("SIGNATURE", signature);
        return url;
    }

    /**
     * Skips the word plus three characters, the closing quote, colon and opening quote in
     * "signature":"abc123", and then reads up to the next double quote, giving "abc123". If the
     * word is absent, startSig stays -1 and the startSig > 0 test rejects it.
     */
    private boolean getSignature(String body) {

        try {
            int startSig = body.indexOf("signature");
            if (startSig >= 0) startSig += "signature".length() + 3;
            int endSig = body.indexOf("\"", startSig);
            if ((startSig > 0) && (endSig > 0)) {
                this.signature = body.substring(startSig, endSig);
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "Signature: " + signature);
                }
                return true;
            }
        } catch (Exception e) {
            LogIncoming.w(TAG, "", e);
            return false;
        }

        return false;
    }

    /**
     * Searches for "\",\"timestamp\":" and advances by its full length (13 + 1 = 14 characters),
     * so start lands just after the colon. The value is read up to the next comma:
     * …"x","timestamp":123456,"… gives "123456". When the key is missing, start stays -1 and the
     * start > 0 test fails.
     */
    private boolean getTimeStamp(String body) {

        try {
            int start = body.indexOf("\",\"timestamp\":");
            if (start >= 0) start += ",\"timestamp\":".length() + 1;
            int end = body.indexOf(",", start);
            if ((start > 0) && (end > 0)) {
                this.timestamp = body.substring(start, end);
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "timestamp: " + timestamp);
                }
                return true;
            }
        } catch (Exception e) {
            LogIncoming.w(TAG, "", e);
            return true;
        }

        return false;

    }

    /**
     * The link is decoded first, and the "/m/" form is checked before the plain host form. In both
     * forms the id is everything after the marker up to the first "&" or the end, including any
     * further path segments. For example, "…vimeo.com/m/12345" and "…vimeo.com/12345" both give
     * "12345". Returns null when neither marker is present.
     */
    public static String extractId(String url) {
        url = decodeUrl(url);
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "url:" + url);
        }

        String video_id = null;

        String marker = "/m/";
        if (url.contains(marker)) {
            int start = url.indexOf(marker) + marker.length();
            int end = url.indexOf("&", start);
            if (end == -1) {
                end = url.length();
            }
            video_id = url.substring(start, end);
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.d(TAG, "video_id found:" + video_id);
            }
        } else {
            marker = "vimeo.com/";
            if (url.contains(marker)) {
                int start = url.indexOf(marker) + marker.length();
                int end = url.indexOf("&", start);
                if (end == -1) {
                    end = url.length();
                }
                video_id = url.substring(start, end);
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "video_id found:" + video_id);
                }
            }
        }

        return video_id;
    }

    @Override
    protected List<ScrapedVideoDownloadCandidate> scrape() throws RedirectionDetectedException {
        String url = null;
        String id = null;
        // Redirects are disallowed here. Only the play_redirect URL built below is followed
        // through its redirects.
        String response = HttpRestClient.httpQuery(getUrl(mVideoId), VIMEO_USER_AGENT, false);
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "body:" + response);
        }
        // && short-circuits, so getTimeStamp runs only after a signature was found, and
        // buildDownloadUrl runs only when both fields were parsed.
        if (response != null && getSignature(response) && getTimeStamp(response)) {
            String dlUrl = buildDownloadUrl();
            if (dlUrl == null) {
                LogIncoming.w(TAG, "Failed to create DL Url for video");
            } else {
                // findUrlIfRedirects reconnects with the same user agent for each Location header
                // until it gets a 200 response; the URL it ends on becomes the candidate's
                // download url.
                url = findUrlIfRedirects(dlUrl, VIMEO_USER_AGENT);
                if (url != null) {
                    // For example, "vimeo12345"; it stays null when resolving fails.
                    id = "vimeo" + mVideoId;
                }
            }
        }
        // One candidate is always returned, with null url and id when any step failed.
        ScrapedVideoDownloadCandidate result = new ScrapedVideoDownloadCandidate(url, id);

        return addSingleResult(result);

    }
}
