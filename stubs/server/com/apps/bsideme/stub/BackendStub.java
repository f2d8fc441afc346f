/*
 * BackendStub: a small working stand-in for the app's backend server (https://server.example/api/),
 * which can't be had here. It serves the API the app's client code uses (HTTP, Server, OfflineServer,
 * DownloadArchiveHelper, the models' fromJson) on 127.0.0.1 under /api/, the media and archive files
 * its replies name under /files/, and the Twitter OAuth 1 steps twitter4j 4.0.4 calls under
 * /twitter/oauth/. State lives in memory, seeded from stubs/server/data.json (relative to the working
 * directory; override with the system property bsideme.stub.data or the second argument).
 * JDK only, one file:  java stubs/server/com/apps/bsideme/stub/BackendStub.java [port] [data.json]
 * Tests start it in-process with BackendStub.start(0) and read or change its state through the public
 * accessors; the lists are live and the server thread locks on the BackendStub instance.
 */
package com.apps.bsideme.stub;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;

public final class BackendStub {
    /** Key and IV of the video "data" parameter (the app's MCrypt uses the same). */
    public static final String MEDIA_KEY = "bsideme-media-k1", MEDIA_IV = "bsideme-media-iv";
    public static final String DEFAULT_DATA = "stubs/server/data.json", TWITTER_CALLBACK = "oauth://itos.bsideme.loginactivity";
    static final int PAGE = 10;
    static final String JSON = "application/json; charset=utf-8";
    static final Set<String> WORDS = Set.of("log_in", "subscriber_create", "password_forgot", "logout", "check_connect", "create",
            "comments", "update", "stars", "likes", "retweet", "share", "valid");
    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataFile;
    private final long loadTime = now();
    private final SecureRandom random = new SecureRandom();
    private final String sessionName;
    private int nextId = 1000;
    private Map<String, Object> celebrityUser = new LinkedHashMap<>(), twitterIdentity = new LinkedHashMap<>();
    private final List<Map<String, Object>> users = new ArrayList<>(), posts = new ArrayList<>(), comments = new ArrayList<>(),
            events = new ArrayList<>(), contents = new ArrayList<>(), vouchers = new ArrayList<>(), celebrities = new ArrayList<>(),
            pushIds = new ArrayList<>(), audioQuestions = new ArrayList<>(), moderated = new ArrayList<>(),
            passwordResets = new ArrayList<>(), actions = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> twRequestTokens = new HashMap<>(), twAccessTokens = new HashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> pngCache = new HashMap<>();

    // ------------------------------------------------------------------ start, stop and the API for tests
    public static void main(String[] args) throws Exception {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Paths.get(args[1]) : defaultDataFile());
        System.out.println(stub.baseUrl());
        System.out.println("twitter oauth: " + stub.twitterRequestTokenUrl() + " " + stub.twitterAuthenticateUrl() + " " + stub.twitterAccessTokenUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        new CountDownLatch(1).await();
    }
    public static Path defaultDataFile() { return Paths.get(System.getProperty("bsideme.stub.data", DEFAULT_DATA)); }
    /** Starts on 127.0.0.1:port (0 = any free port) with the default data file. */
    public static BackendStub start(int port) throws IOException { return start(port, defaultDataFile()); }
    public static BackendStub start(int port, Path dataFile) throws IOException { return new BackendStub(port, dataFile); }
    private BackendStub(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile; this.sessionName = "SESS" + hex(8);
        load(Json.asMap(Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8))));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
        server.setExecutor(executor); server.createContext("/", this::handle); server.start();
    }
    public void stop() { server.stop(0); executor.shutdownNow(); }
    public int port() { return server.getAddress().getPort(); }
    /** http://127.0.0.1:PORT/ (files live under files/, Twitter under twitter/oauth/) */
    public String rootUrl() { return "http://127.0.0.1:" + port() + "/"; }
    /** http://127.0.0.1:PORT/api/, the stand-in for UrlHolder.SERVER_MAIN_URL */
    public String baseUrl() { return rootUrl() + "api/"; }
    /** For twitter4j.oauth.requestTokenURL, .authenticationURL (also answers as /authorize) and .accessTokenURL. */
    public String twitterRequestTokenUrl() { return rootUrl() + "twitter/oauth/request_token"; }
    public String twitterAuthenticateUrl() { return rootUrl() + "twitter/oauth/authenticate"; } public String twitterAccessTokenUrl() { return rootUrl() + "twitter/oauth/access_token"; }
    public Path dataFile() { return dataFile; }
    /** The cookie name of every session. */
    public String sessionName() { return sessionName; }
    // Live state. Keys as in data.json after loading: pictures are {id, path, width, height}; times are Unix seconds.
    public List<Map<String, Object>> users() { return users; }           public List<Map<String, Object>> posts() { return posts; }
    public List<Map<String, Object>> comments() { return comments; }     public List<Map<String, Object>> events() { return events; }
    public List<Map<String, Object>> contents() { return contents; }     public List<Map<String, Object>> vouchers() { return vouchers; }
    public List<Map<String, Object>> celebrities() { return celebrities; } public List<Map<String, Object>> pushIds() { return pushIds; }
    public List<Map<String, Object>> audioQuestions() { return audioQuestions; }
    /** Costume uploads and other moderated items (post-shaped). */
    public List<Map<String, Object>> moderated() { return moderated; }
    public List<Map<String, Object>> passwordResets() { return passwordResets; }
    /** One entry per post action: {action, post, uid, time, fb_oauth_token, tw_oauth_token}. */
    public List<Map<String, Object>> actions() { return actions; }
    public List<Upload> uploads() { return uploads; }
    /** Sessions by sessid. */
    public Map<String, Session> sessions() { return sessions; }
    /** "METHOD /path?query" of every request, in order. */
    public List<String> requests() { return requestLog; }
    public synchronized Map<String, Object> user(String mailNameOrUid) {
        for (Map<String, Object> u : users)
            if (mailNameOrUid.equalsIgnoreCase(s(u.get("mail"))) || mailNameOrUid.equals(s(u.get("name"))) || mailNameOrUid.equals(s(u.get("uid")))) return u;
        return null;
    }
    public synchronized Map<String, Object> post(String id) { return find(posts, "id", id); } public synchronized Map<String, Object> content(int id) { return find(contents, "id", String.valueOf(id)); }
    public synchronized Map<String, Object> event(String idOrUid) { Map<String, Object> e = find(events, "id", idOrUid); return e != null ? e : find(events, "event_uid", idOrUid); }
    public synchronized Map<String, Object> voucher(String id) { return find(vouchers, "id", id); }
    /** Adds a post; keys as in data.json (picture, video, audio, age_h shorthands). Returns the stored map. */
    public synchronized Map<String, Object> addPost(Map<String, Object> fields) { Map<String, Object> p = normalizePost(new LinkedHashMap<>(fields)); posts.add(p); return p; }
    public synchronized boolean removePost(String id) { comments.removeIf(c -> id.equals(s(c.get("pid")))); return posts.removeIf(p -> id.equals(s(p.get("id")))); }
    public synchronized Map<String, Object> addComment(Map<String, Object> fields) { Map<String, Object> c = normalizeComment(new LinkedHashMap<>(fields)); comments.add(c); return c; }
    public synchronized Map<String, Object> addContent(Map<String, Object> fields) { Map<String, Object> c = normalizeContent(new LinkedHashMap<>(fields)); contents.add(c); return c; }
    /** Changes a content item; its offline archive timestamp becomes newer. Returns the item, or null. */
    public synchronized Map<String, Object> changeContent(int id, Map<String, Object> changes) {
        Map<String, Object> c = content(id);
        if (c != null) { c.putAll(changes); expandPictures(c); touch(c); }
        return c;
    }
    public synchronized boolean removeContent(int id) { return contents.removeIf(c -> String.valueOf(id).equals(s(c.get("id")))); }
    /** Adds an event (keys as in data.json, day_offset allowed); changed = now. Returns the stored map. */
    public synchronized Map<String, Object> addEvent(Map<String, Object> fields) { Map<String, Object> e = normalizeEvent(new LinkedHashMap<>(fields)); touch(e); events.add(e); return e; }
    /** Marks the event deleted; `event?changed=T` then lists it with status false. */
    public synchronized boolean deleteEvent(String idOrUid) {
        Map<String, Object> e = event(idOrUid);
        if (e == null || Boolean.TRUE.equals(e.get("deleted"))) return false;
        e.put("deleted", true);
        return touch(e);
    }
    public synchronized boolean expireSession(String sessid) { Session s = sessions.get(sessid); if (s != null) s.expired = true; return s != null; }
    public synchronized void expireAllSessions() { for (Session s : sessions.values()) s.expired = true; }
    /** Signs a user in without HTTP; returns the same reply as user/log_in. */
    public synchronized Map<String, Object> signIn(String mailOrName, String pass) {
        Map<String, Object> u = user(mailOrName);
        if (u == null || !s(u.get("pass")).equals(pass)) throw new IllegalArgumentException("wrong credentials");
        return loginReply(u);
    }
    /** The authenticate step for a request token: returns the callback URL with oauth_token and oauth_verifier. */
    public synchronized String twitterAuthorize(String requestToken) {
        Map<String, String> t = twRequestTokens.get(requestToken);
        if (t == null) return null;
        // Every known request token is approved here without any user sign-in, unlike Twitter,
        // whose authorize page first has the user sign in and grant access; calling this again
        // stores a new verifier, and access_token then accepts only the latest one.
        t.put("verifier", "v" + hex(8));
        String cb = t.get("callback");
        return cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + enc(requestToken) + "&oauth_verifier=" + enc(t.get("verifier"));
    }
    /** The video "data" value for a session id: lowercase hex of AES/CBC/PKCS5Padding(sessid). */
    public static String mediaKey(String sessid) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MEDIA_KEY.getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(MEDIA_IV.getBytes(StandardCharsets.US_ASCII)));
            return toHex(c.doFinal(sessid.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static final class Session {
        public final String sessid, sessionName, token, uid;
        public final long created = now();
        public volatile boolean expired;
        Session(String sessid, String sessionName, String token, String uid) { this.sessid = sessid; this.sessionName = sessionName; this.token = token; this.uid = uid; }
        /** "name=value", as the Cookie header carries it. */
        public String cookie() { return sessionName + "=" + sessid; }
    }
    /** A stored file part: bytes, file name, form field, the endpoint it came to and the text fields sent with it. */
    public static final class Upload {
        public final int id;
        public final String endpoint, field, fileName, contentType, uid;
        public final byte[] bytes;
        public final Map<String, String> fields;
        Upload(int id, String endpoint, String field, String fileName, String contentType, String uid, byte[] bytes, Map<String, String> fields) {
            this.id = id; this.endpoint = endpoint; this.field = field; this.fileName = fileName; this.contentType = contentType; this.uid = uid; this.bytes = bytes; this.fields = fields; }
        /** Path under the root URL where the file is served. */
        public String path() { return "files/uploads/" + id + "/" + fileName.replaceAll("[^A-Za-z0-9._-]", "_"); }
    }

    // ------------------------------------------------------------------ loading data.json
    /** Back to the data file's state: sessions, uploads and every change go. */
    public synchronized void reset() {
        for (List<?> l : Arrays.asList(users, posts, comments, events, contents, vouchers, celebrities, pushIds,
                audioQuestions, moderated, passwordResets, actions, uploads, requestLog)) l.clear();
        sessions.clear(); twRequestTokens.clear(); twAccessTokens.clear();
        try {
            load(Json.asMap(Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8))));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    private void load(Map<String, Object> d) {
        for (Object o : Json.asList(d.get("users"))) { Map<String, Object> u = Json.asMap(o); expandPictures(u); users.add(u); }
        for (Object o : Json.asList(d.get("celebrities"))) { Map<String, Object> c = Json.asMap(o); expandPictures(c); celebrities.add(c); }
        if (!celebrities.isEmpty()) celebrityUser = celebrities.get(0);
        if (d.get("twitter") != null) twitterIdentity = Json.asMap(d.get("twitter"));
        for (Object o : Json.asList(d.get("posts"))) posts.add(normalizePost(Json.asMap(o)));
        for (Object o : Json.asList(d.get("comments"))) comments.add(normalizeComment(Json.asMap(o)));
        for (Object o : Json.asList(d.get("contents"))) contents.add(normalizeContent(Json.asMap(o)));
        for (Object o : Json.asList(d.get("events"))) events.add(normalizeEvent(Json.asMap(o)));
        for (Object o : Json.asList(d.get("moderated"))) moderated.add(normalizePost(Json.asMap(o)));
        for (Object o : Json.asList(d.get("audio_questions"))) {
            Map<String, Object> q = Json.asMap(o);
            age(q);
            q.put("audio", q.get("audio") instanceof String ? audioList(s(q.get("audio"))) : Json.asList(q.get("audio")));
            audioQuestions.add(q);
        }
        for (Object o : Json.asList(d.get("vouchers"))) {
            Map<String, Object> v = Json.asMap(o);
            for (String k : new String[]{"vendor_logo", "venue_logo"}) if (v.get(k) instanceof String) v.put(k, List.of(pictureRecord(s(v.get(k)))));
            v.putIfAbsent("used", false);
            vouchers.add(v);
        }
    }
    /** age_h (hours before load) becomes created; changed defaults to created. */
    private void age(Map<String, Object> m) {
        if (m.containsKey("age_h")) m.put("created", loadTime - Math.round(d(m.remove("age_h")) * 3600));
        m.putIfAbsent("created", now());
        m.putIfAbsent("changed", m.get("created"));
    }
    private static boolean touch(Map<String, Object> m) { m.put("changed", Math.max(now(), l(m.get("changed")) + 1)); return true; }
    private Map<String, Object> normalizePost(Map<String, Object> p) {
        p.put("id", p.get("id") == null ? String.valueOf(nextId++) : s(p.get("id")));
        age(p);
        defaults(p, "type", "text", "source", "bside-me", "text", "");
        p.put("uid", p.get("uid") == null ? s(celebrityUser.get("uid")) : s(p.get("uid")));
        for (String k : new String[]{"number_of_likes", "number_of_tweets", "number_of_stars", "number_of_shares"}) p.put(k, l(p.get(k)));
        expandPictures(p);
        if (p.get("video") instanceof String) { String v = s(p.get("video")); p.put("video", new ArrayList<>(List.of(videoRecord(v, "files/video/" + v + ".mp4")))); }
        if (p.get("audio") instanceof String) p.put("audio", audioList(s(p.get("audio"))));
        for (String k : new String[]{"video", "audio", "starred_by"}) p.putIfAbsent(k, new ArrayList<>());
        return p;
    }
    private Map<String, Object> normalizeComment(Map<String, Object> c) {
        c.put("cid", c.get("cid") == null ? String.valueOf(nextId++) : s(c.get("cid")));
        c.put("pid", s(c.get("pid")));
        c.put("uid", s(c.get("uid")));
        age(c);
        c.putIfAbsent("text", "");
        if (c.get("source") == null) { Map<String, Object> p = find(posts, "id", s(c.get("pid"))); c.put("source", p == null ? "bside-me" : s(p.get("source"))); }
        return c;
    }
    private Map<String, Object> normalizeContent(Map<String, Object> c) {
        c.put("id", c.get("id") == null ? nextId++ : l(c.get("id")));
        boolean seeded = !c.containsKey("changed");
        age(c);
        if (seeded) c.put("changed", Math.min(l(c.get("created")), loadTime - 86400));
        defaults(c, "language", "en", "name", "", "text", "", "body", "", "content_type", "");
        c.put("weight", l(c.get("weight")));
        expandPictures(c);
        return c;
    }
    private Map<String, Object> normalizeEvent(Map<String, Object> e) {
        e.put("id", e.get("id") == null ? String.valueOf(nextId++) : String.valueOf(l(e.get("id"))));
        e.putIfAbsent("event_uid", "ev-" + e.get("id") + "-" + hex(4));
        if (e.containsKey("day_offset")) e.put("date", LocalDate.now().plusDays(l(e.remove("day_offset"))).toString());
        defaults(e, "date", LocalDate.now().toString(), "time", "20:00", "location", "", "occasion", "", "organizers", "", "link", "", "type", "",
                "deleted", false, "changed", loadTime - 3600);
        return e;
    }
    /** "picture": "name" or ["a","b"], or "pictures": [names], become picture records {id, path, width, height}. */
    private void expandPictures(Map<String, Object> m) {
        Object v = m.containsKey("picture") ? m.remove("picture") : m.get("pictures");
        List<Object> out = new ArrayList<>();
        if (v != null) for (Object o : v instanceof List ? (List<?>) v : List.of(v)) out.add(o instanceof String ? pictureRecord((String) o) : o);
        m.put("pictures", out);
    }
    private static Map<String, Object> pictureRecord(String name) { return Json.map("id", name, "path", "files/pictures/" + name + ".png", "width", 320L, "height", 240L); }
    private static Map<String, Object> videoRecord(String id, String path) { return Json.map("id", id, "path", path, "pictures", new ArrayList<>(List.of(pictureRecord(id + "-thumb")))); }
    private static List<Object> audioList(String a) { return new ArrayList<>(List.of(Json.map("id", a, "path", "files/audio/" + a + ".wav"))); }

    // ------------------------------------------------------------------ HTTP plumbing

    static final class Part { String name, fileName, contentType; byte[] bytes; }

    static final class Req {
        String method, path, rawQuery, contentType = "";
        Headers headers;
        final Map<String, String> query = new LinkedHashMap<>(), fields = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();
        Map<String, Object> json;
        String param(String k) { String v = fields.get(k); return v != null ? v : query.get(k); }
        boolean has(String k) { String v = param(k); return v != null && !v.isEmpty(); }
        boolean isTrue(String k) { return "true".equalsIgnoreCase(param(k)) || "1".equals(param(k)); }
    }

    static final class ApiError extends RuntimeException {
        final int status, code;
        final String userMsg;
        ApiError(int status, int code, String msg, String userMsg) { super(msg); this.status = status; this.code = code; this.userMsg = userMsg; }
    }
    static ApiError err(int status, String msg, String userMsg) { return new ApiError(status, status, msg, userMsg); }
    private void handle(HttpExchange ex) {
        try {
            Req r = parse(ex);
            requestLog.add(r.method + " /" + r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery));
            if (r.path.startsWith("api/")) { Object reply; synchronized (this) { reply = api(r); } send(ex, 200, JSON, Json.write(reply).getBytes(StandardCharsets.UTF_8)); }
            else if (r.path.startsWith("files/")) serveFile(ex, r);
            else if (r.path.startsWith("twitter/oauth/")) twitter(ex, r);
            else throw err(404, "Not found: /" + r.path, "Not found.");
        } catch (ApiError e) { sendError(ex, e);
        } catch (Exception e) { sendError(ex, new ApiError(500, 500, "Internal stub error: " + e, "Server error."));
        } finally { ex.close(); }
    }
    /** Errors as HTTP.handleUserException reads them: {"error":{"code","message","error_user_msg"}}. */
    private void sendError(HttpExchange ex, ApiError e) {
        Map<String, Object> body = Json.map("error", Json.map("code", (long) e.code, "message", e.getMessage(), "error_user_msg", e.userMsg));
        try { send(ex, e.status, JSON, Json.write(body).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
    }
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.headers = ex.getRequestHeaders();
        r.path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        r.rawQuery = ex.getRequestURI().getRawQuery();
        parseForm(r.rawQuery, r.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = r.headers.getFirst("Content-Type");
        r.contentType = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
        if (r.contentType.startsWith("multipart/form-data")) parseMultipart(body, ct, r);
        else if (r.contentType.startsWith("application/json") || (body.length > 0 && body[0] == '{')) {
            try { r.json = Json.asMap(Json.parse(new String(body, StandardCharsets.UTF_8))); }
            catch (RuntimeException e) { throw err(400, "Malformed JSON body: " + e.getMessage(), "Server error."); }
            for (Map.Entry<String, Object> e : r.json.entrySet())
                if (e.getValue() != null && !(e.getValue() instanceof Map) && !(e.getValue() instanceof List)) r.fields.put(e.getKey(), s(e.getValue()));
        } else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), r.fields);
        return r;
    }
    static void parseForm(String s, Map<String, String> into) {
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) into.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }
    /** multipart/form-data: text parts become fields (in their charset), parts with a filename become files. */
    static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher m = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(contentType);
        if (!m.find()) throw err(400, "multipart without boundary", "Server error.");
        byte[] delim = ("--" + m.group(2)).getBytes(StandardCharsets.ISO_8859_1), sep = ("\r\n--" + m.group(2)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw err(400, "multipart body without parts", "Server error.");
        pos += delim.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int hs = pos + 2, he = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hs), end = he < 0 ? -1 : indexOf(body, sep, he + 4);
            if (end < 0) throw err(400, "truncated multipart body", "Server error.");
            Part part = new Part();
            String charset = "UTF-8";
            for (String h : new String(body, hs, he - hs, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"").matcher(h), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
                    part.name = n.find() ? n.group(1) : part.name;
                    part.fileName = f.find() ? f.group(1) : part.fileName;
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = h.substring(13).trim();
                    Matcher c = Pattern.compile("charset=([^;\\s]+)").matcher(lower);
                    if (c.find()) charset = c.group(1);
                }
            }
            part.bytes = Arrays.copyOfRange(body, he + 4, end);
            if (part.name != null && part.fileName != null) r.files.add(part);
            else if (part.name != null) r.fields.put(part.name, new String(part.bytes, Charset.forName(charset)));
            pos = end + sep.length;
        }
    }
    static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) { for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer; return i; }
        return -1;
    }

    // ------------------------------------------------------------------ sessions
    private Session sessionFromCookie(Req r) {
        for (String line : r.headers.getOrDefault("Cookie", List.of()))
            for (String c : line.split(";")) {
                int i = c.indexOf('=');
                Session s = i < 0 ? null : sessions.get(c.substring(i + 1).trim().replace("\"", ""));
                if (s != null && s.sessionName.equals(c.substring(0, i).trim())) return s;
            }
        return null;
    }
    /** Cookie <session_name>=<sessid> of a live session plus a matching X-CSRF-Token, else error code 3001. */
    private Session requireSession(Req r) {
        Session s = sessionFromCookie(r);
        if (s == null) throw new ApiError(401, 3001, "Access denied for user anonymous (no session cookie)", "Please sign in again.");
        if (s.expired) throw new ApiError(401, 3001, "Session expired", "Your session has expired. Please sign in again.");
        if (!s.token.equals(r.headers.getFirst("X-CSRF-Token"))) throw new ApiError(403, 3001, "CSRF validation failed", "Your session has expired. Please sign in again.");
        return s;
    }
    private Session optionalSession(Req r) { Session s = sessionFromCookie(r); return s == null || s.expired ? null : s; }
    private Map<String, Object> loginReply(Map<String, Object> u) {
        Session s = new Session(hex(16), sessionName, hex(16), s(u.get("uid"))); sessions.put(s.sessid, s);
        return Json.map("sessid", s.sessid, "session_name", s.sessionName, "token", s.token, "user", Json.map("uid", s(u.get("uid")), "name", s(u.get("name")),
                "mail", s(u.get("mail")), "source", u.getOrDefault("source", "bside-me"), "pictures", pictures(u)));
    }

    // ------------------------------------------------------------------ API routing
    private Object api(Req r) {
        String[] seg = r.path.substring(4).split("/");
        StringBuilder key = new StringBuilder(r.method + " " + seg[0]);
        String id = null;
        for (int i = 1; i < seg.length; i++) { boolean word = WORDS.contains(seg[i]); id = word ? id : seg[i]; key.append('/').append(word ? seg[i] : "*"); }
        boolean jsonCall = r.path.equals("api/user/log_in") || r.path.equals("api/user/password_forgot");
        if ("POST".equals(r.method)) {
            if (!"2".equals(r.query.get("version"))) throw err(400, "POST needs ?version=2", "Server error.");
            if (r.param("timestamp") == null) throw err(400, "POST body needs a timestamp field", "Server error.");
            if (!jsonCall && !r.contentType.startsWith("multipart/form-data")) throw err(415, "POST /" + r.path + " must be multipart/form-data", "Server error.");
            if (r.path.endsWith("password_forgot") && r.json == null) throw err(415, "user/password_forgot must be application/json", "Server error.");
        } else if (!r.query.isEmpty() && !"2".equals(r.query.get("version"))) throw err(400, r.method + " needs version=2 in the query", "Server error.");
        switch (key.toString()) {
            case "POST user/log_in": return logIn(r);
            case "POST user/subscriber_create": return createUser(r);
            case "POST user/password_forgot": return forgotPassword(r);
            case "POST user/logout": requireSession(r).expired = true; return ok();
            case "POST system/check_connect": requireSession(r); return ok();
            case "GET post": return listPosts(r);
            case "POST post": return createPost(r);
            case "GET post/*": return renderPost(postOr404(id), optionalSession(r));
            case "DELETE post/*": ownPost(requireSession(r), id); removePost(id); return ok();
            case "POST post/*/update": return updatePost(r, id);
            case "GET post/*/comments": postOr404(id); return commentsPage(r, id);
            case "POST post/*/comments": return sendComment(r, id);
            case "POST post/*/stars": case "POST post/*/likes": case "POST post/*/retweet": case "POST post/*/share": return action(r, id, seg[2]);
            case "GET moderated_status": return listModerated(r);
            case "POST moderated_status": return postModerated(r);
            case "GET celebrity": return Json.map("data", each(celebrities, this::renderCelebrity));
            case "GET content": return listContent(r);
            case "GET content/*": { Map<String, Object> c = find(contents, "id", id); if (c == null) throw err(404, "No content " + id, "Not found."); return renderContent(c, true, true); }
            case "GET event": return listEvents(r);
            case "POST event": return saveEvent(r, null);
            case "POST event/*/update": return saveEvent(r, id);
            case "DELETE event/*": requireSession(r); if (!deleteEvent(id)) throw err(404, "No event " + id, "The event does not exist."); return ok();
            case "POST push_notifications": return pushId(r);
            case "GET voucher": return listVouchers(r);
            case "POST voucher/*/valid": return activateVoucher(r, id);
            case "GET audio_question": return listAudioQuestions(r);
            case "POST audio_question/create": return createAudioQuestion(r);
            case "GET user_content": return listUserContent(r);
            default: throw err(404, "No endpoint " + r.method + " /" + r.path, "Server error.");
        }
    }
    private static Map<String, Object> ok() { return Json.map("success", true); }

    // ------------------------------------------------------------------ users and sign-in
    /** JSON {"credential":{mail|name, pass}}; or fb_oauth_token; or the tw_credential pair (form fields or JSON). */
    private Object logIn(Req r) {
        Map<String, Object> j = r.json == null ? new LinkedHashMap<>() : r.json, cred = Json.asMap(j.get("credential"));
        Map<String, Object> tw = j.get("tw_credential") instanceof Map ? Json.asMap(j.get("tw_credential")) : Json.asMap(cred.get("tw_credential"));
        String fb = first(r.param("fb_oauth_token"), s(cred.get("fb_oauth_token")));
        String twTok = first(r.param("tw_credential[oauth_token]"), s(cred.get("tw_credential[oauth_token]")), s(tw.get("oauth_token")));
        String twSec = first(r.param("tw_credential[oauth_token_secret]"), s(cred.get("tw_credential[oauth_token_secret]")), s(tw.get("oauth_token_secret")));
        if (fb != null) {
            for (Map<String, Object> u : users) if (Json.asList(u.get("fb_tokens")).contains(fb)) return loginReply(u);
            throw err(401, "Unknown Facebook access token", "Facebook sign-in failed. Please try again.");
        }
        if (twTok != null || twSec != null) {
            if (twTok == null || twSec == null) throw err(406, "Both tw_credential[oauth_token] and tw_credential[oauth_token_secret] are needed", "Twitter sign-in failed. Please try again.");
            for (Map<String, Object> u : users)
                for (Object o : Json.asList(u.get("tw_tokens")))
                    if (twTok.equals(s(Json.asMap(o).get("oauth_token"))) && twSec.equals(s(Json.asMap(o).get("oauth_token_secret")))) return loginReply(u);
            Map<String, String> at = twAccessTokens.get(twTok);
            if (at == null || !twSec.equals(at.get("secret"))) throw err(401, "Unknown Twitter token", "Twitter sign-in failed. Please try again.");
            Map<String, Object> u = find(users, "tw_user_id", at.get("user_id"));
            if (u == null) {
                u = Json.map("uid", String.valueOf(nextId++), "name", at.get("screen_name"), "mail", "", "pass", hex(8), "source", "twitter", "tw_user_id", at.get("user_id"));
                u.put("pictures", new ArrayList<>());
                users.add(u);
            }
            list(u, "tw_tokens").add(Json.map("oauth_token", twTok, "oauth_token_secret", twSec));
            return loginReply(u);
        }
        String name = first(s(cred.get("mail")), s(cred.get("name")), s(cred.get("username")), s(cred.get("user")), r.param("mail"), r.param("name"));
        String pass = first(s(cred.get("pass")), s(cred.get("password")), r.param("pass"));
        if (name == null || pass == null) throw err(406, "Username and password are required", "Please enter your e-mail and password.");
        Map<String, Object> u = user(name);
        if (u == null || !s(u.get("pass")).equals(pass)) throw err(401, "Wrong username or password.", "Sorry, unrecognized username or password.");
        return loginReply(u);
    }
    /** name, mail, field_first_name, field_second_name, language (pass if sent, else "welcome-<uid>") -> {"uid":N}. */
    private Object createUser(Req r) {
        String name = r.param("name"), mail = r.param("mail");
        if (mail == null || !mail.contains("@")) throw err(406, "mail field is required", "Please enter a valid e-mail address.");
        if (name == null || name.isEmpty()) throw err(406, "name field is required", "Please enter a user name.");
        for (Map<String, Object> u : users) {
            if (mail.equalsIgnoreCase(s(u.get("mail")))) throw err(406, "The e-mail address " + mail + " is already taken.", "The e-mail address " + mail + " is already taken.");
            if (name.equalsIgnoreCase(s(u.get("name")))) throw err(406, "The name " + name + " is already taken.", "The name " + name + " is already taken.");
        }
        String uid = String.valueOf(nextId++);
        Map<String, Object> u = Json.map("uid", uid, "name", name, "mail", mail, "pass", r.has("pass") ? r.param("pass") : "welcome-" + uid, "field_first_name",
                s(r.param("field_first_name")), "field_second_name", s(r.param("field_second_name")), "language", s(r.param("language")), "source", "bside-me");
        u.put("pictures", new ArrayList<>());
        users.add(u); return Json.map("uid", Long.parseLong(uid));
    }
    private Object forgotPassword(Req r) {
        String who = s(r.json.get("user"));
        Map<String, Object> u = who.isEmpty() ? null : user(who);
        if (u == null) throw err(406, "Sorry, " + who + " is not recognized as a user name or an e-mail address.", "Sorry, " + who + " is not recognized as a user name or an e-mail address.");
        passwordResets.add(Json.map("user", who, "uid", u.get("uid"), "time", now()));
        return ok();
    }
    private Object pushId(Req r) {
        if (!r.has("token")) throw err(406, "token is required", "Push registration failed.");
        Session s = optionalSession(r);
        pushIds.removeIf(x -> r.param("token").equals(x.get("token")));
        pushIds.add(Json.map("token", r.param("token"), "type", r.param("type"), "language", r.param("language"), "celebrity_id", r.param("celebrity_id"),
                "uid", s == null ? null : s.uid, "time", now()));
        return ok();
    }

    // ------------------------------------------------------------------ posts, comments, actions
    private static final Comparator<Map<String, Object>> NEWEST = (x, y) -> {
        int c = Long.compare(l(y.get("created")), l(x.get("created")));
        return c != 0 ? c : Long.compare(l(y.get(y.containsKey("cid") ? "cid" : "id")), l(x.get(x.containsKey("cid") ? "cid" : "id")));
    };
    /** app, type (comma list), source (comma list), context, count; with `latest` only the newest post. */
    private Object listPosts(Req r) {
        Set<String> sources = csv(r.param("source")), types = csv(r.param("type"));
        Session viewer = optionalSession(r);
        List<Object> out = each(sorted(posts, NEWEST, p -> (sources.isEmpty() || sources.contains(s(p.get("source")))) && (types.isEmpty() || types.contains(s(p.get("type"))))),
                p -> renderPost(p, viewer));
        if (r.query.containsKey("latest")) return Json.map("context", "", "data", new ArrayList<>(out.subList(0, Math.min(1, out.size()))));
        return page(out, r, PAGE);
    }
    private Map<String, Object> postOr404(String id) {
        Map<String, Object> p = find(posts, "id", id) != null ? find(posts, "id", id) : find(moderated, "id", id);
        if (p == null) throw err(404, "No post " + id, "This post does not exist any more.");
        return p;
    }
    private Map<String, Object> renderPost(Map<String, Object> p, Session viewer) {
        String id = s(p.get("id"));
        Map<String, Object> out = Json.map("id", id, "type", p.get("type"), "source", p.get("source"), "created", l(p.get("created")), "text", p.get("text"),
                "number_of_comments", comments.stream().filter(c -> id.equals(s(c.get("pid")))).count(), "number_of_likes", p.get("number_of_likes"),
                "number_of_tweets", p.get("number_of_tweets"), "number_of_stars", p.get("number_of_stars"), "pictures", pictures(p),
                "user", renderUser(s(p.get("uid")), s(p.get("source"))));
        out.put("video", each(Json.asList(p.get("video")), v -> Json.map("id", Json.asMap(v).get("id"), "uri", rootUrl() + Json.asMap(v).get("path"), "pictures", pictures(Json.asMap(v)))));
        out.put("audio", media(p));
        if (p.containsKey("archive")) out.put("archive", p.get("archive"));
        out.put("user_stars", viewer != null && Json.asList(p.get("starred_by")).contains(viewer.uid));
        return out;
    }
    private List<Object> media(Map<String, Object> owner) { return each(Json.asList(owner.get("audio")), a -> Json.map("id", Json.asMap(a).get("id"), "uri", rootUrl() + Json.asMap(a).get("path"))); }
    /** User as the models read it: {uid, source, name, pictures}; the celebrity's posts carry the post's source. */
    private Map<String, Object> renderUser(String uid, String source) {
        Map<String, Object> u = uid.equals(s(celebrityUser.get("uid"))) ? celebrityUser : find(users, "uid", uid);
        if (u == null) return Json.map("uid", uid, "source", source, "name", "", "pictures", new ArrayList<>());
        return Json.map("uid", uid, "source", u == celebrityUser ? source : u.getOrDefault("source", "bside-me"), "name", s(u.get("name")), "pictures", pictures(u));
    }
    /** Picture: {id, uri, width, height, image_styles:{thumbnail, medium, large}}, absolute on this server. */
    private List<Object> pictures(Map<String, Object> owner) {
        return each(Json.asList(owner.get("pictures")), o -> {
            Map<String, Object> p = Json.asMap(o);
            String path = s(p.get("path")), rest = path.startsWith("files/") ? path.substring(6) : path, st = rootUrl() + "files/styles/";
            return Json.map("id", s(p.get("id")), "uri", rootUrl() + path, "width", l(p.get("width")), "height", l(p.get("height")),
                    "image_styles", Json.map("thumbnail", st + "thumbnail/" + rest, "medium", st + "medium/" + rest, "large", st + "large/" + rest));
        });
    }
    private Object commentsPage(Req r, String pid) {
        return page(each(sorted(comments, NEWEST, c -> pid.equals(s(c.get("pid")))), c -> {
            Map<String, Object> user = renderUser(s(c.get("uid")), s(c.get("source")));
            return Json.map("cid", s(c.get("cid")), "pid", l(c.get("pid")), "uid", l(c.get("uid")), "created", l(c.get("created")), "changed", l(c.get("changed")),
                    "text", c.get("text"), "name", user.get("name"), "source", c.get("source"), "pictures", user.get("pictures"), "user", user);
        }), r, PAGE);
    }
    /** facebook needs fb_oauth_token, twitter the tw_credential pair. */
    private void requireSocial(Req r, String source) {
        if ("facebook".equals(source) && !r.has("fb_oauth_token")) throw err(406, "fb_oauth_token is required", "Please sign in with Facebook first.");
        if ("twitter".equals(source) && !(r.has("tw_credential[oauth_token]") && r.has("tw_credential[oauth_token_secret]")))
            throw err(406, "tw_credential[oauth_token] and tw_credential[oauth_token_secret] are required", "Please sign in with Twitter first.");
    }
    private Object sendComment(Req r, String pid) {
        Session s = requireSession(r);
        Map<String, Object> p = postOr404(pid);
        String text = s(r.param("text")).trim();
        if (text.isEmpty()) throw err(406, "Comment text is empty", "Please write a comment first.");
        requireSocial(r, s(p.get("source")));
        Map<String, Object> c = normalizeComment(Json.map("pid", pid, "uid", s.uid, "text", text, "source", p.get("source"), "created", now()));
        comments.add(c); return Json.map("success", true, "cid", c.get("cid"));
    }
    private Object action(Req r, String pid, String what) {
        Session s = requireSession(r);
        Map<String, Object> p = postOr404(pid);
        if (!what.equals("stars")) requireSocial(r, what.equals("retweet") ? "twitter" : "facebook");
        String counter = Map.of("stars", "number_of_stars", "likes", "number_of_likes", "share", "number_of_shares", "retweet", "number_of_tweets").get(what);
        if (what.equals("stars") && !Json.asList(p.get("starred_by")).contains(s.uid)) list(p, "starred_by").add(s.uid);
        p.put(counter, l(p.get(counter)) + 1);
        actions.add(Json.map("action", what, "post", pid, "uid", s.uid, "time", now(), "fb_oauth_token", r.param("fb_oauth_token"), "tw_oauth_token", r.param("tw_credential[oauth_token]")));
        return ok();
    }
    private List<Upload> storeUploads(Req r, String prefix, String uid) {
        List<Upload> out = new ArrayList<>();
        for (Part f : r.files)
            if (f.name.startsWith(prefix)) out.add(new Upload(nextId++, r.path.substring(4), f.name, f.fileName.isEmpty() ? "file" : f.fileName, f.contentType, uid, f.bytes, new LinkedHashMap<>(r.fields)));
        uploads.addAll(out);
        return out;
    }
    /** pictures[i] and video[i] file parts, audio_question_id and media_ids[i] go into the post's media lists. */
    private void attachMedia(Req r, Map<String, Object> p, String uid) {
        for (Upload u : storeUploads(r, "pictures[", uid)) list(p, "pictures").add(Json.map("id", "u" + u.id, "path", u.path(), "width", 320L, "height", 240L));
        for (Upload u : storeUploads(r, "video[", uid)) list(p, "video").add(videoRecord("u" + u.id, u.path()));
        if (r.has("audio_question_id")) {
            Map<String, Object> q = find(audioQuestions, "id", r.param("audio_question_id"));
            if (q == null) throw err(404, "No audio question " + r.param("audio_question_id"), "The voice message does not exist.");
            list(p, "audio").addAll(Json.asList(q.get("audio")));
        }
        for (String k : r.fields.keySet()) if (k.startsWith("media_ids[")) list(p, "media_ids").add(r.fields.get(k));
        p.put("type", !list(p, "video").isEmpty() ? "video" : !list(p, "audio").isEmpty() ? "audio" : !list(p, "pictures").isEmpty() ? "photo" : "text");
    }
    private Object createPost(Req r) {
        Session s = requireSession(r);
        String source = r.has("source") ? r.param("source") : "bside-me";
        requireSocial(r, source);
        Map<String, Object> p = normalizePost(Json.map("uid", s.uid, "source", source, "text", s(r.param("text")), "created", now(),
                "celebrity_id", r.param("celebrity_id"), "teaser_text", r.param("teaser_text")));
        attachMedia(r, p, s.uid); posts.add(p);
        return Json.map("success", true, "id", p.get("id"), "data", Json.map("post", renderPost(p, s)));
    }
    private Map<String, Object> ownPost(Session s, String id) {
        Map<String, Object> p = find(posts, "id", id);
        if (p == null) throw err(404, "No post " + id, "This post does not exist any more.");
        if (!s.uid.equals(s(p.get("uid")))) throw err(403, "Only the author may change post " + id, "You can only change your own posts.");
        return p;
    }
    /** text, new pictures[i]/video[i], deleted[i] = ids of media to drop. */
    private Object updatePost(Req r, String id) {
        Session s = requireSession(r);
        Map<String, Object> p = ownPost(s, id);
        if (r.param("text") != null) p.put("text", r.param("text"));
        Set<String> gone = new HashSet<>();
        for (String k : r.fields.keySet()) if (k.startsWith("deleted[")) gone.add(r.fields.get(k));
        for (String k : new String[]{"pictures", "video", "audio"}) list(p, k).removeIf(o -> gone.contains(s(Json.asMap(o).get("id"))));
        attachMedia(r, p, s.uid); touch(p); return ok();
    }

    // ------------------------------------------------------------------ moderated items, interact, audio questions
    /** With start/end: {"data":{"<end>":[items]}} (ResultVote); otherwise a post-like page filtered by type and archive. */
    private Object listModerated(Req r) {
        Session viewer = optionalSession(r);
        List<Map<String, Object>> all = sorted(moderated, NEWEST, p -> true);
        if (r.has("start") || r.has("end")) {
            long start = l(r.param("start"));
            Map<String, Object> data = new LinkedHashMap<>();
            for (String end : r.has("end") ? csv(r.param("end")) : Set.of(String.valueOf(now()))) {
                List<Object> in = new ArrayList<>();
                for (Map<String, Object> p : all)
                    if (l(p.get("created")) >= start && l(p.get("created")) <= l(end) && (!r.has("count") || in.size() < l(r.param("count")))) in.add(renderPost(p, viewer));
                data.put(end, in);
            }
            return Json.map("data", data);
        }
        Set<String> types = csv(r.param("type"));
        return page(each(sorted(all, NEWEST, p -> (types.isEmpty() || types.contains(s(p.get("type")))) && (!r.has("archive") || r.isTrue("archive") == Boolean.TRUE.equals(p.get("archive")))),
                p -> renderPost(p, viewer)), r, PAGE);
    }
    /** Costume upload (text and/or pictures[i]/video[i]) -> {"success":true,"id"}; without either: winners {"success":true,"data":[top 3]}. */
    private Object postModerated(Req r) {
        Session s = requireSession(r);
        if (r.param("text") == null && r.files.isEmpty()) {
            List<Object> top = each(sorted(moderated, (x, y) -> Long.compare(l(y.get("number_of_stars")), l(x.get("number_of_stars"))), p -> true), p -> renderPost(p, s));
            return Json.map("success", true, "data", new ArrayList<>(top.subList(0, Math.min(3, top.size()))));
        }
        Map<String, Object> p = normalizePost(Json.map("uid", s.uid, "text", s(r.param("text")), "created", now(), "archive", false, "celebrity_id", r.param("celebrity_id")));
        attachMedia(r, p, s.uid);
        moderated.add(p); return Json.map("success", true, "id", p.get("id"));
    }
    private Map<String, Object> renderAudioQuestion(Map<String, Object> q) {
        return Json.map("id", s(q.get("id")), "created", l(q.get("created")), "audio", media(q), "user", renderUser(s(q.get("uid")), "bside-me"),
                "listened", Boolean.TRUE.equals(q.get("listened")));
    }
    private Object listAudioQuestions(Req r) {
        return page(each(sorted(audioQuestions, NEWEST, q -> true), this::renderAudioQuestion), r, PAGE);
    }
    /** field_application_id, field_mac_address, hash, files[i] -> {"status":"0"} as Server.sendVoicemail reads it. */
    private Object createAudioQuestion(Req r) {
        Session s = requireSession(r);
        for (String k : new String[]{"field_application_id", "field_mac_address", "hash"}) if (!r.has(k)) throw err(406, k + " is required", "Failed to upload the voice message.");
        if (r.files.stream().noneMatch(f -> f.name.startsWith("files["))) throw err(406, "files[0] is required", "Failed to upload the voice message.");
        Map<String, Object> q = Json.map("id", String.valueOf(nextId++), "uid", s.uid, "created", now(), "listened", false,
                "field_application_id", r.param("field_application_id"), "field_mac_address", r.param("field_mac_address"), "hash", r.param("hash"));
        q.put("audio", each(storeUploads(r, "files[", s.uid), u -> Json.map("id", "u" + u.id, "path", u.path())));
        audioQuestions.add(q); return Json.map("status", "0", "success", true, "id", q.get("id"));
    }
    /** The signed-in user's costumes (type moderated_status) and voice questions (type audio_question), newest first. */
    private Object listUserContent(Req r) {
        Session s = requireSession(r);
        List<Map<String, Object>> mine = new ArrayList<>(moderated);
        mine.addAll(audioQuestions);
        return page(each(sorted(mine, NEWEST, x -> s.uid.equals(s(x.get("uid")))), x -> {
            boolean voice = audioQuestions.contains(x);
            Map<String, Object> o = voice ? renderAudioQuestion(x) : renderPost(x, s);
            o.put("type", voice ? "audio_question" : "moderated_status");
            defaults(o, "numberOfStars", l(x.get("number_of_stars")), "text", "", "pictures", new ArrayList<>());
            return o;
        }), r, PAGE);
    }

    // ------------------------------------------------------------------ content, events, celebrities, vouchers
    /** app, language (falls back to en), content_type, context, count, body, offline; ordered by weight. */
    private Object listContent(Req r) {
        String type = r.param("content_type"), lang = r.has("language") ? r.param("language") : "en";
        Comparator<Map<String, Object>> byWeight = Comparator.comparingLong((Map<String, Object> c) -> l(c.get("weight"))).thenComparingLong(c -> l(c.get("id")));
        List<Map<String, Object>> in = sorted(contents, byWeight, c -> lang.equals(c.get("language")) && (type == null || type.equals(c.get("content_type"))));
        if (in.isEmpty()) in = sorted(contents, byWeight, c -> "en".equals(c.get("language")) && (type == null || type.equals(c.get("content_type"))));
        List<Object> out = each(in, c -> renderContent(c, r.isTrue("body"), r.isTrue("offline")));
        Map<String, Object> reply = page(out, r, PAGE);
        reply.put("count", (long) out.size());
        return reply;
    }
    private Map<String, Object> renderContent(Map<String, Object> c, boolean body, boolean offline) {
        long id = l(c.get("id")), changed = l(c.get("changed"));
        Map<String, Object> out = Json.map("id", id, "name", c.get("name"), "created", l(c.get("created")), "text", c.get("text"), "weight", l(c.get("weight")),
                "content_type", c.get("content_type"), "language", c.get("language"), "pictures", pictures(c));
        if (body) out.put("body", c.get("body"));
        // An item given its own "offline" list (e.g. an empty one: no archive) is listed with it.
        if (offline) out.put("offline", c.containsKey("offline") ? c.get("offline") : List.of(Json.map("id", String.valueOf(id), "source", "bside-me",
                "uri", rootUrl() + "files/archive/content-" + id + "-" + changed + ".zip", "timestamp", changed)));
        return out;
    }
    /** Without `changed`: live events; with it: events changed at or after that time, deleted ones with status false. */
    private Object listEvents(Req r) {
        boolean delta = r.has("changed");
        long since = l(r.param("changed"));
        return page(each(sorted(events, Comparator.comparingLong(e -> l(e.get("id"))), e -> delta ? l(e.get("changed")) >= since : !Boolean.TRUE.equals(e.get("deleted"))),
                this::renderEvent), r, 1000);
    }
    private Map<String, Object> renderEvent(Map<String, Object> e) {
        boolean deleted = Boolean.TRUE.equals(e.get("deleted"));
        Map<String, Object> out = Json.map("id", s(e.get("id")), "date", e.get("date"), "time", e.get("time"), "location", e.get("location"), "occasion", e.get("occasion"),
                "organizers", e.get("organizers"), "link", e.get("link"), "type", e.get("type"), "event_uid", e.get("event_uid"), "status", !deleted, "changed", l(e.get("changed")));
        if (e.get("latitude") != null && e.get("longitude") != null) out.put("geolocation", Json.map("latitude", d(e.get("latitude")), "longitude", d(e.get("longitude"))));
        out.put("file", deleted ? new ArrayList<>() : new ArrayList<>(List.of(Json.map("uri", rootUrl() + "files/archive/event-" + e.get("id") + "-" + l(e.get("changed")) + ".zip"))));
        return out;
    }
    /** New event (id == null) or update: date yyyy-MM-dd, time HH:mm, location, occasion, organizers, link, type -> {"success","data":{"event"}}. */
    private Object saveEvent(Req r, String id) {
        requireSession(r);
        Map<String, Object> e = id == null ? normalizeEvent(Json.map("celebrity_id", r.param("celebrity_id"))) : event(id);
        if (e == null || Boolean.TRUE.equals(e.get("deleted"))) throw err(404, "No event " + id, "The event does not exist.");
        Map<String, Object> before = new LinkedHashMap<>(e);
        for (String k : new String[]{"date", "time", "location", "occasion", "organizers", "link", "type", "latitude", "longitude"}) if (r.param(k) != null) e.put(k, r.param(k));
        try { LocalDate.parse(s(e.get("date"))); LocalTime.parse(s(e.get("time"))); }
        catch (RuntimeException ex) { e.clear(); e.putAll(before); throw err(406, "date must be yyyy-MM-dd and time HH:mm", "Please enter a valid date and time."); }
        touch(e); if (id == null) events.add(e);
        return Json.map("success", true, "data", Json.map("event", renderEvent(e)));
    }
    private Map<String, Object> renderCelebrity(Map<String, Object> c) {
        return Json.map("celebrity_id", s(c.get("celebrity_id")), "name", s(c.get("name")), "source", s(c.get("source")), "uid", s(c.get("uid")), "pictures", pictures(c));
    }
    private Object listVouchers(Req r) {
        return page(each(vouchers, v -> {
            Map<String, Object> o = Json.map("id", l(v.get("id")));
            for (String k : new String[]{"header", "vendor_name", "vendor_subtext", "offer_text", "place_text", "place_url", "venue_name", "venue_subtext", "validity_text", "details_text"})
                if (!"false".equalsIgnoreCase(r.param("full")) || !k.equals("details_text")) o.put(k, s(v.get(k)));
            o.put("vendor_logo", pictures(Json.map("pictures", v.get("vendor_logo"))));
            o.put("venue_logo", pictures(Json.map("pictures", v.get("venue_logo"))));
            o.put("used_voucher", Boolean.TRUE.equals(v.get("used")));
            return o;
        }), r, 100);
    }
    private Object activateVoucher(Req r, String id) {
        Session s = requireSession(r);
        Map<String, Object> v = find(vouchers, "id", id);
        if (v == null) throw err(404, "No voucher " + id, "This voucher does not exist.");
        if (!r.has("device_id")) throw err(406, "device_id is required", "The voucher could not be activated.");
        if (Boolean.TRUE.equals(v.get("used"))) throw err(406, "Voucher " + id + " is already used", "This voucher has already been used.");
        v.putAll(Json.map("used", true, "used_by", s.uid, "device_id", r.param("device_id")));
        return ok();
    }

    // ------------------------------------------------------------------ files: pictures, audio, video, uploads, archives
    private void serveFile(HttpExchange ex, Req r) throws IOException {
        if (!"GET".equals(r.method)) throw err(405, "Files are GET only", "Server error.");
        String p = r.path.substring(6);
        if (p.startsWith("styles/") && p.indexOf('/', 7) > 0) p = p.substring(p.indexOf('/', 7) + 1);
        String name = p.substring(p.lastIndexOf('/') + 1), type;
        byte[] body;
        synchronized (this) {
            if (p.startsWith("uploads/")) {
                Upload u = null;
                for (Upload x : uploads) if (p.startsWith("uploads/" + x.id + "/")) u = x;
                if (u == null) throw err(404, "No upload " + p, "Not found.");
                body = u.bytes;
                type = u.contentType == null ? "application/octet-stream" : u.contentType;
            } else if (p.startsWith("pictures/")) { body = png(name); type = "image/png";
            } else if (p.startsWith("audio/")) { body = wav(); type = "audio/wav";
            } else if (p.startsWith("video/")) {
                Session s = sessionFromCookie(r);
                if (s == null || s.expired) throw err(403, "The video stream needs the cookie of a live session", "Please sign in again.");
                if (!mediaKey(s.sessid).equals(r.query.get("data"))) throw err(403, "Wrong or missing data parameter", "You may not watch this video.");
                body = video(); type = "video/mp4";
            } else {
                Matcher m = Pattern.compile("archive/(content|event)-(\\d+)-\\d+\\.zip").matcher(p);
                Map<String, Object> item = !m.matches() ? null : find(m.group(1).equals("content") ? contents : events, "id", m.group(2));
                if (item == null) throw err(404, "No file " + p, "Not found.");
                body = m.group(1).equals("content") ? zip(s(item.get("name")), s(item.get("body"))) : zip(s(item.get("occasion")), eventHtml(item));
                type = "application/zip";
            }
        }
        send(ex, 200, type, body);
    }
    private static String eventHtml(Map<String, Object> e) {
        return "<h1>" + esc(s(e.get("occasion"))) + "</h1>\n<p class=\"when\">" + esc(e.get("date") + " " + e.get("time")) + "</p>\n<p class=\"where\">"
                + esc(s(e.get("location"))) + "</p>\n<p class=\"organizers\">" + esc(s(e.get("organizers"))) + "</p>\n<p><a href=\"" + esc(s(e.get("link"))) + "\">Tickets</a></p>";
    }
    /** index.html (the body) plus the relative files its src attributes name; directory entries come before the files. */
    private byte[] zip(String title, String bodyHtml) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        files.put("index.html", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n" + bodyHtml + "\n</body></html>\n")
                .getBytes(StandardCharsets.UTF_8));
        Matcher m = Pattern.compile("src=\"([^\"#?]+)\"").matcher(bodyHtml);
        while (m.find()) {
            String ref = m.group(1);
            if (!ref.contains(":") && !ref.startsWith("/") && !ref.contains(".."))
                files.put(ref, ref.toLowerCase(Locale.ROOT).endsWith(".png") ? png(ref) : ("placeholder for " + ref + "\n").getBytes(StandardCharsets.UTF_8));
        }
        TreeSet<String> dirs = new TreeSet<>();
        for (String f : files.keySet()) for (int i = f.indexOf('/'); i >= 0; i = f.indexOf('/', i + 1)) dirs.add(f.substring(0, i + 1));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            for (String dir : dirs) { z.putNextEntry(new ZipEntry(dir)); z.closeEntry(); }
            for (Map.Entry<String, byte[]> f : files.entrySet()) { z.putNextEntry(new ZipEntry(f.getKey())); z.write(f.getValue()); z.closeEntry(); }
        }
        return bos.toByteArray();
    }
    /** A solid-colour 320x240 PNG; the colour depends on the name. */
    private byte[] png(String name) {
        return pngCache.computeIfAbsent(name, k -> {
            int w = 320, h = 240, rgb = (k.hashCode() & 0x7F7F7F) | 0x404040;
            byte[] raw = new byte[h * (1 + w * 3)];
            for (int i = 0; i < raw.length; i++) { int x = i % (1 + w * 3); raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3))); }
            ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) { dz.write(raw); } catch (IOException e) { throw new UncheckedIOException(e); }
            out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        });
    }
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        out.writeBytes(ByteBuffer.allocate(8).putInt(data.length).put(t).array()); out.writeBytes(data); out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
    /** Half a second of an 8 kHz, 8-bit mono square wave. */
    static byte[] wav() {
        int n = 4000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) ((i / 9) % 2 == 0 ? 0xB0 : 0x50));
        return b.array();
    }
    /** Placeholder video bytes: an MP4 "ftyp" box and a "free" box. */
    static byte[] video() {
        ByteBuffer b = ByteBuffer.allocate(24 + 520);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(520).put("free".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    // ------------------------------------------------------------------ Twitter OAuth 1 stand-in (twitter4j 4.0.4)
    /** Parameters come from the query, the form body and the OAuth Authorization header alike. */
    private void twitter(HttpExchange ex, Req r) throws IOException {
        String step = r.path.substring("twitter/oauth/".length()), reply;
        Map<String, String> p = new LinkedHashMap<>(r.query);
        p.putAll(r.fields);
        String auth = r.headers.getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("([a-z_]+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) p.putIfAbsent(m.group(1), dec(m.group(2)));
        }
        synchronized (this) {
            if ("request_token".equals(step) && "POST".equals(r.method)) {
                // Only the presence of oauth_consumer_key is checked; this stub never checks the
                // key's value or the oauth_signature, unlike Twitter, which rejects a request
                // token call whose signature does not verify against the consumer secret.
                if (p.get("oauth_consumer_key") == null) throw err(401, "oauth_consumer_key missing", "Twitter sign-in failed.");
                String token = "rt" + hex(8), secret = hex(12), cb = p.get("oauth_callback");
                // A missing callback or "oob" is replaced by TWITTER_CALLBACK, so the flow always
                // ends in a redirect that carries the verifier; with "oob", Twitter instead uses
                // PIN entry and shows the verifier to the user rather than redirecting.
                twRequestTokens.put(token, new HashMap<>(Map.of("secret", secret, "callback", cb == null || cb.equals("oob") ? TWITTER_CALLBACK : cb)));
                reply = "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true";
            } else if (("authenticate".equals(step) || "authorize".equals(step)) && "GET".equals(r.method)) {
                // No sign-in or consent page is shown: a GET with a known oauth_token is approved
                // at once and answered with a 302 to the callback, unlike Twitter, which waits for
                // the user to sign in and authorize the app before redirecting.
                String to = p.get("oauth_token") == null ? null : twitterAuthorize(p.get("oauth_token"));
                if (to == null) throw err(400, "Unknown oauth_token", "Twitter sign-in failed.");
                ex.getResponseHeaders().set("Location", to);
                send(ex, 302, "text/html; charset=utf-8", ("<html><body><p>Twitter stand-in: signed in as @" + esc(s(twitterIdentity.get("screen_name")))
                        + ".</p><a id=\"continue\" href=\"" + esc(to) + "\">Continue</a></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            } else if ("access_token".equals(step) && "POST".equals(r.method)) {
                Map<String, String> rt = p.get("oauth_token") == null ? null : twRequestTokens.get(p.get("oauth_token"));
                // Only the request token and its verifier are checked here; the signature made
                // with the request-token secret is ignored in this stub, unlike Twitter, which
                // verifies it before exchanging the token.
                if (rt == null || rt.get("verifier") == null || !rt.get("verifier").equals(p.get("oauth_verifier"))) throw err(401, "Invalid request token or verifier", "Twitter sign-in failed.");
                twRequestTokens.remove(p.get("oauth_token"));
                // Every access token belongs to the one identity taken from the data file's
                // "twitter" entry, or to the fixed defaults when that entry has no user_id or
                // screen_name; with Twitter, the token and user_id belong to whichever account
                // signed in and authorized the app.
                String uid = s(twitterIdentity.getOrDefault("user_id", "9001")), screen = s(twitterIdentity.getOrDefault("screen_name", "twitter_user"));
                String token = uid + "-at" + hex(8), secret = hex(16);
                twAccessTokens.put(token, new HashMap<>(Map.of("secret", secret, "user_id", uid, "screen_name", screen)));
                reply = "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + uid + "&screen_name=" + enc(screen);
            } else throw err(404, "No Twitter step " + r.method + " " + step, "Twitter sign-in failed.");
        }
        send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ small helpers
    static long now() { return System.currentTimeMillis() / 1000L; }
    private String hex(int n) { byte[] b = new byte[n]; random.nextBytes(b); return toHex(b); }
    static String toHex(byte[] b) { StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x)); return sb.toString(); }
    static String s(Object o) { return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : String.valueOf(o); }
    static long l(Object o) { if (o instanceof Number) return ((Number) o).longValue(); try { return Long.parseLong(s(o).trim()); } catch (NumberFormatException e) { return 0; } }
    static double d(Object o) { if (o instanceof Number) return ((Number) o).doubleValue(); try { return Double.parseDouble(s(o)); } catch (NumberFormatException e) { return 0; } }
    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    /** The maps that pass `keep`, in `order`. */
    static List<Map<String, Object>> sorted(List<Map<String, Object>> in, Comparator<Map<String, Object>> order, java.util.function.Predicate<Map<String, Object>> keep) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : in) if (keep.test(m)) out.add(m);
        out.sort(order); return out;
    }
    static <T> List<Object> each(List<T> in, java.util.function.Function<T, Object> f) { List<Object> out = new ArrayList<>(); for (T t : in) out.add(f.apply(t)); return out; }
    static void defaults(Map<String, Object> m, Object... kv) { for (int k = 0; k < kv.length; k += 2) m.putIfAbsent((String) kv[k], kv[k + 1]); }
    static String first(String... v) { for (String x : v) if (x != null && !x.isEmpty()) return x; return null; }
    static Set<String> csv(String v) { Set<String> out = new LinkedHashSet<>(); if (v != null) for (String x : v.split(",")) if (!x.trim().isEmpty()) out.add(x.trim()); return out; }
    static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) { for (Map<String, Object> m : list) if (value != null && value.equals(s(m.get(key)))) return m; return null; }
    @SuppressWarnings("unchecked") static List<Object> list(Map<String, Object> m, String key) {
        if (!(m.get(key) instanceof ArrayList)) m.put(key, new ArrayList<>(m.get(key) instanceof List ? (List<Object>) m.get(key) : List.of()));
        return (List<Object>) m.get(key);
    }
    /** {"context": next offset, or "" on the last page, "data": the page}; context = offset, count = page size. */
    static Map<String, Object> page(List<Object> items, Req r, int defaultCount) {
        long off = Math.max(0, l(r.param("context"))), count = r.has("count") && l(r.param("count")) > 0 ? l(r.param("count")) : defaultCount;
        int from = (int) Math.min(items.size(), off), to = (int) Math.min(items.size(), off + count);
        return Json.map("context", to < items.size() ? String.valueOf(to) : "", "data", new ArrayList<>(items.subList(from, to)));
    }

    // ------------------------------------------------------------------ JSON
    /** A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    public static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }
        public static Object parse(String text) { Json p = new Json(text); Object v = p.value(); if (p.skip() < text.length()) throw p.fail("trailing characters"); return v; }
        public static String write(Object v) { StringBuilder sb = new StringBuilder(); write(sb, v); return sb.toString(); }
        public static Map<String, Object> map(Object... kv) { Map<String, Object> m = new LinkedHashMap<>(); for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]); return m; }
        @SuppressWarnings("unchecked") public static Map<String, Object> asMap(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
        @SuppressWarnings("unchecked") public static List<Object> asList(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
        private IllegalArgumentException fail(String why) { return new IllegalArgumentException("JSON: " + why + " at " + i); }
        private int skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }
        private char next(String expected) { if (skip() >= s.length() || expected.indexOf(s.charAt(i)) < 0) throw fail("expected one of " + expected); return s.charAt(i++); }
        private Object value() {
            if (skip() >= s.length()) throw fail("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (skip() < s.length() && s.charAt(i) == '}') { i++; return m; }
                do { skip(); if (i >= s.length() || s.charAt(i) != '"') throw fail("expected key"); String k = string(); next(":"); m.put(k, value()); } while (next(",}") == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (skip() < s.length() && s.charAt(i) == ']') { i++; return l; }
                do l.add(value()); while (next(",]") == ',');
                return l;
            }
            if (c == '"') return string();
            for (String lit : new String[]{"true", "false", "null"}) if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            try { return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num); }
            catch (NumberFormatException e) { throw fail("unexpected '" + c + "'"); }
        }
        private String string() {
            StringBuilder sb = new StringBuilder();
            for (i++; ; ) {
                if (i >= s.length()) throw fail("unclosed string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw fail("bad escape");
                char e = s.charAt(i++);
                int at = "bfnrt".indexOf(e);
                if (at >= 0) sb.append("\b\f\n\r\t".charAt(at));
                else if (e != 'u') sb.append(e);
                else if (i + 4 > s.length()) throw fail("bad \\u escape");
                else { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            }
        }
        private static void write(StringBuilder sb, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Long || v instanceof Integer) sb.append(v);
            else if (v instanceof Number) { double x = ((Number) v).doubleValue(); sb.append(!Double.isFinite(x) ? "null" : x == Math.rint(x) && Math.abs(x) < 1e15 ? String.valueOf((long) x) : String.valueOf(x)); }
            else if (v instanceof Map) {
                String sep = "{";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) { sb.append(sep); quote(sb, String.valueOf(e.getKey())); sb.append(':'); write(sb, e.getValue()); sep = ","; }
                sb.append(sep.equals("{") ? "{}" : "}");
            } else if (v instanceof Collection) {
                String sep = "[";
                for (Object o : (Collection<?>) v) { sb.append(sep); write(sb, o); sep = ","; }
                sb.append(sep.equals("[") ? "[]" : "]");
            } else quote(sb, String.valueOf(v));
        }
        private static void quote(StringBuilder sb, String str) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                int at = "\"\\\n\r\t".indexOf(c);
                if (at >= 0) sb.append('\\').append("\"\\nrt".charAt(at));
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
