/*
 * A stand-in (small working replacement) of the app's API server: the primary host and the "AOS"
 * host that AppConfig names (web/*WebApi through Retrofit), with pre-signed file storage. It keeps
 * everything in memory and listens on 127.0.0.1 on a free port; point AppConfig's base and AOS
 * hosts at getBaseUrl(). Every call but the signed file URLs and the web pages must carry an
 * "apptoken" header that the given check accepts; a refused token gets 401 with the auth-error
 * body that the app's AuthResponseInterceptor reads.
 */
package stubs.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    private static final long HOUR_MS = 3600_000L;
    private static final long PUT_TTL_MS = HOUR_MS / 4;
    private static final long LONG_TTL_MS = 365 * 24 * HOUR_MS;

    private final Predicate<String> tokenCheck;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final byte[] signingKey = new byte[32];

    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Map<String, JsonObject> properties = new HashMap<>();
    private final Map<String, JsonObject> binds = new LinkedHashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, List<JsonObject>> ecgRecords = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> sportDays = new HashMap<>();
    private final List<JsonObject> appReleases = new ArrayList<>();
    private final List<JsonObject> firmwares = new ArrayList<>();
    private final List<JsonObject> posts = new ArrayList<>();

    /** @param tokenCheck tells whether an app token (the passport's) is valid */
    public ApiServer(Predicate<String> tokenCheck) throws IOException {
        this.tokenCheck = tokenCheck;
        new SecureRandom().nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** No trailing slash: Retrofit reads it as the root, and the app appends "/t/posts/..." itself. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A user who set the app up before: a complete profile, and a band bound with its key. */
    public synchronized void addUserWithBand(String userId, String nickName, String mac, String authKey) {
        JsonObject profile = new JsonObject();
        profile.addProperty("userId", userId);
        profile.addProperty("nickName", nickName);
        profile.addProperty("gender", 1);
        profile.addProperty("birthday", "1990-06");
        profile.addProperty("height", 165);
        profile.addProperty("weight", 58);
        saveProfile(profile);
        bind("POST", Map.of("mac", mac, "userid", userId, "device_type", "0", "device_source", "1",
                "deviceid", mac.replace(":", ""), "auth_key", authKey), "android");
    }

    /** Publishes an app release; versions.json offers the newest one above the caller's code. */
    public synchronized void publishApp(int versionCode, String versionName, String changeLog, boolean force, byte[] apk) {
        JsonObject release = new JsonObject();
        release.addProperty("versionCode", versionCode);
        release.addProperty("versionName", versionName);
        release.addProperty("changeLog", changeLog);
        release.addProperty("force", force);
        release.addProperty("object", storeObject("apps", versionName + ".apk", apk));
        appReleases.add(release);
    }

    /** Publishes a firmware file for a band's product version and an app version. */
    public synchronized void publishFirmware(int productVersion, String appVersion, int source,
                                             String firmwareVersion, String changeLog, byte[] file) throws Exception {
        JsonObject item = new JsonObject();
        item.addProperty("firmwareVersion", firmwareVersion);
        item.addProperty("md5Content", hex(MessageDigest.getInstance("MD5").digest(file)));
        item.addProperty("appVersion", appVersion);
        item.addProperty("changeLog", changeLog);
        item.addProperty("source", source);
        item.addProperty("productVersion", String.valueOf(productVersion));
        item.addProperty("object", storeObject("firmwares", firmwareVersion + ".bin", file));
        firmwares.add(0, item);
    }

    /** Publishes the next version of a legal page (privacy: category 3, agreement: category 4). */
    public synchronized int publishPost(int category, String metaValue, String title, String html) {
        JsonObject latest = latestPost(category, metaValue);
        JsonObject post = new JsonObject();
        post.addProperty("category", category);
        post.addProperty("meta_key", "tag");
        post.addProperty("meta_value", metaValue);
        post.addProperty("title", title);
        post.addProperty("version", latest == null ? 1 : latest.get("version").getAsInt() + 1);
        post.addProperty("html", html);
        posts.add(post);
        return post.get("version").getAsInt();
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.startsWith("/files/")) {
                reply = files(method, path.substring("/files/".length()), query, body);
            } else if (method.equals("GET") && path.matches("/t/posts/[^/]+")) {
                reply = page(query);
            } else {
                String token = ex.getRequestHeaders().getFirst("apptoken");
                if (token == null || !tokenCheck.test(token)) {
                    // AuthResponseInterceptor reads a data code other than 0108 as a failed auth.
                    reply = text(401, "{\"code\":0,\"message\":\"app token refused\",\"data\":\"{\\\"code\\\":\\\"0101\\\"}\"}");
                } else {
                    synchronized (this) {
                        reply = api(method, path.substring(1).split("/"), query, body,
                                ex.getRequestHeaders().getFirst("appplatform"));
                    }
                }
            }
        } catch (RuntimeException e) {
            reply = json(400, error(e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply api(String method, String[] p, Map<String, String> q, byte[] body, String platform) {
        // users/{id}/a, users/{id}/a/b and users/{id}/a/{x}/b give "a", "a b" and "a b"
        String route = method + " " + p[0] + (p.length > 2 ? " " + p[2] : "") + (p.length == 4 ? " " + p[3] : "")
                + (p.length == 5 ? " " + p[4] : "");
        if (p[0].equals("users")) {
            String userId = p.length > 1 ? p[1] : null;
            switch (route) {
                case "POST users":
                    return saveProfile(parse(body));
                case "GET users":
                    return profiles.containsKey(userId) ? json(200, profiles.get(userId)) : json(404, error("no such user"));
                case "POST users properties":
                    JsonObject props = properties.computeIfAbsent(userId, k -> new JsonObject());
                    parse(body).getAsJsonObject("properties").entrySet().forEach(e -> props.add(e.getKey(), e.getValue()));
                    return json(200, props);
                case "GET users properties":
                    return json(200, readProperties(userId, q.get("propertyName"), q.get("mode")));
                case "GET users devices":
                    return devices(userId);
                case "GET users apps fileUploadURIs":
                    return json(200, fileUris(userId, p[3], q.get("fileName"), q.get("fileType")));
                case "POST users apps fileAccessURIs":
                    JsonObject req = parse(body);
                    return json(200, fileUris(userId, p[3], str(req, "fileName"), str(req, "fileType")));
                case "POST users ECGHealthData upload":
                    return uploadEcg(userId, parse(body));
                case "GET users ECGHealthData":
                    return queryEcg(userId, q);
                case "PUT users ECGHealthData":
                    return updateEcg(userId, parse(body));
                case "DELETE users ECGHealthData":
                    return deleteEcg(userId, q);
                case "POST users deviceTypes data":
                    return saveSport(userId, p[3], parse(body));
                default:
            }
        }
        String joined = method + " /" + String.join("/", p);
        if (joined.endsWith(" /v1/device/binds.json")) {
            return bind(method, method.equals("POST") ? parseForm(new String(body, StandardCharsets.UTF_8)) : q, platform);
        } else if (joined.equals("GET /v1/app/versions.json")) {
            return appVersion(Integer.parseInt(q.get("versioncode")));
        } else if (joined.equals("GET /apps/firmwares")) {
            return firmwareList(q.get("productVersion"), q.get("appVersion"));
        } else if (method.equals("POST") && p.length == 4 && p[0].equals("t") && p[3].equals("version")) {
            return postVersions(p[2], gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonArray.class));
        }
        return json(404, error("no route " + joined));
    }

    // ---- profile and properties --------------------------------------------------------------

    private Reply saveProfile(JsonObject profile) {
        String userId = str(profile, "userId");
        if (userId == null) {
            return json(400, error("userId missing"));
        }
        JsonObject old = profiles.get(userId);
        long now = System.currentTimeMillis() / 1000;
        profile.addProperty("createTime", old != null ? old.get("createTime").getAsLong() : now);
        profile.addProperty("lastUpdateTime", now);
        profiles.put(userId, profile);
        return json(200, profile);
    }

    /** SINGLE: the one property asked for; RANGE: every property whose name starts with it. */
    private JsonObject readProperties(String userId, String name, String mode) {
        JsonObject result = new JsonObject();
        properties.getOrDefault(userId, new JsonObject()).entrySet().stream()
                .filter(e -> "RANGE".equals(mode) ? e.getKey().startsWith(name) : e.getKey().equals(name))
                .forEach(e -> result.add(e.getKey(), e.getValue()));
        return result;
    }

    // ---- devices and binds -------------------------------------------------------------------

    private Reply devices(String userId) {
        JsonArray items = new JsonArray();
        for (JsonObject b : binds.values()) {
            if (userId.equals(str(b, "userid"))) {
                items.add(b.getAsJsonObject("device"));
            }
        }
        JsonObject result = new JsonObject();
        result.add("items", items);
        return json(200, result);
    }

    /** 1: free or already this user's; -2: bound by another user; -1: this user has another band of the type. */
    private int bindStatus(String mac, String userId, String deviceType) {
        JsonObject bound = binds.get(mac);
        if (bound != null) {
            return userId.equals(str(bound, "userid")) ? 1 : -2;
        }
        for (JsonObject b : binds.values()) {
            if (userId.equals(str(b, "userid")) && deviceType.equals(str(b, "device_type"))) {
                return -1;
            }
        }
        return 1;
    }

    private Reply bind(String method, Map<String, String> f, String platform) {
        String mac = f.get("mac");
        String userId = f.get("userid");
        if (mac == null || userId == null) {
            return json(400, webResponse(-100, "mac and userid are required", null));
        }
        if (method.equals("DELETE")) {
            JsonObject bound = binds.get(mac);
            if (bound == null || !userId.equals(str(bound, "userid"))) {
                return json(200, webResponse(-1, "not bound to this user", null));
            }
            binds.remove(mac);
            return json(200, webResponse(1, "unbound", null));
        }
        String deviceType = f.getOrDefault("device_type", "0");
        int status = bindStatus(mac, userId, deviceType);
        long now = System.currentTimeMillis() / 1000;
        if (method.equals("POST") && status == 1) {
            JsonObject device = new JsonObject();
            JsonObject info = new JsonObject();
            info.addProperty("auth_key", f.getOrDefault("auth_key", ""));
            device.addProperty("additionalInfo", info.toString());
            device.addProperty("applicationTime", now);
            device.addProperty("bindingStatus", 1);
            device.addProperty("deviceId", f.get("deviceid"));
            device.addProperty("deviceSource", Integer.parseInt(f.getOrDefault("device_source", "0")));
            device.addProperty("deviceType", Integer.parseInt(deviceType));
            device.addProperty("lastBindingPlatform", platform);
            device.addProperty("lastStatusUpdateTime", now);
            device.addProperty("macAddress", mac);
            JsonObject b = new JsonObject();
            b.addProperty("userid", userId);
            b.addProperty("device_type", deviceType);
            b.add("device", device);
            binds.put(mac, b);
        }
        JsonObject data = new JsonObject();
        data.addProperty("server_time", now);
        data.addProperty("status", status);
        JsonObject owner = binds.get(mac);
        if (owner != null) {
            String ownerId = str(owner, "userid");
            if (ownerId.matches("\\d{1,18}")) {
                data.addProperty("userid", Long.parseLong(ownerId));
            }
            JsonObject profile = profiles.get(ownerId);
            data.addProperty("nickname", profile == null ? null : str(profile, "nickName"));
        }
        return json(200, webResponse(1, "ok", data));
    }

    private Reply saveSport(String userId, String deviceType, JsonObject data) {
        String deviceId = str(data, "deviceId");
        Map<String, JsonObject> days = sportDays.computeIfAbsent(userId + "/" + deviceType + "/" + deviceId,
                k -> new HashMap<>());
        JsonArray metadata = data.has("metadata") ? data.getAsJsonArray("metadata") : new JsonArray();
        for (JsonElement day : metadata) {
            days.put(str(day.getAsJsonObject(), "date") + "/" + str(day.getAsJsonObject(), "source"), day.getAsJsonObject());
        }
        for (JsonObject b : binds.values()) {
            JsonObject device = b.getAsJsonObject("device");
            if (userId.equals(str(b, "userid")) && deviceId != null && deviceId.equals(str(device, "deviceId"))) {
                device.add("lastDataSyncTime", data.get("lastSyncTime"));
                device.add("lastECGDataSyncTime", data.get("lastECGSyncTime"));
                device.add("lastRRDataSyncTime", data.get("lastRRSyncTime"));
                device.add("lastHeartRateDataSyncTime", data.get("lastHeartRateSyncTime"));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("days", days.size());
        return json(200, result);
    }

    // ---- file storage ------------------------------------------------------------------------

    private String storeObject(String folder, String fileName, byte[] bytes) {
        String objectName = safe(folder) + "/" + UUID.randomUUID() + "/" + safe(fileName);
        objects.put(objectName, bytes);
        return objectName;
    }

    private JsonObject fileUris(String userId, String appName, String fileName, String fileType) {
        if (fileName == null || fileType == null) {
            throw new IllegalArgumentException("fileName and fileType are required");
        }
        String objectName = safe(userId) + "/" + safe(appName) + "/" + UUID.randomUUID() + "/" + safe(fileName);
        JsonObject uris = new JsonObject();
        uris.addProperty("fileName", fileName);
        uris.addProperty("fileType", fileType);
        uris.addProperty("objectName", objectName);
        uris.addProperty("putURI", signedUrl("PUT", objectName, PUT_TTL_MS));
        uris.addProperty("getURI", signedUrl("GET", objectName, "PICTURE".equals(fileType) ? LONG_TTL_MS : HOUR_MS));
        uris.addProperty("updateTime", System.currentTimeMillis());
        return uris;
    }

    /**
     * Expires is in milliseconds: the app compares it with System.currentTimeMillis() to tell an
     * expired raw-data URL (EcgHistoryViewModel.parseExpires).
     */
    private String signedUrl(String method, String objectName, long ttlMs) {
        long expires = System.currentTimeMillis() + ttlMs;
        return getBaseUrl() + "/files/" + objectName + "?Expires=" + expires + "&Signature=" + sign(method, objectName, expires);
    }

    private String sign(String method, String objectName, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return hex(mac.doFinal((method + "\n" + objectName + "\n" + expires).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply files(String method, String objectName, Map<String, String> q, byte[] body) {
        long expires = q.containsKey("Expires") ? Long.parseLong(q.get("Expires")) : 0;
        if (expires < System.currentTimeMillis() || !sign(method, objectName, expires).equals(q.get("Signature"))) {
            return text(403, "{\"message\":\"signature expired or invalid\"}");
        }
        synchronized (this) {
            if (method.equals("PUT")) {
                objects.put(objectName, body);
                JsonObject stored = new JsonObject();
                stored.addProperty("accessKeyId", "local");
                stored.addProperty("bucketName", "local");
                stored.addProperty("expires", expires);
                stored.addProperty("objectName", objectName);
                stored.addProperty("signature", q.get("Signature"));
                return json(200, stored);
            }
            byte[] bytes = objects.get(objectName);
            return bytes == null ? text(404, "{\"message\":\"no such object\"}")
                    : new Reply(200, "application/octet-stream", bytes);
        }
    }

    // ---- ECG records -------------------------------------------------------------------------

    private static boolean sameRecord(JsonObject a, JsonObject b) {
        return a.get("generatedTime").getAsLong() == b.get("generatedTime").getAsLong()
                && str(a, "type").equals(str(b, "type"));
    }

    private Reply uploadEcg(String userId, JsonObject request) {
        String objectName = str(request, "objectName");
        JsonObject meta = request.getAsJsonObject("metadata");
        if (objectName == null || !objects.containsKey(objectName) || !objectName.startsWith(safe(userId) + "/")
                || meta == null || !meta.has("generatedTime") || str(meta, "type") == null) {
            return json(400, error("an uploaded object of this user and metadata with generatedTime and type are required"));
        }
        meta.addProperty("objectName", objectName);
        meta.addProperty("updateTime", System.currentTimeMillis() / 1000);
        List<JsonObject> records = ecgRecords.computeIfAbsent(userId, k -> new ArrayList<>());
        records.removeIf(r -> sameRecord(r, meta));
        records.add(meta);
        return json(200, outgoing(meta));
    }

    /** A record as the app reads it: a fresh signed raw-data URL, no storage name. */
    private JsonObject outgoing(JsonObject record) {
        JsonObject item = record.deepCopy();
        item.remove("objectName");
        item.addProperty("rawDataURI", signedUrl("GET", str(record, "objectName"), HOUR_MS));
        return item;
    }

    /** Valid records (errorCause 0) in the time range, group and type given, by generatedTime. */
    private Reply queryEcg(String userId, Map<String, String> q) {
        long from = q.containsKey("startTime") ? Long.parseLong(q.get("startTime")) : Long.MIN_VALUE;
        long to = q.containsKey("endTime") ? Long.parseLong(q.get("endTime")) : Long.MAX_VALUE;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
        JsonArray items = new JsonArray();
        ecgRecords.getOrDefault(userId, new ArrayList<>()).stream()
                .filter(r -> r.get("generatedTime").getAsLong() >= from && r.get("generatedTime").getAsLong() <= to)
                .filter(r -> !q.containsKey("groupId") || q.get("groupId").equals(String.valueOf(r.get("groupId").getAsLong())))
                .filter(r -> !q.containsKey("type") || q.get("type").equals(str(r, "type")))
                .filter(r -> !r.has("errorCause") || r.get("errorCause").getAsInt() == 0)
                .sorted((a, b) -> Long.compare(a.get("generatedTime").getAsLong(), b.get("generatedTime").getAsLong()))
                .limit(limit)
                .forEach(r -> items.add(outgoing(r)));
        JsonObject result = new JsonObject();
        result.add("items", items);
        return json(200, result);
    }

    /** Overwrites the given fields of the record with the same generatedTime and type. */
    private Reply updateEcg(String userId, JsonObject meta) {
        for (JsonObject r : ecgRecords.getOrDefault(userId, new ArrayList<>())) {
            if (sameRecord(r, meta)) {
                meta.remove("rawDataURI");
                meta.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
                r.addProperty("updateTime", System.currentTimeMillis() / 1000);
                return json(200, outgoing(r));
            }
        }
        return json(404, error("no such record"));
    }

    /** Deletes the matching records and their raw files; deleting nothing still succeeds. */
    private Reply deleteEcg(String userId, Map<String, String> q) {
        int deleted = 0;
        Iterator<JsonObject> it = ecgRecords.getOrDefault(userId, new ArrayList<>()).iterator();
        while (it.hasNext()) {
            JsonObject r = it.next();
            if (q.get("generatedTime").equals(r.get("generatedTime").getAsString())
                    && (!q.containsKey("type") || q.get("type").equals(str(r, "type")))
                    && (!q.containsKey("groupId") || q.get("groupId").equals(String.valueOf(r.get("groupId").getAsLong())))) {
                objects.remove(str(r, "objectName"));
                it.remove();
                deleted++;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("deleted", deleted);
        return json(200, result);
    }

    // ---- upgrades and legal pages ------------------------------------------------------------

    /** The newest release above versionCode; forced (1) if any newer release is, else optional (2); none: 0. */
    private Reply appVersion(int versionCode) {
        JsonObject newest = null;
        boolean force = false;
        for (JsonObject r : appReleases) {
            if (r.get("versionCode").getAsInt() > versionCode) {
                force |= r.get("force").getAsBoolean();
                if (newest == null || r.get("versionCode").getAsInt() > newest.get("versionCode").getAsInt()) {
                    newest = r;
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("forceUpgrade", newest == null ? 0 : force ? 1 : 2);
        if (newest != null) {
            data.addProperty("channelUrl", signedUrl("GET", str(newest, "object"), LONG_TTL_MS));
            data.add("changeLog", newest.get("changeLog"));
            data.add("versionName", newest.get("versionName"));
            data.add("versionCode", newest.get("versionCode"));
        }
        return json(200, webResponse(1, "ok", data));
    }

    /** Firmwares for the product and app versions, newest published first. */
    private Reply firmwareList(String productVersion, String appVersion) {
        JsonArray items = new JsonArray();
        for (JsonObject f : firmwares) {
            if (str(f, "productVersion").equals(productVersion) && str(f, "appVersion").equals(appVersion)) {
                JsonObject item = f.deepCopy();
                item.remove("object");
                item.addProperty("fileUrl", signedUrl("GET", str(f, "object"), LONG_TTL_MS));
                items.add(item);
            }
        }
        JsonObject result = new JsonObject();
        result.add("items", items);
        return json(200, result);
    }

    private JsonObject latestPost(int category, String metaValue) {
        JsonObject latest = null;
        for (JsonObject post : posts) {
            if (post.get("category").getAsInt() == category && post.get("meta_value").getAsString().equals(metaValue)) {
                latest = post;
            }
        }
        return latest;
    }

    /** For each page asked about, its latest version when that is newer than the one given. */
    private Reply postVersions(String platform, JsonArray asked) {
        JsonArray result = new JsonArray();
        for (JsonElement e : asked) {
            JsonObject a = e.getAsJsonObject();
            JsonObject latest = latestPost(a.get("category").getAsInt(), str(a, "meta_value"));
            if (latest != null && latest.get("version").getAsInt() > a.get("version").getAsInt()) {
                JsonObject v = latest.deepCopy();
                v.remove("html");
                v.addProperty("target", getBaseUrl() + "/t/posts/" + platform + "?category=" + str(latest, "category")
                        + "&meta_key=tag&meta_value=" + str(latest, "meta_value") + "&version=" + str(latest, "version"));
                result.add(v);
            }
        }
        return json(200, result);
    }

    private synchronized Reply page(Map<String, String> q) {
        JsonObject post = null;
        for (JsonObject p : posts) {
            if (str(p, "category").equals(q.get("category")) && str(p, "meta_value").equals(q.get("meta_value"))
                    && (!q.containsKey("version") || str(p, "version").equals(q.get("version")))) {
                post = p;
            }
        }
        if (post == null) {
            return new Reply(404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        String html = "<html><head><title>" + str(post, "title").replace("<", "&lt;") + "</title></head><body>"
                + str(post, "html") + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String safe(String s) {
        return String.valueOf(s).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private JsonObject parse(byte[] body) {
        return gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject webResponse(int code, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", data);
        return o;
    }

    private Reply json(int status, JsonElement body) {
        return text(status, gson.toJson(body));
    }

    private static Reply text(int status, String json) {
        return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
