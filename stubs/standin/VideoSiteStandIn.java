/*
 * Stand-in for the video sites whose fixed host names the SDK's scrapers
 * (com.sytatec.au.sdk.prefetch.scraper) query: www.youtube.com (get_video_info), vimeo.com (video
 * page) and player.vimeo.com (play_redirect), www.dailymotion.com (video page) and
 * player.ooyala.com (authorization API). The answers carry only what those scrapers parse, built
 * from this stand-in's own catalogue of video ids (without provider prefix) mapped to media URLs
 * that another server serves. An unknown id gets a page with no usable stream; page() serves a
 * test's own body for one host and path instead. Requests are told
 * apart by their Host header; the names reach 127.0.0.1 through the test JVM's hosts file
 * (src/test/hosts), so it listens on port 80: one instance per machine at a time, so a test class
 * starts its own and stops it afterwards.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoSiteStandIn {

    public static final int PORT = 80;

    private final Map<String, String> mCatalogue = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mPages = new ConcurrentHashMap<String, String>();
    private final long mTimestamp = System.currentTimeMillis() / 1000;
    private final HttpServer mServer;

    public VideoSiteStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    /** Adds a video (id without provider prefix, e.g. "abc" for "youtube:abc") and its media URL. */
    public VideoSiteStandIn add(String id, String mediaUrl) {
        mCatalogue.put(id, mediaUrl);
        return this;
    }

    /** Serves body (status 200) for host and path instead of the page built from the catalogue. */
    public VideoSiteStandIn page(String host, String path, String body) {
        mPages.put(host + path, body);
        return this;
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (mPages.containsKey(host + path)) {
            send(ex, 200, mPages.get(host + path));
        } else if (host.equals("www.youtube.com") && path.equals("/get_video_info")) {
            youtube(ex, query.get("video_id"));
        } else if (host.equals("vimeo.com")) {
            vimeoPage(ex, path.substring(1));
        } else if (host.equals("player.vimeo.com") && path.equals("/play_redirect")) {
            vimeoRedirect(ex, query.get("clip_id"), query.get("sig"));
        } else if (host.equals("www.dailymotion.com") && path.startsWith("/video/")) {
            dailymotion(ex, path.substring("/video/".length()));
        } else if (host.equals("player.ooyala.com") && path.startsWith("/sas/player_api/v1/authorization/embed_code/")) {
            ooyala(ex, path.substring(path.lastIndexOf('/') + 1));
        } else {
            send(ex, 404, "not found");
        }
    }

    /** A query string: status, then url_encoded_fmt_stream_map of "itag=..&url=.." entries. */
    private void youtube(HttpExchange ex, String id) throws IOException {
        String media = id == null ? null : mCatalogue.get(id);
        if (media == null) {
            send(ex, 200, "status=fail&reason=" + enc("This video is unavailable."));
        } else {
            // Every catalogued id gets exactly one stream entry, always itag 18 with the catalogue
            // URL, whereas YouTube's real map lists several formats, each with its own itag, so a
            // scraper that picks among formats only ever sees this one.
            send(ex, 200, "status=ok&url_encoded_fmt_stream_map=" + enc("itag=18&url=" + enc(media))
                    + "&title=" + enc(id));
        }
    }

    /** The page holds "signature":"..." and ","timestamp":N, which make up the play_redirect URL. */
    private void vimeoPage(HttpExchange ex, String id) throws IOException {
        if (!mCatalogue.containsKey(id)) {
            send(ex, 200, "<html><body>This video does not exist.</body></html>");
        } else {
            send(ex, 200, "<html><script>var c = {\"signature\":\"" + signature(id) + "\",\"timestamp\":"
                    + mTimestamp + ",\"id\":\"" + id + "\"};</script></html>");
        }
    }

    private void vimeoRedirect(HttpExchange ex, String id, String sig) throws IOException {
        String media = id == null ? null : mCatalogue.get(id);
        if (media == null || !signature(id).equals(sig)) {
            send(ex, 404, "not found");
        } else {
            ex.getResponseHeaders().set("Location", media);
            send(ex, 302, "");
        }
    }

    /** The page holds the URL-encoded sdURL value, its slashes escaped as %5C%2F. */
    private void dailymotion(HttpExchange ex, String id) throws IOException {
        String media = mCatalogue.get(id);
        if (media == null) {
            send(ex, 200, "<html><body>Video not found</body></html>");
        } else {
            String escaped = media.replace(":", "%3A").replace("/", "%5C%2F").replace("?", "%3F").replace("=", "%3D");
            send(ex, 200, "<html><script>var info = \"%7B%22sdURL%22%3A%22" + escaped + "%22%2C%22id%22%3A%22"
                    + id + "%22%7D\";</script></html>");
        }
    }

    /** JSON: authorization_data.<id>.streams[], an hls and an mp4 stream, URLs Base64 in url.data. */
    private void ooyala(HttpExchange ex, String id) throws IOException {
        String media = mCatalogue.get(id);
        String body = "{\"authorization_data\":{}}";
        if (media != null) {
            // Every video gets the same fixed bitrates (800 for hls, 1000 for mp4) and width 640,
            // and its hls URL is simply the media URL plus ".m3u8", whereas the real Ooyala API
            // reports each encoding's own values and URLs.
            body = "{\"authorization_data\":{\"" + id + "\":{\"streams\":["
                    + stream("hls", media + ".m3u8", 800, 640) + "," + stream("mp4", media, 1000, 640) + "]}}}";
        }
        send(ex, 200, body);
    }

    private static String stream(String type, String url, int bitrate, int width) {
        String data = Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
        return "{\"delivery_type\":\"" + type + "\",\"url\":{\"data\":\"" + data + "\"},\"video_bitrate\":" + bitrate
                + ",\"width\":" + width + "}";
    }

    private static String signature(String id) {
        return "sig" + Integer.toHexString(id.hashCode());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
