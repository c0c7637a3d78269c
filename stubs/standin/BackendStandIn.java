/*
 * Stand-in for the SDK's backend: the HTTP API that the SDK reaches under the endpoint the app
 * passes to PushVideoAppRunner (paths from IncomingURIBuilder, <endpoint>/2/...). One small server
 * (the JDK's com.sun.net.httpserver) on 127.0.0.1 that does the work on what it is sent, from data
 * it holds: a catalogue of videos with small media files and thumbnails it serves itself, a branding
 * logo, a policy (the SDK's own default policy resource when it is on the class path, else its own)
 * and an account (EMAIL / PASSWORD) with two projects. Answers 200 with JSON, 401
 * {"error":{"message","status"}} for an unknown access token or project key, 400 for a body that
 * is not JSON, 404 for anything else.
 *
 * Routes:
 *   POST /2/install            new install of a known project_key: {"install":{"install_id","access_token"},"policy":{..}}
 *   PUT  /2/install            body access_token: updates that install's user_interval, targets, custom (keys present only)
 *   GET  /2/policy             ?access_token=: {"policy":{..}}; for an install whose PUT set user_interval u >= 0,
 *                              notification.user_interval is [u, u], otherwise absent
 *   POST /2/session            body email, password: {"account":{..},"session":{"access_token"},"projects":{..}}
 *   POST /2/subscription       ?access_token= (or body): stores the push token: {"subscription":{"subscription_id"}}
 *   POST /2/notification       body access_token: {"notification":{"success":<subscriptions of that install>,"multicast_id"}}
 *   GET  /2/feed               ?access_token=&limit=&bookmark=: {"feed":{"video":[..],"more_uri","more_now"}}, at most
 *                              PAGE_SIZE videos a page; bookmark is the catalogue offset
 *   POST /2/sensation          body {"sensor":[..],"access_token"}: stores each element of sensor and answers
 *                              {"sensation":{"receipt":n,"cid":{"<local_id>":conversion id}}}
 *   GET  /static/feed-1.json, /static/feed-2.json   the static feeds the policy names ({"video":[..]}, the first
 *                              with next_static_url)
 *   GET  /media/<name>.mp4, /thumbs/<name>.png, /branding/logo.png   (name: video id without its colon, e.g. custom1)
 *
 * Catalogue: plain videos custom:1 .. custom:5, whose media URL is this server's /media route (fetched as it is).
 * addSiteVideos() appends one video per scraper site (youtube:YOUTUBE_ID, vimeo:VIMEO_ID,
 * dailymotion:DAILYMOTION_ID, ooyala:OOYALA_ID), whose media are found through the scrapers' own hosts.
 *
 * Read accessors for tests (copies unless said otherwise): installs() (each install's record: the install
 * body plus install_id, access_token and the updated user_interval / targets / custom), subscriptions(),
 * notificationRequests(), sensations() (each stored element of sensor), requests() ("METHOD /path?query"
 * in arrival order), catalogue() and policy() (live: tests may change the catalogue or the policy sections,
 * e.g. policy().get("feed")), getPort(), getEndpoint().
 *
 * Run alone: java -cp <class path> standin.BackendStandIn [port]   (default 8080)
 */
package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendStandIn {

    public static final String PROJECT_KEY = "pvn-demo-project";
    public static final String SECOND_PROJECT_KEY = "pvn-second-project";
    public static final String EMAIL = "demo@pvn.test";
    public static final String PASSWORD = "demo-password";
    public static final long ACCOUNT_ID = 7;
    public static final int PAGE_SIZE = 3;
    public static final int MEDIA_SIZE = 4096;
    public static final String YOUTUBE_ID = "pvnDemoYt01";
    public static final String VIMEO_ID = "900001";
    public static final String DAILYMOTION_ID = "x7pvn01";
    public static final String OOYALA_ID = "pvnOoyalaEmbed01";
    public static final String OOYALA_PCODE = "pvnPcode01";
    static final String DEFAULT_POLICY = "/com/sytatec/au/network/parser/policy/default_policy.json";

    private final ObjectMapper mMapper = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    private final int mRequestedPort;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private final Map<String, Map<String, Object>> mInstalls = new LinkedHashMap<>();
    private final List<String> mSessionTokens = new ArrayList<>();
    private final List<Map<String, Object>> mSubscriptions = new ArrayList<>();
    private final List<Map<String, Object>> mNotifications = new ArrayList<>();
    private final List<Map<String, Object>> mSensations = new ArrayList<>();
    private final Map<String, Long> mConversionIds = new HashMap<>();
    private final List<String> mRequests = new ArrayList<>();
    private final List<Map<String, Object>> mCatalogue = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private Map<String, Object> mPolicy;
    private int mReceipts;

    public BackendStandIn(int port) {
        mRequestedPort = port;
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        backend.start();
        System.out.println("Backend stand-in on " + backend.getEndpoint() + " (project key " + PROJECT_KEY + ")");
    }

    public synchronized void start() {
        try {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mRequestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on 127.0.0.1:" + mRequestedPort, e);
        }
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mPolicy = loadPolicy();
        long now = System.currentTimeMillis() / 1000;
        String[] titles = {"Harbour at dawn", "Mountain trail", "City lights", "Forest rain", "Desert wind"};
        for (int i = 1; i <= titles.length; i++) {
            addVideo("custom:" + i, titles[i - 1], getEndpoint() + "/media/custom" + i + ".mp4", now - 3600L * i,
                    i == 2 ? now - 3600 : 0);
        }
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Appends one video per scraper site to the catalogue. */
    public void addSiteVideos() {
        long now = System.currentTimeMillis() / 1000;
        addVideo("youtube:" + YOUTUBE_ID, "Site video (youtube)", "https://www.youtube.com/watch?v=" + YOUTUBE_ID, now, 0);
        addVideo("vimeo:" + VIMEO_ID, "Site video (vimeo)", "https://vimeo.com/" + VIMEO_ID, now, 0);
        addVideo("dailymotion:" + DAILYMOTION_ID, "Site video (dailymotion)",
                "https://www.dailymotion.com/video/" + DAILYMOTION_ID, now, 0);
        addVideo("ooyala:" + OOYALA_ID, "Site video (ooyala)", "http://player.ooyala.com/player/" + OOYALA_ID, now, 0);
    }

    public List<Map<String, Object>> catalogue() {
        return mCatalogue;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> policy() {
        return (Map<String, Object>) mPolicy.get("policy");
    }

    public synchronized List<Map<String, Object>> installs() {
        return new ArrayList<>(mInstalls.values());
    }

    public synchronized List<Map<String, Object>> subscriptions() {
        return new ArrayList<>(mSubscriptions);
    }

    public synchronized List<Map<String, Object>> notificationRequests() {
        return new ArrayList<>(mNotifications);
    }

    public synchronized List<Map<String, Object>> sensations() {
        return new ArrayList<>(mSensations);
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** The name a video's files go by: its id without the colon, e.g. custom1. */
    public static String fileName(String videoId) {
        return videoId.replace(":", "");
    }

    private void addVideo(String videoId, String title, String mediaUrl, long published, long embargo) {
        Map<String, Object> video = new LinkedHashMap<>();
        video.put("video_id", videoId);
        video.put("title", title);
        video.put("description", title + ", a short clip from the stand-in catalogue");
        video.put("author_name", "Stand-in studio");
        video.put("category_id", mCatalogue.size() % 2 == 0 ? "nature" : "travel");
        video.put("duration", 30 + 5 * mCatalogue.size());
        video.put("likes", 10 * (mCatalogue.size() + 1));
        video.put("published", published);
        video.put("published_epoch", published);
        video.put("tags", "demo,standin");
        Map<String, Object> media = new LinkedHashMap<>();
        media.put("format", "mp4");
        media.put("width", 640);
        media.put("height", 360);
        media.put("url", mediaUrl);
        video.put("media", Collections.singletonList(media));
        video.put("thumbnail", getEndpoint() + "/thumbs/" + fileName(videoId) + ".png");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("source_id", 101);
        rec.put("created_epoch", published);
        rec.put("expiry_epoch", published + 30L * 24 * 3600);
        if (embargo > 0) {
            rec.put("embargo_epoch", embargo);
        }
        video.put("recommendations", Collections.singletonList(rec));
        mCatalogue.add(video);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadPolicy() {
        Map<String, Object> payload = null;
        try (InputStream is = BackendStandIn.class.getResourceAsStream(DEFAULT_POLICY)) {
            if (is != null) {
                payload = mMapper.readValue(is, Map.class);
            }
        } catch (IOException e) {
            payload = null;
        }
        if (payload == null || !(payload.get("policy") instanceof Map)) {
            payload = ownPolicy();
        }
        Map<String, Object> sections = (Map<String, Object>) payload.get("policy");
        section(sections, "branding").put("logo", getEndpoint() + "/branding/logo.png");
        Map<String, Object> feed = section(sections, "feed");
        feed.put("static_urls", Arrays.asList(getEndpoint() + "/static/feed-1.json", getEndpoint() + "/static/feed-2.json"));
        feed.put("type", "dynamic-feed");
        if (!(feed.get("interval") instanceof Integer)) {
            feed.put("interval", 3600);
        }
        Map<String, Object> player = section(sections, "player");
        if (player.get("ooyala_pcode") == null) {
            player.put("ooyala_pcode", OOYALA_PCODE);
        }
        return payload;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> sections, String name) {
        if (!(sections.get(name) instanceof Map)) {
            sections.put(name, new LinkedHashMap<String, Object>());
        }
        return (Map<String, Object>) sections.get(name);
    }

    /** The policy held when the SDK's default policy resource is not on the class path. */
    private static Map<String, Object> ownPolicy() {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("player", map("close_target_package", null, "close_target_class", null, "ooyala_pcode", OOYALA_PCODE));
        p.put("branding", map("logo", null, "footer", "Videos from the stand-in", "app_name", "PVN stand-in"));
        p.put("storage", map("videos", 10, "videos_mb", 200, "unwatched_videos", 5, "unwatched_videos_mb", 100,
                "algorithm", "fifo"));
        p.put("extraction", map("interval_default", 3600, "any_network", new ArrayList<Integer>(),
                "interval", new LinkedHashMap<String, Integer>()));
        p.put("notification", map("delay_while_idle", false, "user_never", false, "interval", Arrays.asList(3600, 7200)));
        p.put("network", map("wifi", true, "cellular", false));
        p.put("feed", map("interval", 3600, "static_urls", new ArrayList<String>(), "type", "dynamic-feed"));
        p.put("download", map("min_battery_level", 20, "interval", 600));
        p.put("score", map("algorithm", "Ketchup", "features", null, "coldstartweights", null, "coldstartdummyweights", null));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("policy", p);
        return payload;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    // ------------------------------------------------------------------ requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            synchronized (this) {
                mRequests.add(method + " " + path + (rawQuery != null ? "?" + rawQuery : ""));
            }
            Map<String, String> query = parseQuery(rawQuery);
            byte[] bodyBytes = readAll(ex.getRequestBody());
            if (path.startsWith("/2/")) {
                Map<String, Object> body = null;
                if (("POST".equals(method) || "PUT".equals(method))) {
                    try {
                        body = readJson(bodyBytes);
                    } catch (IOException e) {
                        sendError(ex, 400, "Request body is not a JSON object: " + e.getMessage());
                        return;
                    }
                }
                api(ex, method, path.substring(3), query, body);
            } else if ("GET".equals(method)) {
                files(ex, path);
            } else {
                sendError(ex, 404, "Not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            sendError(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String route, Map<String, String> query, Map<String, Object> body)
            throws IOException {
        String token = query.get("access_token");
        if (token == null && body != null && body.get("access_token") instanceof String) {
            token = (String) body.get("access_token");
        }
        String call = method + " " + route;
        if (call.equals("POST install")) {
            install(ex, body);
            return;
        }
        if (call.equals("POST session")) {
            session(ex, body);
            return;
        }
        if (!call.equals("PUT install") && !call.equals("GET policy") && !call.equals("POST subscription")
                && !call.equals("POST notification") && !call.equals("GET feed") && !call.equals("POST sensation")) {
            sendError(ex, 404, "Not found: " + call);
            return;
        }
        Map<String, Object> install;
        synchronized (this) {
            install = mInstalls.get(token);
            if (install == null && !mSessionTokens.contains(token)) {
                install = null;
                token = null;
            }
        }
        if (token == null) {
            sendError(ex, 401, "Unknown access token");
            return;
        }
        switch (call) {
            case "PUT install":
                updateInstall(ex, install, body);
                break;
            case "GET policy":
                sendJson(ex, 200, map("policy", policyFor(install)));
                break;
            case "POST subscription":
                subscription(ex, install, body);
                break;
            case "POST notification":
                notification(ex, install, body);
                break;
            case "GET feed":
                feed(ex, query);
                break;
            default:
                sensation(ex, install, body);
                break;
        }
    }

    private void install(HttpExchange ex, Map<String, Object> body) throws IOException {
        Object key = body.get("project_key");
        if (!PROJECT_KEY.equals(key) && !SECOND_PROJECT_KEY.equals(key)) {
            sendError(ex, 401, "Unknown project key: " + key);
            return;
        }
        Map<String, Object> record = new LinkedHashMap<>(body);
        String token = "at-" + UUID.randomUUID();
        synchronized (this) {
            record.put("install_id", mInstalls.size() + 1);
            record.put("access_token", token);
            mInstalls.put(token, record);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("install", map("install_id", record.get("install_id"), "access_token", token));
        response.put("policy", policy());
        sendJson(ex, 200, response);
    }

    /** The policy as that install gets it: its own user_interval in the notification section. */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> policyFor(Map<String, Object> install) {
        Map<String, Object> policy = new LinkedHashMap<>(policy());
        Map<String, Object> notification = new LinkedHashMap<>((Map<String, Object>) policy.get("notification"));
        Object interval = install == null ? null : install.get("user_interval");
        if (interval instanceof Integer && (Integer) interval >= 0) {
            notification.put("user_interval", Arrays.asList(interval, interval));
        }
        policy.put("notification", notification);
        return policy;
    }

    private void updateInstall(HttpExchange ex, Map<String, Object> install, Map<String, Object> body) throws IOException {
        if (install == null) {
            sendError(ex, 401, "Not an install token");
            return;
        }
        synchronized (this) {
            for (String key : new String[] {"user_interval", "targets", "custom"}) {
                if (body.containsKey(key)) {
                    install.put(key, body.get(key));
                }
            }
        }
        sendJson(ex, 200, map("install", map("install_id", install.get("install_id"), "access_token",
                install.get("access_token"))));
    }

    private void session(HttpExchange ex, Map<String, Object> body) throws IOException {
        if (!EMAIL.equals(body.get("email")) || !PASSWORD.equals(body.get("password"))) {
            sendError(ex, 401, "Wrong email or password");
            return;
        }
        String token = "st-" + UUID.randomUUID();
        synchronized (this) {
            mSessionTokens.add(token);
        }
        Map<String, Object> projects = new LinkedHashMap<>();
        projects.put("1", map("name", "Demo videos", "project_key", PROJECT_KEY, "manual_source_id", 101));
        projects.put("2", map("name", "Second project", "project_key", SECOND_PROJECT_KEY, "manual_source_id", 102));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("account", map("account_id", ACCOUNT_ID, "email", EMAIL));
        response.put("session", map("access_token", token));
        response.put("projects", projects);
        sendJson(ex, 200, response);
    }

    private void subscription(HttpExchange ex, Map<String, Object> install, Map<String, Object> body) throws IOException {
        if (install == null) {
            sendError(ex, 401, "Not an install token");
            return;
        }
        Map<String, Object> found = null;
        synchronized (this) {
            for (Map<String, Object> s : mSubscriptions) {
                if (s.get("install_id").equals(install.get("install_id")) && s.get("push_token") != null
                        && s.get("push_token").equals(body.get("push_token"))) {
                    found = s;
                }
            }
            if (found == null) {
                found = new LinkedHashMap<>(body);
                found.remove("access_token");
                found.put("install_id", install.get("install_id"));
                found.put("subscription_id", mSubscriptions.size() + 1);
                mSubscriptions.add(found);
            }
        }
        sendJson(ex, 200, map("subscription", map("subscription_id", found.get("subscription_id"))));
    }

    private void notification(HttpExchange ex, Map<String, Object> install, Map<String, Object> body) throws IOException {
        int success = 0;
        Map<String, Object> record = new LinkedHashMap<>(body);
        synchronized (this) {
            for (Map<String, Object> s : mSubscriptions) {
                if (install != null && s.get("install_id").equals(install.get("install_id"))) {
                    success++;
                }
            }
            // GCM multicast ids are 64-bit numbers.
            record.put("multicast_id", 5000000000L + mNotifications.size() + 1);
            record.put("success", success);
            mNotifications.add(record);
        }
        sendJson(ex, 200, map("notification", map("success", success, "multicast_id", record.get("multicast_id"))));
    }

    private void feed(HttpExchange ex, Map<String, String> query) throws IOException {
        int offset = 0;
        int limit = PAGE_SIZE;
        try {
            if (query.get("bookmark") != null) {
                offset = Integer.parseInt(query.get("bookmark"));
            }
            if (query.get("limit") != null) {
                limit = Math.max(1, Math.min(PAGE_SIZE, Integer.parseInt(query.get("limit"))));
            }
        } catch (NumberFormatException e) {
            sendError(ex, 400, "Bad limit or bookmark");
            return;
        }
        List<Map<String, Object>> videos;
        synchronized (mCatalogue) {
            offset = Math.max(0, Math.min(offset, mCatalogue.size()));
            videos = new ArrayList<>(mCatalogue.subList(offset, Math.min(offset + limit, mCatalogue.size())));
        }
        int next = offset + videos.size();
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("video", videos);
        feed.put("more_uri", "/2/feed?bookmark=" + next);
        feed.put("more_now", next < mCatalogue.size());
        sendJson(ex, 200, map("feed", feed));
    }

    @SuppressWarnings("unchecked")
    private void sensation(HttpExchange ex, Map<String, Object> install, Map<String, Object> body) throws IOException {
        if (!(body.get("sensor") instanceof List)) {
            sendError(ex, 400, "sensor must be an array");
            return;
        }
        Map<String, Object> cids = new LinkedHashMap<>();
        int receipt;
        synchronized (this) {
            for (Object element : (List<Object>) body.get("sensor")) {
                if (!(element instanceof Map)) {
                    sendError(ex, 400, "sensor elements must be objects");
                    return;
                }
            }
            for (Object element : (List<Object>) body.get("sensor")) {
                Map<String, Object> sensation = new LinkedHashMap<>((Map<String, Object>) element);
                mSensations.add(sensation);
                Object localId = sensation.get("local_id");
                if (localId != null) {
                    String key = String.valueOf(localId);
                    Long cid = mConversionIds.computeIfAbsent(key, k -> (long) mConversionIds.size() + 1);
                    cids.put(key, cid);
                }
            }
            receipt = ++mReceipts;
        }
        sendJson(ex, 200, map("sensation", map("receipt", receipt, "cid", cids)));
    }

    private void files(HttpExchange ex, String path) throws IOException {
        if (path.equals("/static/feed-1.json") || path.equals("/static/feed-2.json")) {
            Map<String, Object> feed = new LinkedHashMap<>();
            synchronized (mCatalogue) {
                int half = (mCatalogue.size() + 1) / 2;
                boolean first = path.endsWith("1.json");
                feed.put("video", new ArrayList<>(first ? mCatalogue.subList(0, half)
                        : mCatalogue.subList(half, mCatalogue.size())));
                if (first) {
                    feed.put("next_static_url", getEndpoint() + "/static/feed-2.json");
                }
            }
            sendJson(ex, 200, feed);
        } else if (path.equals("/branding/logo.png")) {
            send(ex, 200, "image/png", png(32, 32, 0x2050a0));
        } else if (path.startsWith("/media/") && path.endsWith(".mp4") && isCatalogued(path, "/media/", ".mp4")) {
            send(ex, 200, "video/mp4", media(path));
        } else if (path.startsWith("/thumbs/") && path.endsWith(".png") && isCatalogued(path, "/thumbs/", ".png")) {
            send(ex, 200, "image/png", png(32, 18, path.hashCode() & 0xffffff));
        } else {
            sendError(ex, 404, "Not found: " + path);
        }
    }

    private boolean isCatalogued(String path, String prefix, String suffix) {
        String name = path.substring(prefix.length(), path.length() - suffix.length());
        synchronized (mCatalogue) {
            for (Map<String, Object> video : mCatalogue) {
                if (fileName((String) video.get("video_id")).equals(name)) {
                    return true;
                }
            }
        }
        // Site videos' streams are served here too, whether or not they are in the feed.
        return name.equals(fileName("youtube:" + YOUTUBE_ID)) || name.equals(fileName("vimeo:" + VIMEO_ID))
                || name.equals(fileName("dailymotion:" + DAILYMOTION_ID)) || name.equals(fileName("ooyala:" + OOYALA_ID));
    }

    /** A small file that starts like an MP4 (an ftyp box) and is filled from its name. */
    private static byte[] media(String path) {
        byte[] data = new byte[MEDIA_SIZE];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, data, 0, head.length);
        byte[] name = path.getBytes(StandardCharsets.US_ASCII);
        for (int i = head.length; i < data.length; i++) {
            data[i] = name[i % name.length];
        }
        return data;
    }

    /** A plain RGB PNG of one colour. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
            putInt(ihdr, 0, width);
            putInt(ihdr, 4, height);
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    // ------------------------------------------------------------------ plumbing

    @SuppressWarnings("unchecked")
    private Map<String, Object> readJson(byte[] body) throws IOException {
        Object value = mMapper.readValue(body, Object.class);
        if (!(value instanceof Map)) {
            throw new IOException("not an object");
        }
        return (Map<String, Object>) value;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void sendError(HttpExchange ex, int status, String message) throws IOException {
        sendJson(ex, status, map("error", map("message", message, "status", status)));
    }

    private void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        byte[] body;
        synchronized (this) {
            body = mMapper.writeValueAsBytes(value);
        }
        send(ex, status, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
