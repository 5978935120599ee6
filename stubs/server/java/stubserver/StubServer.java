// Stand-in for the app's own API server (not the real service): a small JDK HTTP server that
// serves the endpoints of the app's UrlList from the files in stubs/server/data, plus the S3 and
// CloudFront asset hosts, the APM collector and the speed probe the app's settings point at.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StubServer {

    public static final int DEFAULT_PORT = 8089;

    public final HttpServer http;
    public final StubData data;
    public final AssetSigning signing;
    public final int port;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    // users and sessions
    private final Map<String, int[]> devices = new HashMap<>();          // hwId -> {deviceId, userId}
    private final Map<String, int[]> sessions = new ConcurrentHashMap<>(); // sid -> {deviceId, userId}
    private final AtomicInteger nextDeviceId = new AtomicInteger(1001);
    private final AtomicInteger nextUserId = new AtomicInteger(5001);
    private final AtomicLong nextPostId = new AtomicLong(90001);
    private final AtomicInteger registrations = new AtomicInteger();
    private final AtomicInteger refreshes = new AtomicInteger();

    // what arrived
    private final List<JsonObject> sessionEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> postEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> posts = Collections.synchronizedList(new ArrayList<>());
    private final List<String> apmUploads = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger speedProbes = new AtomicInteger();

    private volatile String minAppVersion;
    private volatile String latestAppVersion;
    private volatile int speedProbeKbps;

    private StubServer(HttpServer http, StubData data, int port) throws Exception {
        this.http = http;
        this.data = data;
        this.port = port;
        JsonObject s3 = data.settings.getAsJsonObject("s3");
        JsonObject cf = data.settings.getAsJsonObject("cloudFront");
        this.signing = new AssetSigning(s3.get("accessKeyId").getAsString(), s3.get("secretAccessKey").getAsString(),
                s3.get("region").getAsString(), cf.get("keypairId").getAsString(), cf.get("privateKeyBase64").getAsString());
        this.minAppVersion = data.setting("minAppVersion");
        this.latestAppVersion = data.setting("latestAppVersion");
        this.speedProbeKbps = data.settings.get("speedProbeKbps").getAsInt();
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1:port with the data in stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        return start(port, StubData.defaultDir());
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        StubData data = new StubData(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer server;
        try {
            server = new StubServer(http, data, http.getAddress().getPort());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad stub server settings: " + e, e);
        }
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = start(port);
        System.out.println("Stub API server listening on " + server.baseUrl() + " (data: " + server.data.dir.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    // ---- what tests read and set ----

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public int registrationCount() { return registrations.get(); }
    public int refreshCount() { return refreshes.get(); }
    public int sessionEventCount() { return sessionEvents.size(); }
    public int postEventCount() { return postEvents.size(); }
    public int postCount() { return posts.size(); }
    public int apmUploadCount() { return apmUploads.size(); }
    public int uploadCount() { return uploads.size(); }
    public int speedProbeCount() { return speedProbes.get(); }

    /** Transactions in the APM uploads (each a JSON object with a "transactions" list). */
    public int apmTransactionCount() {
        int n = 0;
        for (String body : apmUploads()) {
            try {
                JsonElement t = JsonParser.parseString(body).getAsJsonObject().get("transactions");
                if (t != null && t.isJsonArray()) n += t.getAsJsonArray().size();
            } catch (Exception ignored) {
                // not JSON: counted as an upload only
            }
        }
        return n;
    }

    public List<JsonObject> sessionEvents() { synchronized (sessionEvents) { return new ArrayList<>(sessionEvents); } }
    public List<JsonObject> postEvents() { synchronized (postEvents) { return new ArrayList<>(postEvents); } }
    public List<JsonObject> posts() { synchronized (posts) { return new ArrayList<>(posts); } }
    /** Bodies received by the APM collector, as text. */
    public List<String> apmUploads() { synchronized (apmUploads) { return new ArrayList<>(apmUploads); } }
    /** Objects PUT into the S3 bucket, by key. */
    public Map<String, byte[]> uploads() { return new HashMap<>(uploads); }
    /** "METHOD path" of every request, in order. */
    public List<String> requestLog() { synchronized (requestLog) { return new ArrayList<>(requestLog); } }

    /** Requests whose path starts with the prefix. */
    public int requestCount(String pathPrefix) {
        int n = 0;
        for (String r : requestLog()) if (r.substring(r.indexOf(' ') + 1).startsWith(pathPrefix)) n++;
        return n;
    }

    public boolean isSession(String sid) {
        return sid != null && sessions.containsKey(sid);
    }

    /** Register and refresh from an app older than this reply with code "102" (update required). */
    public void setMinAppVersion(String version) { minAppVersion = version; }
    /** Register and refresh from an app older than this reply with updateAvailable true. */
    public void setLatestAppVersion(String version) { latestAppVersion = version; }
    /** Throttles the speed probe body to this many kilobits per second (0: as fast as it goes). */
    public void setSpeedProbeKbps(int kbps) { speedProbeKbps = kbps; }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            requestLog.add(method + " " + path);

            if (path.startsWith("/s3/")) {
                s3(ex, method, path, rawQuery, body);
            } else if (path.startsWith("/cdn/")) {
                cdn(ex, method, path, rawQuery);
            } else if (path.startsWith("/apm")) {
                apm(ex, method, path, rawQuery, body);
            } else if (path.startsWith("/gc/sys/objblob/frame/")) {
                objBlob(ex, method, path);
            } else if (path.startsWith("/icons/")) {
                if (!get(ex, method)) return;
                sendFile(ex, method, data.iconFile(decode(path.substring("/icons/".length()))), "Unknown icon");
            } else if (path.equals("/speed") || path.equals("/speed/")) {
                speed(ex, method, rawQuery);
            } else {
                api(ex, method, path, rawQuery, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                envelope(ex, 500, "500", "Server error: " + e, null, null, false);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String path, String rawQuery, byte[] body) throws IOException {
        switch (path) {
            case "/app/config/list":
                if (get(ex, method)) config(ex, query(rawQuery));
                return;
            case "/google/geocode/reverse":
                if (get(ex, method)) reverseGeocode(ex, query(rawQuery));
                return;
            case "/user/register":
            case "/user/token/refresh":
            case "/v3/checkin/list":
            case "/timetravel/checkin/list":
            case "/v3/post/create":
            case "/events/session/save":
            case "/events/post/save":
                break;
            default:
                envelope(ex, 404, "404", "Unknown endpoint " + path, null, null, false);
                return;
        }
        if (!method.equals("POST")) {
            envelope(ex, 405, "405", "Use POST", null, null, false);
            return;
        }
        // Volley sends the JSON as a form content type: the body is read as JSON whatever the header says
        JsonObject b;
        try {
            b = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            envelope(ex, 400, "400", "Malformed JSON body", null, null, false);
            return;
        }
        switch (path) {
            case "/user/register": register(ex, b); break;
            case "/user/token/refresh": refresh(ex, b); break;
            case "/v3/checkin/list": checkin(ex, b, false); break;
            case "/timetravel/checkin/list": checkin(ex, b, true); break;
            case "/v3/post/create": createPost(ex, b); break;
            case "/events/session/save": saveEvents(ex, b, sessionEvents, "session"); break;
            default: saveEvents(ex, b, postEvents, "post"); break;
        }
    }

    // ---- JSON API ----

    /** Checks apikey and the signature header (SHA-1 of secret + nonce + timestamp); null when fine. */
    private String authError(HttpExchange ex, JsonObject b) {
        if (!data.setting("apiKey").equals(str(b, "apikey"))) return "Invalid api key";
        String nonce = str(b, "nonce");
        String timestamp = str(b, "timestamp");
        if (nonce == null || timestamp == null) return "Missing nonce or timestamp";
        String expected = sha1Hex(data.setting("apiSecret") + nonce + timestamp);
        if (!expected.equals(ex.getRequestHeaders().getFirst("signature"))) return "Invalid signature";
        return null;
    }

    private void register(HttpExchange ex, JsonObject b) throws IOException {
        String err = authError(ex, b);
        if (err != null) {
            envelope(ex, 401, "401", err, null, null, false);
            return;
        }
        if (updateRequired(ex, b)) return;
        String hwId = str(b, "hwId");
        int[] ids;
        boolean firstTime;
        synchronized (devices) {
            ids = hwId == null ? null : devices.get(hwId);
            firstTime = ids == null;
            if (ids == null) {
                ids = new int[]{nextDeviceId.getAndIncrement(), nextUserId.getAndIncrement()};
                if (hwId != null) devices.put(hwId, ids);
            }
        }
        String sid = newSessionId(ids);
        registrations.incrementAndGet();
        JsonObject d = new JsonObject();
        d.addProperty("app_id", appId(b));
        d.addProperty("deviceId", ids[0]);
        d.addProperty("userId", ids[1]);
        d.addProperty("sid", sid);
        d.addProperty("firstTime", firstTime);
        envelope(ex, 200, "200", firstTime ? "User registered" : "Device registered again", d, null, updateAvailable(b));
    }

    private void refresh(HttpExchange ex, JsonObject b) throws IOException {
        String err = authError(ex, b);
        if (err != null) {
            envelope(ex, 401, "401", err, null, null, false);
            return;
        }
        if (updateRequired(ex, b)) return;
        int[] ids = sessions.get(String.valueOf(str(b, "sid")));
        if (ids == null) {
            envelope(ex, 401, "401", "Invalid session id", null, null, false);
            return;
        }
        String sid = newSessionId(ids);
        refreshes.incrementAndGet();
        JsonObject d = new JsonObject();
        d.addProperty("app_id", data.settings.get("appId").getAsInt());
        d.addProperty("userId", ids[1]);
        d.addProperty("sid", sid);
        d.addProperty("deviceId", ids[0]);
        envelope(ex, 200, "200", "Session refreshed", d, null, updateAvailable(b));
    }

    private void checkin(HttpExchange ex, JsonObject b, boolean timeTravel) throws IOException {
        String err = authError(ex, b);
        if (err != null) {
            envelope(ex, 401, "401", err, null, null, false);
            return;
        }
        if (!isSession(str(b, "sid"))) {
            envelope(ex, 401, "401", "Invalid session id", null, null, false);
            return;
        }
        Instant at = null;
        if (timeTravel) {
            at = parseDate(str(b, "date"));
            if (at == null) {
                envelope(ex, 400, "400", "Missing or unreadable date", null, null, false);
                return;
            }
        }
        double lat = num(b, "lat");
        double lng = num(b, "lng");
        boolean located = lat != 0 || lng != 0;
        String host = hostUrl(ex);

        JsonArray checkinFrames = new JsonArray();
        if (located) {
            for (JsonObject v : data.venuesNear(lat, lng)) {
                List<Integer> frameIds = new ArrayList<>();
                if (timeTravel) {
                    frameIds.addAll(data.timeTravelFrames(v.get("venueId").getAsString(), at));
                    if (frameIds.isEmpty()) continue;
                } else {
                    for (JsonElement id : v.getAsJsonArray("frames")) frameIds.add(id.getAsInt());
                }
                checkinFrames.add(checkinFrame(v, frameIds, host));
            }
        }
        JsonArray globalFrames = new JsonArray();
        if (timeTravel) {
            for (int id : data.timeTravelFrames(null, at)) {
                JsonObject f = data.frames.get(id);
                if (f != null && f.has("global")) globalFrames.add(globalFrame(f));
            }
        } else {
            for (JsonObject f : sortedFrames()) if (f.has("global")) globalFrames.add(globalFrame(f));
        }

        String aroundMe = str(b, "city");
        if (aroundMe == null || aroundMe.isEmpty()) {
            JsonObject place = located ? data.nearestPlace(lat, lng) : null;
            aroundMe = place != null ? place.get("city").getAsString() : "Around Me";
        }
        JsonObject d = new JsonObject();
        d.addProperty("aroundMeName", aroundMe);
        d.add("checkinFrames", checkinFrames);
        d.add("globalFrames", globalFrames);
        envelope(ex, 200, "200", checkinFrames.size() + " venues", d, null, false, checkinFrames.size());
    }

    private List<JsonObject> sortedFrames() {
        List<JsonObject> list = new ArrayList<>(data.frames.values());
        list.sort((a, c) -> Integer.compare(a.get("frame_id").getAsInt(), c.get("frame_id").getAsInt()));
        return list;
    }

    private JsonObject apiFrame(JsonObject f, int sortOrder) {
        JsonObject af = new JsonObject();
        af.addProperty("frame_id", f.get("frame_id").getAsInt());
        af.addProperty("frame_type", f.get("frame_type").getAsString());
        af.addProperty("name", f.get("name").getAsString());
        af.add("frame_hint", f.get("frame_hint"));
        af.addProperty("movable", f.get("movable").getAsInt());
        af.add("blob_dir_name", f.get("blob_dir_name"));
        af.addProperty("frame_content_type", f.get("frame_content_type").getAsString());
        af.addProperty("lastModified", f.get("lastModified").getAsString());
        af.addProperty("createdOn", f.get("lastModified").getAsString());
        af.addProperty("updatedOn", f.get("lastModified").getAsString());
        af.addProperty("active", 1);
        af.addProperty("sort_order", sortOrder);
        af.addProperty("frame_tags", "");
        af.addProperty("optin_algorithm", 0);
        af.addProperty("optin_menu", 0);
        return af;
    }

    private JsonObject checkinFrame(JsonObject v, List<Integer> frameIds, String host) {
        String category = v.get("category").getAsString();
        JsonObject cat = data.categories.getAsJsonObject(category);
        JsonObject fs = new JsonObject();
        fs.addProperty("id", cat.get("id").getAsInt());
        fs.addProperty("category_id", category);
        fs.addProperty("category_name", cat.get("category_name").getAsString());
        fs.addProperty("radius", cat.get("radius").getAsDouble());
        fs.addProperty("rank", cat.get("rank").getAsInt());
        fs.addProperty("icon_prefix", host + "/icons/" + category);
        fs.addProperty("icon_suffix", ".png");
        fs.addProperty("icon_url", host + "/icons/" + category + ".png");
        fs.addProperty("shouldHide", 0);

        JsonObject campaign = v.getAsJsonObject("campaign").deepCopy();
        campaign.addProperty("active", 1);
        campaign.addProperty("retailer_id", v.get("retailerId").getAsInt());
        JsonObject location = v.getAsJsonObject("location").deepCopy();
        location.addProperty("location_type", "venue");
        JsonArray frames = new JsonArray();
        int order = 0;
        for (int id : frameIds) {
            JsonObject f = data.frames.get(id);
            if (f != null) frames.add(apiFrame(f, order++));
        }
        JsonObject info = new JsonObject();
        info.add("location", location);
        info.add("campaign", campaign);
        info.add("frames", frames);

        JsonObject cf = new JsonObject();
        cf.addProperty("lat", v.get("lat").getAsDouble());
        cf.addProperty("lng", v.get("lng").getAsDouble());
        cf.addProperty("retailerlocId", v.get("retailerlocId").getAsInt());
        cf.addProperty("retailerId", v.get("retailerId").getAsInt());
        cf.addProperty("venueId", v.get("venueId").getAsString());
        cf.addProperty("name", v.get("name").getAsString());
        cf.addProperty("zipCode", v.get("zipCode").getAsString());
        cf.addProperty("address", v.get("address").getAsString());
        cf.addProperty("city", v.get("city").getAsString());
        cf.addProperty("state", v.get("state").getAsString());
        cf.addProperty("country", v.get("country").getAsString());
        cf.addProperty("distance", v.get("distance").getAsInt());
        cf.add("fsCategory", fs);
        cf.add("campaignInfo", info);
        cf.addProperty("partner", v.get("partner").getAsBoolean());
        cf.addProperty("active", 1);
        cf.addProperty("deleted", false);
        cf.addProperty("enableDemo", 0);
        return cf;
    }

    private JsonObject globalFrame(JsonObject f) {
        JsonObject g = f.getAsJsonObject("global");
        JsonObject campaign = new JsonObject();
        campaign.addProperty("campaign_id", g.get("campaign_id").getAsInt());
        campaign.addProperty("name", g.get("campaign_name").getAsString());
        campaign.addProperty("active", 1);
        campaign.addProperty("retailer_id", g.get("retailerId").getAsInt());
        JsonObject location = new JsonObject();
        location.addProperty("location_id", g.get("location_id").getAsInt());
        JsonArray frames = new JsonArray();
        frames.add(apiFrame(f, 0));
        JsonObject info = new JsonObject();
        info.add("location", location);
        info.add("campaign", campaign);
        info.add("frames", frames);
        JsonObject details = new JsonObject();
        details.addProperty("retailerId", g.get("retailerId").getAsInt());
        details.addProperty("retailerlocId", g.get("retailerlocId").getAsInt());
        details.addProperty("active", 1);
        details.addProperty("partner", true);
        details.addProperty("deleted", false);
        details.addProperty("enableDemo", 0);
        details.add("campaignInfo", info);

        JsonObject gf = new JsonObject();
        gf.addProperty("frame_id", f.get("frame_id").getAsInt());
        gf.addProperty("name", f.get("name").getAsString());
        gf.add("blob_dir_name", f.get("blob_dir_name"));
        gf.addProperty("frame_type", f.get("frame_type").getAsString());
        gf.addProperty("frame_content_type", f.get("frame_content_type").getAsString());
        gf.addProperty("movable", f.get("movable").getAsInt());
        gf.addProperty("lastModified", f.get("lastModified").getAsString());
        gf.addProperty("active", 1);
        gf.addProperty("sort_order", 0);
        gf.add("campaignDetails", details);
        return gf;
    }

    private void config(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!data.setting("apiKey").equals(q.get("apikey"))) {
            envelope(ex, 401, "401", "Invalid api key", null, null, false);
            return;
        }
        int appId = data.settings.get("appId").getAsInt();
        JsonArray items = new JsonArray();
        for (JsonElement e : data.configItems()) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.addProperty("app_id", appId);
            items.add(item);
        }
        JsonObject cf = data.settings.getAsJsonObject("cloudFront");
        String[][] cloudFront = {
                {"keypair_id", cf.get("keypairId").getAsString()},
                {"distribution_domain_name", cf.get("domain").getAsString().replace("{port}", String.valueOf(port))},
                {"private_key_base64", cf.get("privateKeyBase64").getAsString()}};
        int id = 101;
        for (String[] kv : cloudFront) {
            JsonObject item = new JsonObject();
            item.addProperty("app_id", appId);
            item.addProperty("id", id++);
            item.addProperty("param_code", kv[0]);
            item.addProperty("param_type", "CLOUDFRONT");
            item.addProperty("param_value", kv[1]);
            items.add(item);
        }
        envelope(ex, 200, "200", "Config for " + q.getOrDefault("client", "any client"), items, items, false, items.size());
    }

    private void reverseGeocode(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!data.setting("apiKey").equals(q.get("apikey"))) {
            envelope(ex, 401, "401", "Invalid api key", null, null, false);
            return;
        }
        double lat, lng;
        try {
            String[] ll = q.get("q").split(",");
            lat = Double.parseDouble(ll[0].trim());
            lng = Double.parseDouble(ll[1].trim());
        } catch (Exception e) {
            envelope(ex, 400, "400", "q must be lat,lng", null, null, false);
            return;
        }
        JsonObject place = data.nearestPlace(lat, lng);
        if (place == null) {
            envelope(ex, 404, "404", "No place near " + lat + "," + lng, null, null, false);
            return;
        }
        JsonObject d = new JsonObject();
        for (String part : new String[]{"city", "state", "country"}) {
            JsonObject p = new JsonObject();
            p.addProperty("longName", place.get(part).getAsString());
            p.addProperty("shortName", place.get(part).getAsString());
            d.add(part, p);
        }
        envelope(ex, 200, "200", "OK", d, null, false);
    }

    private void createPost(HttpExchange ex, JsonObject b) throws IOException {
        long postId = nextPostId.getAndIncrement();
        JsonObject stored = b.deepCopy();
        stored.addProperty("postId", postId);
        posts.add(stored);
        JsonObject d = new JsonObject();
        d.addProperty("postId", postId);
        envelope(ex, 200, "200", "Post created", d, null, false);
    }

    private void saveEvents(HttpExchange ex, JsonObject b, List<JsonObject> store, String kind) throws IOException {
        JsonElement list = b.get("data");
        if (list == null || !list.isJsonArray()) {
            envelope(ex, 400, "400", "data must be a list of " + kind + " events", null, null, false);
            return;
        }
        int n = 0;
        for (JsonElement e : list.getAsJsonArray()) {
            if (e.isJsonObject()) {
                store.add(e.getAsJsonObject());
                n++;
            }
        }
        // data stays absent: the app reads it as a string
        envelope(ex, 200, "200", "Saved " + n + " " + kind + " events", null, null, false, n);
    }

    /** Replies code "102" (update required) to an app older than minAppVersion. */
    private boolean updateRequired(HttpExchange ex, JsonObject b) throws IOException {
        String v = str(b, "app_ver");
        if (v != null && minAppVersion != null && compareVersions(v, minAppVersion) < 0) {
            envelope(ex, 200, "102", "Please update the app to version " + minAppVersion + " or later", null, null, true);
            return true;
        }
        return false;
    }

    // ---- assets ----

    private void objBlob(HttpExchange ex, String method, String path) throws IOException {
        if (!get(ex, method)) return;
        String[] parts = path.substring("/gc/sys/objblob/frame/".length()).split("/");
        File f = null;
        if (parts.length == 2 && parts[0].matches("\\d{1,9}")) {
            f = data.objBlobFile(Integer.parseInt(parts[0]), parts[1]);
        }
        sendFile(ex, method, f, "Unknown frame object " + path);
    }

    private void s3(HttpExchange ex, String method, String path, String rawQuery, byte[] body) throws IOException {
        String rest = path.substring("/s3/".length());
        int slash = rest.indexOf('/');
        String bucket = decode(slash < 0 ? rest : rest.substring(0, slash));
        // A request naming only the bucket leaves the key empty, and no asset pattern matches an
        // empty key, so a GET on the bucket ends as NoSuchKey here, where S3 would list the
        // bucket's objects.
        String key = slash < 0 ? "" : decode(rest.substring(slash + 1));
        if (!bucket.equals(data.settings.getAsJsonObject("s3").get("bucket").getAsString())) {
            s3Error(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
            return;
        }
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        }
        String err = signing.checkS3(method, path, rawQuery, headers);
        if (err != null) {
            s3Error(ex, 403, err.split(":")[0], err);
            return;
        }
        switch (method) {
            case "PUT":
                // Only the body is kept: the Content-Type and any x-amz-meta headers of the PUT
                // are dropped, and a later GET takes its type from the key's suffix, whereas S3
                // returns the type and metadata given at upload.
                uploads.put(key, body);
                ex.getResponseHeaders().set("ETag", "\"" + AssetSigning.hex(md5(body)) + "\"");
                ex.sendResponseHeaders(200, -1);
                return;
            case "GET":
            case "HEAD":
                byte[] uploaded = uploads.get(key);
                if (uploaded != null) {
                    // The whole object always comes back with 200. A Range header is ignored here,
                    // where S3 answers it with 206 and only the asked bytes. Query parameters such
                    // as response-content-type only reach the signature check here, while S3
                    // applies them to the reply's headers.
                    send(ex, method, 200, contentType(key), uploaded);
                } else {
                    File f = data.assetFile(key);
                    if (f == null) s3Error(ex, 404, "NoSuchKey", "The specified key does not exist: " + key);
                    else sendFile(ex, method, f, null);
                }
                return;
            // Any method but PUT, GET and HEAD gets 405 here. This includes DELETE and the POST
            // that starts a multipart upload, both of which S3 accepts for an object.
            default:
                s3Error(ex, 405, "MethodNotAllowed", "The specified method is not allowed");
        }
    }

    private void cdn(HttpExchange ex, String method, String path, String rawQuery) throws IOException {
        if (!get(ex, method)) return;
        String host = hostUrl(ex);
        String err = signing.checkCloudFront(host + path, rawQuery);
        if (err != null && !path.equals(decode(path))) err = signing.checkCloudFront(host + decode(path), rawQuery);
        if (err != null) {
            s3Error(ex, 403, err.split(":")[0], err);
            return;
        }
        String key = decode(path.substring("/cdn/".length()));
        byte[] uploaded = uploads.get(key);
        if (uploaded != null) {
            // As on the S3 path, a Range header is ignored and the full body is sent with 200.
            send(ex, method, 200, contentType(key), uploaded);
            return;
        }
        File f = data.assetFile(key);
        if (f == null) s3Error(ex, 404, "NoSuchKey", "The specified key does not exist: " + key);
        else sendFile(ex, method, f, null);
    }

    private void apm(HttpExchange ex, String method, String path, String rawQuery, byte[] body) throws IOException {
        if (!method.equals("POST") && !method.equals("PUT")) {
            send(ex, method, 405, "application/json", "{\"status\":\"use POST\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        apmUploads.add(new String(body, StandardCharsets.UTF_8));
        String reply = "{\"status\":\"ok\",\"received\":" + body.length + "}";
        send(ex, method, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void speed(HttpExchange ex, String method, String rawQuery) throws IOException {
        if (!get(ex, method)) return;
        speedProbes.incrementAndGet();
        int size = data.settings.get("speedProbeBytes").getAsInt();
        String asked = query(rawQuery).get("bytes");
        if (asked != null && asked.matches("\\d{1,8}")) size = Math.min(Integer.parseInt(asked), 8 << 20);
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (method.equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, bytes.length);
        int kbps = speedProbeKbps;
        try (OutputStream out = ex.getResponseBody()) {
            int chunk = 8192;
            for (int off = 0; off < bytes.length; off += chunk) {
                int n = Math.min(chunk, bytes.length - off);
                out.write(bytes, off, n);
                out.flush();
                if (kbps > 0) Thread.sleep(n * 8L / kbps);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- replies ----

    private void envelope(HttpExchange ex, int http, String code, String message, JsonElement d, JsonElement items,
                          boolean updateAvailable) throws IOException {
        envelope(ex, http, code, message, d, items, updateAvailable, 0);
    }

    private void envelope(HttpExchange ex, int http, String code, String message, JsonElement d, JsonElement items,
                          boolean updateAvailable, int count) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        if (d != null) r.add("data", d);
        if (items != null) r.add("items", items);
        r.addProperty("updateAvailable", updateAvailable);
        r.addProperty("total", count);
        r.addProperty("count", count);
        JsonObject o = new JsonObject();
        o.add("response", r);
        send(ex, "POST", http, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void s3Error(HttpExchange ex, int http, String code, String message) throws IOException {
        // The error document holds only Code and Message, while S3's error documents also carry a
        // RequestId and a HostId.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error>";
        send(ex, "GET", http, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange ex, String method, File f, String notFound) throws IOException {
        if (f == null) {
            send(ex, method, 404, "application/json",
                    ("{\"error\":" + new com.google.gson.JsonPrimitive(String.valueOf(notFound)) + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, method, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, String method, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private boolean get(HttpExchange ex, String method) throws IOException {
        if (method.equals("GET") || method.equals("HEAD")) return true;
        send(ex, method, 405, "application/json", "{\"error\":\"use GET\"}".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".ttf")) return "font/ttf";
        if (name.endsWith(".json") || name.endsWith("tb_props")) return "application/json";
        if (name.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    // ---- helpers ----

    private String newSessionId(int[] ids) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String sid = AssetSigning.hex(b);
        sessions.put(sid, ids);
        return sid;
    }

    private int appId(JsonObject b) {
        JsonElement e = b.get("app_id");
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : data.settings.get("appId").getAsInt();
    }

    private boolean updateAvailable(JsonObject b) {
        String v = str(b, "app_ver");
        return v != null && latestAppVersion != null && compareVersions(v, latestAppVersion) < 0;
    }

    private static String hostUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        return "http://" + host;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** Reads the check-in date ("yyyy-MM-dd'T'HH:mm:ss.SSSZ", or ISO-8601). */
    static Instant parseDate(String s) {
        if (s == null) return null;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            java.util.Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d.toInstant();
        }
        try {
            return Instant.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static double num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (Exception x) {
            return 0;
        }
    }

    static String sha1Hex(String s) {
        try {
            return AssetSigning.hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] md5(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Decoded name/value pairs of a raw query, in order. */
    static List<String[]> queryPairs(String rawQuery) {
        List<String[]> out = new ArrayList<>();
        if (rawQuery == null || rawQuery.isEmpty()) return out;
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            out.add(new String[]{URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)});
        }
        return out;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] kv : queryPairs(rawQuery)) m.put(kv[0], kv[1]);
        return m;
    }
}
