// Stands in for the video platform's server for runs and tests: a local HTTP server (JDK com.sun.net.httpserver)
// on 127.0.0.1 that answers the endpoints the SDK calls from what it is sent and what it has stored.
// Its JSON is built with org.json (android-all).
package com.galvera.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {
    /** One request as the server received it. */
    public static final class Request {
        public final String method, path, query;
        public final byte[] body;
        private final Headers headers;

        Request(String method, String path, String query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) { return headers.getFirst(name); }

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** One file of an upload session: the bytes held from offset 0, and its size once known. */
    private static final class Upload {
        byte[] data = new byte[0];
        long total = -1;

        boolean complete() { return total >= 0 && data.length >= total; }
    }

    private static final class UploadSess {
        final List<String> files = new ArrayList<>();
        final Map<String, Upload> uploads = new HashMap<>();
        int videoId;
    }

    private static final class VideoRec {
        int id;
        String title, sessionId;
        final Set<String> likers = new HashSet<>();
    }

    // "bytes */N" or "bytes a-b/N"; b is -1 when the client knows no size, N may be "*"
    private static final Pattern RANGE = Pattern.compile("bytes\\s+(?:\\*|(\\d+)-(-?\\d+))/(\\d+|\\*)");
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private final List<Request> requests = new ArrayList<>();
    private final Map<String, UploadSess> sessions = new HashMap<>();
    private final Map<Integer, VideoRec> videos = new LinkedHashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Long> imageTimes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private boolean facebookSdkEnabled;
    private int answer;
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    public PlatformServer() {
        putImage("thumb.png", png(0x3366cc));
        putImage("icon.png", png(0xcc6633));
        putImage("avatar.png", png(0x33aa55));
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, http://127.0.0.1:PORT/ */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized String baseUrl() { return baseUrl; }

    /** While on, every request is answered 500. */
    public synchronized void setFailing(boolean failing) {
        answer = failing ? 500 : 0;
    }

    /** While not 0, every request is answered with this status. */
    public synchronized void setAnswer(int status) {
        answer = status;
    }

    public synchronized void setFacebookSdkEnabled(boolean enabled) {
        facebookSdkEnabled = enabled;
    }

    /** Serves the bytes at images/NAME; replacing an image moves its Last-Modified forward. */
    public synchronized void putImage(String name, byte[] bytes) {
        long time = System.currentTimeMillis() / 1000 * 1000;
        images.put(name, bytes.clone());
        imageTimes.put(name, imageTimes.containsKey(name) ? Math.max(time, imageTimes.get(name) + 1000) : time);
    }

    public synchronized List<Request> requests() { return new ArrayList<>(requests); }

    /** The bytes received so far for one file of an upload session, or null. */
    public synchronized byte[] file(String sessionId, String identifier) {
        UploadSess s = sessions.get(sessionId);
        Upload u = s == null ? null : s.uploads.get(identifier);
        return u == null ? null : u.data.clone();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            boolean cut = false;
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(body);
            } catch (IOException e) {
                cut = true; // the client went away mid-body: what arrived is kept, and nothing is answered
            }
            Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getRawPath().replaceAll("/+", "/"),
                    ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body.toByteArray());
            synchronized (this) {
                requests.add(r);
                try {
                    if (answer != 0) {
                        send(ex, answer, error("server failure"));
                    } else {
                        route(ex, r, cut);
                    }
                } catch (JSONException | RuntimeException e) {
                    send(ex, 400, error("bad request: " + e.getMessage()));
                }
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Request r, boolean cut) throws IOException, JSONException {
        String[] p = r.path.substring(1).split("/");
        Map<String, String> q = params(r.query);
        String m = r.method;
        if (r.path.equals("/sessions") && m.equals("POST")) {
            postSession(ex, r);
        } else if (p.length == 3 && p[0].equals("sessions") && p[2].equals("files") && m.equals("PUT")) {
            putFile(ex, r, p[1], q.get("identifier"), cut);
        } else if (p.length == 3 && p[0].equals("sessions") && p[2].equals("files") && m.equals("GET")) {
            byte[] data = file(p[1], q.get("identifier"));
            if (data == null) {
                send(ex, 404, error("no such session file"));
            } else {
                sendBytes(ex, m, q.get("identifier"), data);
            }
        } else if (r.path.equals("/games/current") && m.equals("GET")) {
            JSONObject game = game();
            if (q.containsKey("fields")) {
                JSONObject some = new JSONObject();
                for (String key : q.get("fields").split(",")) {
                    some.putOpt(key, game.opt(key));
                }
                game = some;
            }
            send(ex, 200, game);
        } else if (r.path.equals("/search") && m.equals("GET")) {
            JSONArray found = new JSONArray();
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 10;
            for (VideoRec v : videos.values()) {
                UploadSess s = sessions.get(v.sessionId); // only a video whose file has fully arrived plays
                Upload u = s.files.isEmpty() ? null : s.uploads.get(s.files.get(0));
                if ("video".equals(q.get("type")) && found.length() < limit && !String.valueOf(v.id).equals(q.get("id"))
                        && u != null && u.complete()) {
                    found.put(video(v, token(r)));
                }
            }
            send(ex, 200, found);
        } else if (p.length == 3 && p[0].equals("videos") && p[2].equals("likes") && (m.equals("POST") || m.equals("DELETE"))) {
            VideoRec v = videos.get(Integer.valueOf(p[1]));
            String token = token(r);
            if (v == null || token == null) {
                send(ex, v == null ? 404 : 401, error(v == null ? "no such video" : "not logged in"));
            } else {
                if (m.equals("POST")) {
                    v.likers.add(token);
                } else {
                    v.likers.remove(token);
                }
                send(ex, 200, video(v, token));
            }
        } else if (r.path.equals("/me/connections") && m.equals("POST")) {
            Map<String, String> f = fields(r);
            if (empty(f.get("service")) || empty(f.get("redirect_uri"))) {
                send(ex, 400, error("service and redirect_uri are required"));
            } else {
                send(ex, 200, new JSONObject().put("service", f.get("service")).put("authorize_url",
                        baseUrl + "connect/" + enc(f.get("service")) + "?redirect_uri=" + enc(f.get("redirect_uri"))));
            }
        } else if (p.length == 2 && p[0].equals("connect") && m.equals("GET") && !empty(q.get("redirect_uri"))) {
            redirect(ex, q.get("redirect_uri"), "success=1&service=" + enc(URLDecoder.decode(p[1], "UTF-8")));
        } else if (r.path.equals("/newconnect") && m.equals("GET")) {
            if (!"code".equals(q.get("response_type")) || empty(q.get("client_id")) || empty(q.get("redirect_uri"))) {
                send(ex, 400, error("response_type=code, client_id and redirect_uri are required"));
            } else {
                String code = new BigInteger(130, random).toString(32);
                codes.put(code, new String[]{q.get("client_id"), q.get("redirect_uri")});
                redirect(ex, q.get("redirect_uri"), "code=" + code);
            }
        } else if (r.path.equals("/apiv2/auth/oauth/access_token") && m.equals("POST")) {
            Map<String, String> f = fields(r);
            String[] issued = codes.remove(String.valueOf(f.get("code"))); // a code is good for one exchange
            // Any non-empty client_secret passes this check and is matched against nothing,
            // whereas an OAuth 2.0 token endpoint authenticates the client with its secret.
            if (!"authorization_code".equals(f.get("grant_type")) || issued == null || !issued[0].equals(f.get("client_id"))
                    || !issued[1].equals(f.get("redirect_uri")) || empty(f.get("client_secret"))) {
                send(ex, 400, error("invalid_grant"));
            } else {
                String token = new BigInteger(130, random).toString(32);
                tokens.add(token);
                send(ex, 200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 2592000));
            }
        } else if (p.length == 2 && p[0].equals("images") && images.containsKey(p[1]) && (m.equals("GET") || m.equals("HEAD"))) {
            long modified = imageTimes.get(p[1]);
            ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
            String since = r.header("If-Modified-Since");
            long sinceTime;
            try {
                sinceTime = since == null ? -1 : ZonedDateTime.parse(since, HTTP_DATE).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                sinceTime = -1; // an unreadable date counts as absent
            }
            if (sinceTime >= modified) {
                ex.sendResponseHeaders(304, -1);
            } else {
                sendBytes(ex, m, p[1], images.get(p[1]));
            }
        } else {
            send(ex, 404, error("no such endpoint: " + m + " " + r.path));
        }
    }

    private void postSession(HttpExchange ex, Request r) throws IOException, JSONException {
        JSONObject json = new JSONObject(r.bodyText());
        String id = json.optString("id", "");
        if (id.isEmpty()) {
            send(ex, 400, error("id is required"));
            return;
        }
        // Posting a known id again (a restored session) keeps its video and the bytes received.
        UploadSess s = sessions.get(id);
        if (s == null) {
            s = new UploadSess();
            s.videoId = addVideo("Recording " + id, id);
            sessions.put(id, s);
        }
        s.files.clear();
        JSONArray files = json.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            s.files.add(files.getString(i));
        }
        send(ex, 200, new JSONObject().put("id", id).put("files", new JSONArray(s.files)).put("video", video(videos.get(s.videoId), token(r))));
    }

    // Stores a body at the offset its Content-Range names; a body without one continues what is held and ends the
    // file (the SDK resumes that way after asking). An empty body asks how much is held: 308 with Range, or, without
    // Content-Range and once the file is whole, 200.
    private void putFile(HttpExchange ex, Request r, String sessionId, String identifier, boolean cut) throws IOException, JSONException {
        UploadSess s = sessions.get(sessionId);
        if (s == null || !s.files.contains(identifier)) {
            send(ex, 404, error("no such session file"));
            return;
        }
        Upload u = s.uploads.computeIfAbsent(identifier, k -> new Upload());
        String range = r.header("Content-Range");
        Matcher mr = range == null ? null : RANGE.matcher(range);
        if (mr != null && (!mr.matches() || (mr.group(1) == null && r.body.length > 0))) {
            send(ex, 400, error("bad Content-Range: " + range));
            return;
        }
        long from = u.data.length;
        if (r.body.length > 0 && mr != null) {
            from = Long.parseLong(mr.group(1));
            u.total = mr.group(3).equals("*") ? -1 : Long.parseLong(mr.group(3));
        } else if (r.body.length > 0 && !cut) {
            u.total = from + r.body.length;
        }
        if (r.body.length > 0 && from <= u.data.length) { // past what is held would leave a gap: not stored
            byte[] data = Arrays.copyOf(u.data, (int) from + r.body.length);
            System.arraycopy(r.body, 0, data, (int) from, r.body.length);
            u.data = data;
        }
        if (cut) {
            return;
        }
        if (u.complete()) { // a probe of a complete file too
            boolean all = true;
            for (String f : s.files) {
                all &= s.uploads.containsKey(f) && s.uploads.get(f).complete();
            }
            send(ex, 200, new JSONObject().put("session_id", sessionId).put("identifier", identifier)
                    .put("size", u.data.length).put("session_complete", all));
        } else {
            if (u.data.length > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (u.data.length - 1));
            }
            ex.sendResponseHeaders(308, -1);
        }
    }

    private JSONObject game() throws JSONException {
        return new JSONObject().put("id", 1).put("name", "Demo Game").put("package_name", "com.ixderex.main")
                .put("icon", new JSONObject().put("url", baseUrl + "images/icon.png")).put("facebook_sdk_enabled", facebookSdkEnabled);
    }

    // A session's video plays the session's first file (UploadSession lists the video first).
    private JSONObject video(VideoRec v, String token) throws JSONException {
        UploadSess s = sessions.get(v.sessionId);
        return new JSONObject().put("id", v.id).put("title", v.title).put("session_id", v.sessionId).put("user_id", 1)
                .put("uploader", new JSONObject().put("id", 1).put("username", "demo").put("avatar_url", baseUrl + "images/avatar.png"))
                .put("game", game()).put("likes_count", v.likers.size()).put("comments_count", 0)
                .put("user_liked", token != null && v.likers.contains(token)).put("base_url", baseUrl)
                .put("thumbnails", new JSONObject().put("medium", "images/thumb.png"))
                .putOpt("video_urls", s.files.isEmpty() ? null
                        : new JSONObject().put("hd", "sessions/" + enc(v.sessionId) + "/files?identifier=" + enc(s.files.get(0))));
    }

    private int addVideo(String title, String sessionId) {
        VideoRec v = new VideoRec();
        v.id = videos.size() + 1;
        v.title = title;
        v.sessionId = sessionId;
        videos.put(v.id, v);
        return v.id;
    }

    /** The bearer token of the request when this server issued it, else null. */
    private String token(Request r) {
        String auth = r.header("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        return tokens.contains(token) ? token : null;
    }

    /** The body's fields, from a JSON object or a form. */
    private static Map<String, String> fields(Request r) throws JSONException {
        String text = r.bodyText().trim();
        if (!text.startsWith("{")) {
            return params(text);
        }
        Map<String, String> map = new HashMap<>();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void redirect(HttpExchange ex, String target, String query) throws IOException {
        ex.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + query);
        ex.sendResponseHeaders(302, -1);
    }

    private static void sendBytes(HttpExchange ex, String method, String name, byte[] bytes) throws IOException {
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, method.equals("HEAD") ? -1 : bytes.length);
        if (!method.equals("HEAD")) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        return new JSONObject(Collections.singletonMap("error", message));
    }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, 8, 8, pixels, 0, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
