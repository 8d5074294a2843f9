/*
 * Stands in for the conference's booking server (for the app's tests and local runs).
 * Serves the JSON-RPC API at /apprpc.php, downloads, the logo and the start page,
 * from stubs/server/ems-data.json and stubs/server/files/ (override the folder with
 * -Dbookingserver.dir=<path to stubs/server>). Each instance re-reads the data and
 * starts without sessions; state changes (added contacts) live in that instance only.
 */
package bookingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingServer {
    private static final String COOKIE = "PHPSESSID";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dir;
    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private volatile String lastMailLink;

    private static final class Session {
        final String id;
        volatile JSONObject attendee; // null = not logged in
        Session(String id) { this.id = id; }
    }

    /** Thrown by the RPC methods; becomes a JSON-RPC error object. */
    private static final class RpcError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        RpcError(int code, String message) { super(message); this.code = code; }
    }

    public BookingServer(int port) throws IOException {
        dir = Paths.get(System.getProperty("bookingserver.dir", "stubs/server"));
        try {
            data = new JSONObject(new String(Files.readAllBytes(dir.resolve("ems-data.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad " + dir.resolve("ems-data.json") + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BookingServer start(int port) throws IOException { return new BookingServer(port); }

    public String getBaseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last activation link sent by requestLoginCredentials, or null. */
    public String getLastMailLink() { return lastMailLink; }

    /** Forgets all sessions, as when they expire on the real server. */
    public void dropSessions() { sessions.clear(); }

    public static void main(String[] args) throws IOException {
        BookingServer s = new BookingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.getBaseUrl());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.equals("/apprpc.php")) {
                if (method.equals("POST")) rpc(ex);
                else text(ex, 405, "POST only");
            } else if (!method.equals("GET")) {
                text(ex, 405, "GET only");
            } else if (path.equals("/download.php")) {
                download(ex);
            } else if (path.equals("/admin/themes/active/graphic/logos/logo.png")) {
                sendFile(ex, dir.resolve("files/logo.png"));
            } else if (path.equals("/startseite.html")) {
                sendFile(ex, dir.resolve("files/startseite.html"));
            } else {
                sendFile(ex, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) text(ex, 500, "Server error");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void text(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", (message + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            text(ex, 404, "Not found");
            return;
        }
        String name = file.getFileName().toString().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = switch (ext) {
            case "pdf" -> "application/pdf";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "txt" -> "text/plain; charset=utf-8";
            case "html", "htm" -> "text/html; charset=utf-8";
            default -> "application/octet-stream";
        };
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private void download(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
        }
        String section = q.get("section"), name = q.get("name");
        if (section == null || name == null || section.isEmpty() || name.isEmpty()) {
            sendFile(ex, null);
        } else if (unsafe(section) || unsafe(name)) {
            text(ex, 400, "Bad file name");
        } else {
            sendFile(ex, dir.resolve("files").resolve(section).resolve(name));
        }
    }

    private static boolean unsafe(String s) { return s.contains("..") || s.contains("/") || s.contains("\\"); }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** Same result as URLEncoder.encode(s, "UTF-8"). */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** The PHPSESSID value from Cookie headers such as "a=1; PHPSESSID=x" or "; PHPSESSID=x", or null. */
    static String sessionCookie(List<String> headers) {
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                part = part.trim();
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(COOKIE)) return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    private Session session(HttpExchange ex) {
        String id = sessionCookie(ex.getRequestHeaders().get("Cookie"));
        Session s = id == null ? null : sessions.get(id);
        if (s == null) {
            byte[] b = new byte[16];
            RANDOM.nextBytes(b);
            s = new Session(HexFormat.of().formatHex(b));
            sessions.put(s.id, s);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.id + "; Path=/");
        }
        return s;
    }

    // ---- JSON-RPC ----

    private void rpc(HttpExchange ex) throws IOException, JSONException {
        Session s = session(ex);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject req = null;
        try {
            req = new JSONObject(body);
        } catch (JSONException e) {
            // answered below as a parse error
        }
        Object id = req == null || req.opt("id") == null ? JSONObject.NULL : req.opt("id");
        JSONObject resp = new JSONObject().put("jsonrpc", "2.0").put("id", id);
        try {
            if (req == null) throw new RpcError(-32700, "Parse error");
            JSONArray params = req.optJSONArray("params");
            resp.put("result", call(s, req.optString("method"), params == null ? new JSONArray() : params));
        } catch (RpcError e) {
            resp.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
        } catch (JSONException | GeneralSecurityException e) {
            resp.put("error", new JSONObject().put("code", -32603).put("message", "Internal error: " + e));
        }
        send(ex, 200, "application/json; charset=utf-8", resp.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object call(Session s, String method, JSONArray p)
            throws RpcError, JSONException, GeneralSecurityException {
        switch (method) {
            case "getInfo": return info();
            case "getSessionId": return s.id;
            case "doLogin": return login(s, p.optString(0), p.optString(1));
            case "requestLoginCredentials": return mailCredentials(p.optString(0));
            case "getBenutzerProgrammList": return programme(user(s));
            case "getMeineKontaktListe": return contacts(user(s));
            case "addKontaktByQRCode": return addByQrCode(user(s), p.optString(0));
            case "getNews": user(s); return news();
            case "getPoI": user(s); return pois();
            case "getDocumentList": user(s); return documents();
            default: throw new RpcError(-32601, "Method not found: " + method);
        }
    }

    private static JSONObject user(Session s) throws RpcError {
        JSONObject a = s.attendee;
        if (a == null) throw new RpcError(3, "not logged in");
        return a;
    }

    private JSONObject info() throws JSONException {
        JSONObject c = data.getJSONObject("conference");
        JSONObject o = new JSONObject().put("name", c.getString("name"))
                .put("startseite", getBaseUrl() + "/startseite.html");
        for (String f : new String[] {"featDocs", "featMyContacts", "featNews", "featPOI"}) o.put(f, c.optBoolean(f));
        return o.put("impressum", new JSONObject(c.getJSONObject("impressum").toString()));
    }

    private boolean login(Session s, String account, String password) throws RpcError {
        JSONObject a = attendee("account", account);
        if (a == null || !a.optString("password").equals(password)) throw new RpcError(1, "Login failed");
        s.attendee = a;
        return true;
    }

    private boolean mailCredentials(String email) throws RpcError, JSONException, GeneralSecurityException {
        JSONObject a = attendee("email", email.trim());
        if (a == null) throw new RpcError(2, "Unknown e-mail address");
        String mail = a.getString("email");
        String hash = encrypt(a.getString("account") + ":" + a.getString("password"),
                mail + data.getJSONObject("conference").getString("name"));
        String link = "emsapp://activate?url=" + enc(getBaseUrl()) + "&email=" + enc(mail) + "&hash=" + enc(hash);
        lastMailLink = link;
        System.out.println("MAIL " + mail + " " + link);
        return true;
    }

    /** Base64(random IV) + Base64(AES-256-CBC/PKCS7 of plain, key = SHA-256(keySource)). */
    private static String encrypt(String plain, String keySource) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keySource.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(iv) + b64.encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private Object programme(JSONObject a) throws JSONException {
        List<JSONObject> own = byIds(a.optJSONArray("events"));
        own.sort(Comparator.comparing(e -> e.optString("datvon") + " " + e.optString("uhrvon")));
        JSONObject out = new JSONObject();
        for (JSONObject e : own) addToDay(out, e.getString("datvon"), event(e));
        JSONArray pub = new JSONArray(), waiting = new JSONArray();
        JSONArray all = data.getJSONArray("events");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optBoolean("public")) pub.put(event(all.getJSONObject(i)));
        }
        for (JSONObject e : byIds(a.optJSONArray("waiting"))) waiting.put(event(e));
        if (out.length() == 0 && pub.length() == 0 && waiting.length() == 0) return new JSONArray();
        return out.put("public", pub).put("waiting", waiting);
    }

    private List<JSONObject> byIds(JSONArray ids) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("events");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (int j = 0; j < all.length(); j++) {
                if (all.getJSONObject(j).getInt("id") == ids.getInt(i)) list.add(all.getJSONObject(j));
            }
        }
        return list;
    }

    private JSONObject event(JSONObject e) throws JSONException {
        JSONObject o = copy(e, new JSONObject(), "titel", "kurztext", "langtext", "sonstiges", "treffpunkt",
                "mapsAddress", "pdf", "datvon", "uhrvon", "datbis", "uhrbis");
        // bild is a file name the app fetches from the programm section; no direct image URL.
        copy(e, o, "bild").put("image", JSONObject.NULL);
        return o.put("programm_id", e.getInt("id"));
    }

    private JSONArray contacts(JSONObject a) throws JSONException {
        JSONArray important = new JSONArray(), own = new JSONArray();
        synchronized (data) {
            for (String acc : strings(a.optJSONArray("important"))) important.put(contact(attendee("account", acc)));
            for (String acc : strings(a.optJSONArray("own"))) own.put(contact(attendee("account", acc)));
        }
        return new JSONArray().put(important).put(own);
    }

    private Object addByQrCode(JSONObject a, String code) throws JSONException {
        JSONObject b = attendee("qrcode", code);
        if (b == null) return false;
        String acc = b.getString("account");
        synchronized (data) {
            if (!acc.equals(a.getString("account")) && !strings(a.optJSONArray("important")).contains(acc)
                    && !strings(a.optJSONArray("own")).contains(acc)) {
                if (a.optJSONArray("own") == null) a.put("own", new JSONArray());
                a.getJSONArray("own").put(acc);
            }
        }
        return contact(b);
    }

    /** What another attendee may see of an attendee: never account, password or QR code. */
    private JSONObject contact(JSONObject b) throws JSONException {
        JSONObject o = new JSONObject();
        if (b == null) return o;
        copy(b, o, "name", "email", "telefon", "mobile", "common_land", "common_kreistext", "langtext");
        if (str(b, "avatar") != null) o.put("avatar", "download.php?section=avatar&name=" + enc(str(b, "avatar")));
        else if (str(b, "image") != null) o.put("image", fileUrl("avatar", str(b, "image")));
        return o;
    }

    private JSONObject news() throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray all = data.getJSONArray("news");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            addToDay(out, n.getString("datum"), copy(n, new JSONObject(), "titel", "nachricht", "pdf_orig_name"));
        }
        return out;
    }

    private JSONArray pois() throws JSONException {
        JSONArray out = new JSONArray(), all = data.getJSONArray("pois");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            JSONObject o = copy(p, new JSONObject(), "name", "kurztext", "langtext", "mapsAddress");
            o.put("image", str(p, "image") == null ? JSONObject.NULL : fileUrl("poi", str(p, "image")));
            copy(p, o, "telefon", "link");
            // Only a POI that belongs to an event has a programm_id.
            out.put(p.has("programm_id") ? o.put("programm_id", p.getInt("programm_id")) : o);
        }
        return out;
    }

    private JSONArray documents() throws JSONException {
        JSONArray out = new JSONArray(), all = data.getJSONArray("documents");
        for (int i = 0; i < all.length(); i++) {
            out.put(copy(all.getJSONObject(i), new JSONObject(), "name", "beschreibung", "file_orig_name"));
        }
        return out;
    }

    // ---- data helpers ----

    private String fileUrl(String section, String name) {
        return getBaseUrl() + "/download.php?section=" + enc(section) + "&name=" + enc(name);
    }

    /** The attendee whose field (e-mail case-insensitively) equals value, or null. */
    private JSONObject attendee(String field, String value) {
        JSONArray all = data.optJSONArray("attendees");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            String v = a == null ? null : str(a, field);
            if (v != null && (field.equals("email") ? v.equalsIgnoreCase(value) : v.equals(value))) return a;
        }
        return null;
    }

    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    /** Copies the fields from src to dst, a missing one as JSON null. */
    private static JSONObject copy(JSONObject src, JSONObject dst, String... fields) throws JSONException {
        for (String f : fields) dst.put(f, src.isNull(f) ? JSONObject.NULL : src.opt(f));
        return dst;
    }

    private static void addToDay(JSONObject days, String day, JSONObject item) throws JSONException {
        if (days.optJSONArray(day) == null) days.put(day, new JSONArray());
        days.getJSONArray(day).put(item);
    }

    private static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optString(i));
        return list;
    }
}
