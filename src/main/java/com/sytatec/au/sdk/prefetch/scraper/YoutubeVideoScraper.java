/*
 * Resolves a YouTube video id into a download URL through the get_video_info endpoint. scrape
 * fetches the form-encoded info body. parseYoutubeResponse turns its url_encoded_fmt_stream_map
 * into a map from itag to download URL. When that map is empty, it posts the raw body to a remote
 * parsing service through retrieveInformationFromServer and reads the map from the JSON reply.
 * scrape then picks the highest itag the quality preference allows and also reads the title from
 * the same body. The static extractYtId pulls the v parameter out of a watch link.
 */
package com.sytatec.au.sdk.prefetch.scraper;

import android.net.Uri;

import com.sytatec.au.foundation.database.Quality;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeVideoScraper extends VideoScraper {

    private static final String TAG = YoutubeVideoScraper.class.getName();

    /*
     * this is used for extracting youtube videos
     */

    public YoutubeVideoScraper(String id) {
        // The listener stays null; the base constructor rejects a null id and strips a "youtube:"
        // prefix.
        this(null, id);
    }

    public YoutubeVideoScraper(VideoInfoListener vl, String id) {
        super(id, vl);
    }

    private String getUrl(String video_id) {
        return "http://www.youtube.com/get_video_info?video_id="
                + video_id
                + "&el=embedded&ps=default&eurl="; // we try to grab the video info for mVideoId
    }

    /**
     * The whole body is decoded before it is searched, so "+" becomes a space and an encoded "&"
     * inside the title becomes a real "&" and cuts the title there. Example:
     * "status=ok&title=My+clip&length=10" gives "My clip".
     */
    private String getYoutubetitle(String body) {
        if (body == null) {
            LogIncoming.w(TAG, "Failed to get youtube body");
            return null;
        }

        String decoded = URLDecoder.decode(body);
        if (decoded == null) {
            LogIncoming.w(TAG, "Failed to decode youtube video title");
            return null;
        }

        int title_ind = decoded.indexOf("&title=");
        if (title_ind < 0) {
            LogIncoming.w(TAG, "Failed to get youtube video title");
            return null;
        }

        String title = decoded.substring(title_ind + "&title=".length());

        // split always yields at least one element, so arr[0] exists even when the title is the
        // last or an empty parameter.
        String[] arr = title.split("&");

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG, "Got youtube video title " + arr[0]);
        }
        return arr[0];
    }

    /**
     * Returns an empty map when the body is null, when the status reports failure, or when any
     * exception escapes the parsing below; the server fallback runs only on a non-failing status.
     */
    private HashMap<String, String> parseYoutubeResponse(String body) {
        HashMap<String, String> hm = new HashMap<String, String>();

        try {
            if (body != null) {
                // The decoded copy only gates this branch. Parsing uses the raw body because
                // Uri.getQueryParameter decodes each value itself.
                String decoded = Uri.decode(body);
                if (decoded == null) {
                    LogIncoming.w(TAG, "Failed to decode youtube video info");
                } else {


                    if (LogIncoming.SHOW_DEBUG) {
                        LogIncoming.v(TAG, "Body is " + body);
                    }
                    // A placeholder scheme and host are prefixed so that android.net.Uri parses
                    // the form-encoded body as a query string.
                    Uri uri = Uri.parse("http://bar/h?" + body);

                    // When the body has no status parameter, getQueryParameter returns null and
                    // contains throws; the outer catch then returns the empty map without asking
                    // the server.
                    String status = uri.getQueryParameter("status");
                    if (status.contains("fail")) {
                        String reason = uri.getQueryParameter("reason");

                        if (LogIncoming.SHOW_DEBUG) {
                            LogIncoming.w(TAG, "Fail status for youtube video info request for " + mVideoId + " Reason: " + reason);
                        }
                    } else {

                        String url_encoded_fmt_stream_map = uri.getQueryParameter("url_encoded_fmt_stream_map");

                        if (url_encoded_fmt_stream_map != null) {

                            // The decoded map is a comma-separated list of entries, and each entry
                            // is itself a query string holding itag, url and an optional sig.
                            String[] arr = url_encoded_fmt_stream_map.split(",");
                            for (String part : arr) {
                                if (LogIncoming.SHOW_DEBUG) {
                                    LogIncoming.v(TAG, part);
                                }
                                try {
                                    Uri part_uri = Uri.parse("http://bar/h?" + part);
                                    String format = part_uri.getQueryParameter("itag");// getting the format
                                    String signature = part_uri.getQueryParameter("sig");
                                    String download_url = part_uri.getQueryParameter("url");

                                    if (signature != null) {
                                        download_url = download_url + "&signature=" + signature;
                                    }

                                    if (LogIncoming.SHOW_DEBUG) {
                                        LogIncoming.v("part_uri", part_uri.toString());
                                        LogIncoming.v(TAG, "dl_url: " + download_url);
                                        LogIncoming.v(TAG, "sig: " + signature);
                                        LogIncoming.v(TAG, "format: " + format);
                                    }

                                    // Entries without an itag or a url are skipped; when two
                                    // entries share an itag, the later one replaces the earlier.
                                    if ((format != null) && (download_url != null)) {
                                        hm.put(format, download_url);
                                    }
                                } catch (Exception e) {
                                    // A malformed entry is dropped without losing the entries
                                    // already collected.
                                    if (LogIncoming.SHOW_DEBUG) {
                                        LogIncoming.w(TAG, "URL parse failed", e);
                                    }
                                }
                            }
                        } else {
                            LogIncoming.w(TAG, "url_encoded_fmt_stream_map is null");
                        }

                        if (hm.isEmpty()) {
                            // local parsing found nothing, ask the server
                            hm = retrieveInformationFromServer(body);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogIncoming.w(TAG, "", e);
        }
        return hm;
    }

    /**
     * This method gets called when the parsing of the information returned by youtube have failed. It
     * sends the body to the server and returns the formats and urls it parsed.
     *
     * @param body the body of the request which contains parameters to parse
     */
    private HashMap<String, String> retrieveInformationFromServer(String body) {
        // The body is posted unchanged, and the preferred format is sent as a query parameter. The
        // reply must hold an object "parse_video_info" whose keys are itags and whose values are
        // URLs, and every key is copied. On a JSONException, the entries copied so far are
        // returned. Other exceptions reach the catch in parseYoutubeResponse, which then returns
        // its empty map.
        HashMap<String, String> hm = new HashMap<String, String>();
        LogIncoming.e(TAG, "Not known video, try on server " + body);
        String urlParseVideo = "https://video-api.example/1/parse_video_info?format=" + IncomingPreferencesSDK.getQuality().getFormat();
        String result = HttpRestClient.post(urlParseVideo, body);
        LogIncoming.e(TAG, "Server gives:" + result);

        try {

            JSONObject json = new JSONObject(result);
            // isNull is true both when the key is missing and when it holds JSON null; in either
            // case the map stays empty.
            if ((json != null) && (!json.isNull("parse_video_info"))) {
                JSONObject parse_video_info = json.getJSONObject("parse_video_info");
                LogIncoming.e(TAG, "not null");
                Iterator keyIterator = parse_video_info.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next().toString();
                    String value = parse_video_info.getString(key);
                    LogIncoming.e(TAG, "key:" + key);
                    LogIncoming.e(TAG, "value:" + value);
                    hm.put(key, value);

                }
            }

        } catch (JSONException e) {
            LogIncoming.e(TAG, "", e);
        }
        return hm;
    }

    /**
     * The link must contain "?", or indexOf gives -1 and substring throws. The query is split on
     * "&", and the text after "v=" in the first part containing "v=" is returned. Example:
     * "…watch?v=abc123&feature=x" gives "abc123". Returns null when no part contains "v=".
     */
    public static String extractYtId(String url) {
        url = decodeUrl(url);
        // sample URL https://www.youtube.com/watch?v=uyjF-ItTA2k&feature=youtu.be&a
        url = url.substring(url.indexOf("?"));
        String[] params = url.split("&");
        for (String s : params) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.v(TAG, s);
            }
            if (s.contains("v=")) {
                String video_id = s.substring(s.indexOf("v=") + 2);
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "Found video " + video_id);
                }
                return video_id;
            }
        }
        return null;
    }

    @Override
    protected List<ScrapedVideoDownloadCandidate> scrape()
            throws RedirectionDetectedException {
        String url = null;
        String title = null;
        String id = null;
        int format = -1;
        // The inherited httpQuery sends no user agent of its own, passing null to HttpRestClient,
        // and disallows redirects.
        String response = httpQuery(getUrl(mVideoId), false);
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.v(TAG, "body:" + response);

        }

        // The id is set before any check, so the candidate carries "youtube" plus the id even when
        // no URL is found.
        id = "youtube" + mVideoId;

        if (response != null) {
            HashMap<String, String> urlMap = parseYoutubeResponse(response);
            if (urlMap.size() != 0) {
                title = getYoutubetitle(response);
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "title:" + title);
                }

                // Selection order: itag 37 when isIncludedIn(QUALITY_1080p) holds and the itag
                // exists, else 22 under the same test for 720p, else 18 with no preference check.
                // Example: a preference that includes 720p but not 1080p picks 22 even when 37 is
                // present. If none of the three exists, url stays null and format stays -1.
                Quality quality = IncomingPreferencesSDK.getQuality();

                // itag 37 = 1080p, 22 = 720p, 18 = 360p
                if (quality.isIncludedIn(Quality.QUALITY_1080p)
                        && urlMap.containsKey("37")) {
                    format = 37;
                    // The map is keyed by the itag string, so the int is turned back into "37".
                    url = urlMap.get("" + format);
                } else if (quality.isIncludedIn(Quality.QUALITY_720p)
                        && urlMap.containsKey("22")) {
                    format = 22;
                    url = urlMap.get("" + format);
                } else if (urlMap.containsKey("18")) {
                    format = 18;
                    url = urlMap.get("" + format);
                }

                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "Found format " + format);

                }
            }
        }

        // One candidate is always returned; a null url means no usable stream was found.
        ScrapedVideoDownloadCandidate videoScrapingResult = new ScrapedVideoDownloadCandidate(
                url,
                id);
        return addSingleResult(videoScrapingResult);
    }
}
