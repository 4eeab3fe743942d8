/*
 * Local stand-in for the app directory back-end (the /ws/ XML and /json/ JSON web services the
 * app calls) and for the public IP-to-country lookup service (/country). For tests and local
 * runs only. Replies are computed from the request, from catalogue.json and from the state kept
 * here (device registrations, session log). Also serves tiny pages for apps at /site/<id>/...
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public final class BackendServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_CATALOGUE = "stubs/backend/catalogue.json";
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** One device registration for one app. */
    public static final class Registration {
        public final String applicationId, deviceToken, deviceType, messagingService;
        public final Date date;
        public volatile boolean deregistered, unregistered;

        public Registration(String applicationId, String deviceToken, String deviceType, String messagingService, Date date) {
            this.applicationId = applicationId; this.deviceToken = deviceToken; this.deviceType = deviceType;
            this.messagingService = messagingService; this.date = date;
        }
        public boolean isActive() { return !deregistered && !unregistered; }
    }

    /** Registrations made through this server (RegisterDevice), oldest first. */
    public final List<Registration> registrations = new CopyOnWriteArrayList<>();
    /** Registrations listed in the catalogue, dated relative to the last (re)load. */
    public final List<Registration> pastRegistrations = new CopyOnWriteArrayList<>();
    /** The query parameters of each LogSession call, in arrival order. */
    public final List<Map<String, String>> sessionLog = new CopyOnWriteArrayList<>();

    private final String cataloguePath;
    private final Map<String, JsonObject> apps = new LinkedHashMap<>();
    private final Map<String, String> countries = new LinkedHashMap<>();
    private HttpServer server;

    private BackendServer(String cataloguePath) { this.cataloguePath = cataloguePath; }

    /** Starts on 127.0.0.1:port with the catalogue from -Dcatalogue or {@link #DEFAULT_CATALOGUE}. */
    public static BackendServer start(int port) {
        return start(port, System.getProperty("catalogue", DEFAULT_CATALOGUE));
    }

    public static BackendServer start(int port, String cataloguePath) {
        BackendServer b = new BackendServer(cataloguePath);
        b.reset();
        try {
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Reloads the catalogue and forgets registrations and session log entries made since. */
    public synchronized void reset() {
        JsonObject cat;
        try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(cataloguePath)), StandardCharsets.UTF_8)) {
            cat = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read catalogue " + cataloguePath, e);
        }
        apps.clear(); countries.clear(); registrations.clear(); pastRegistrations.clear(); sessionLog.clear();
        for (JsonElement e : cat.getAsJsonArray("apps")) apps.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : cat.getAsJsonObject("countries").entrySet()) countries.put(e.getKey(), e.getValue().getAsString());
        for (JsonElement e : cat.getAsJsonArray("pastRegistrations")) {
            JsonObject o = e.getAsJsonObject();
            Registration r = new Registration(str(o, "applicationId"), str(o, "deviceToken"), "android", "", dated(o, "date"));
            r.deregistered = o.has("deregistered") && o.get("deregistered").getAsBoolean();
            pastRegistrations.add(r);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, String> q = params(ex);
            if (path.startsWith("/site/")) { site(ex, path); return; }
            switch (path.toLowerCase()) {
                case "/json/getappsbyname": appsByName(ex, q); break;
                case "/json/getnewestapps":
                    json(ex, listed().sorted(Comparator.comparing((JsonObject a) -> dated(a, "dateAdded")).reversed())
                            .limit(20).map(a -> item(a, null)).collect(Collectors.toList()));
                    break;
                case "/json/getfeaturedapps":
                    json(ex, listed().filter(a -> a.has("featured") && a.get("featured").getAsBoolean())
                            .map(a -> item(a, null)).collect(Collectors.toList()));
                    break;
                case "/json/gethottestapps": hottest(ex); break;
                case "/json/getapppushnotificationhistory": pushes(ex, q); break;
                case "/json/getconfig": config(ex, q); break;
                case "/json/getmenu": menu(ex, q); break;
                case "/ws/registerdevice": register(ex, q); break;
                case "/ws/unregisterdevice": unregister(ex, q); break;
                case "/json/deregisterdevice": deregister(ex, q); break;
                case "/json/logsession": logSession(ex, q); break;
                case "/country": country(ex); break;
                default: send(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (BadRequest e) {
            send(ex, 400, "text/plain", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- directory lists ----

    private void appsByName(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!q.containsKey("nameStart")) throw new BadRequest("nameStart is required");
        String start = q.get("nameStart").toLowerCase();
        int page = num(q, "page", 0), size = num(q, "pageSize", 20);
        json(ex, listed().filter(a -> str(a, "name").toLowerCase().startsWith(start))
                .sorted(Comparator.comparing((JsonObject a) -> str(a, "name").toLowerCase()))
                .skip((long) page * size).limit(size).map(a -> item(a, null)).collect(Collectors.toList()));
    }

    private void hottest(HttpExchange ex) throws IOException {
        long now = System.currentTimeMillis();
        List<Registration> all = allRegistrations();
        List<Object> out = new ArrayList<>();
        String[] tags = {"Daily", "Weekly", "Monthly"};
        long[] spans = {DAY, 7 * DAY, 30 * DAY};
        for (int i = 0; i < tags.length; i++) {
            Map<String, Set<String>> devices = new HashMap<>();
            for (Registration r : all) {
                JsonObject a = apps.get(r.applicationId);
                if (r.isActive() && a != null && isListed(a) && r.date.getTime() >= now - spans[i])
                    devices.computeIfAbsent(r.applicationId, k -> new HashSet<>()).add(r.deviceToken);
            }
            String tag = tags[i];
            devices.entrySet().stream()
                    .sorted(Comparator.comparing((Map.Entry<String, Set<String>> e) -> -e.getValue().size())
                            .thenComparing(e -> str(apps.get(e.getKey()), "name")))
                    .limit(5).forEach(e -> out.add(item(apps.get(e.getKey()), tag)));
        }
        json(ex, out);
    }

    // ---- one app ----

    private void pushes(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject a = app(q);
        List<JsonObject> list = new ArrayList<>();
        if (a.has("pushes")) for (JsonElement e : a.getAsJsonArray("pushes")) list.add(e.getAsJsonObject());
        list.sort(Comparator.comparing((JsonObject p) -> dated(p, "sentOn")).reversed());
        List<Object> out = new ArrayList<>();
        for (JsonObject p : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Message", str(p, "message"));
            m.put("TargetedModuleId", p.has("targetedModuleId") ? str(p, "targetedModuleId") : "");
            m.put("SentOn", fmt(dated(p, "sentOn")));
            out.add(m);
        }
        json(ex, out);
    }

    private void config(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject a = app(q);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ApplicationId", str(a, "id"));
        m.put("Name", str(a, "name"));
        m.put("Url", str(a, "url"));
        m.put("MenuType", a.has("menuType") ? str(a, "menuType") : "None");
        json(ex, m);
    }

    private void menu(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject a = app(q);
        json(ex, pages(a.has("menu") ? a.getAsJsonArray("menu") : new JsonArray()));
    }

    private static List<Object> pages(JsonArray in) {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : in) {
            JsonObject p = e.getAsJsonObject();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("title", str(p, "title"));
            m.put("url", str(p, "url"));
            m.put("hide", p.has("hide") && p.get("hide").getAsBoolean());
            m.put("moduleId", p.has("moduleId") ? str(p, "moduleId") : null);
            m.put("subPages", pages(p.has("subPages") ? p.getAsJsonArray("subPages") : new JsonArray()));
            out.add(m);
        }
        return out;
    }

    // ---- devices and sessions ----

    private void register(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = q.get("applicationId"), token = q.get("deviceToken");
        boolean ok = !empty(id) && !empty(token) && apps.containsKey(id);
        if (ok) {
            registrations.add(new Registration(id, token, q.getOrDefault("deviceType", ""), q.getOrDefault("messagingService", ""), new Date()));
            System.out.println("RegisterDevice " + id + " " + token);
        }
        xmlBoolean(ex, ok);
    }

    private void unregister(HttpExchange ex, Map<String, String> q) throws IOException {
        String token = q.get("deviceToken");
        boolean found = false;
        for (Registration r : allRegistrations())
            if (!empty(token) && token.equals(r.deviceToken)) { r.unregistered = true; found = true; }
        xmlBoolean(ex, found);
    }

    private void deregister(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject a = app(q);
        String token = required(q, "deviceToken");
        for (Registration r : allRegistrations())
            if (r.applicationId.equals(str(a, "id")) && r.deviceToken.equals(token)) r.deregistered = true;
        json(ex, true);
    }

    private void logSession(HttpExchange ex, Map<String, String> q) throws IOException {
        app(q);
        required(q, "start");
        required(q, "end");
        sessionLog.add(q);
        System.out.println("LogSession " + GSON.toJson(q));
        json(ex, true);
    }

    private List<Registration> allRegistrations() {
        List<Registration> all = new ArrayList<>(pastRegistrations);
        all.addAll(registrations);
        return all;
    }

    // ---- country lookup and sites ----

    private void country(HttpExchange ex) throws IOException {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress().replaceAll("%.*$", "");
        String best = null;
        for (String prefix : countries.keySet())
            if (ip.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", best == null ? "fail" : "success");
        if (best == null) m.put("message", "unknown address");
        else m.put("countryCode", countries.get(best));
        m.put("query", ip);
        json(ex, m);
    }

    private void site(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        JsonObject a = parts.length > 2 ? apps.get(parts[2]) : null;
        if (a == null) { send(ex, 404, "text/plain", "unknown site"); return; }
        if (path.endsWith(".png")) {  // a plain square icon, its colour taken from the app id
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((parts[2].hashCode() & 0xff) / 255f, 0.6f, 0.85f);
            for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
            return;
        }
        String name = esc(str(a, "name"));
        send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>" + esc(path) + "</body></html>");
    }

    // ---- helpers ----

    @SuppressWarnings("serial")
    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) { super(message); }
    }

    private Stream<JsonObject> listed() {
        return apps.values().stream().filter(BackendServer::isListed);
    }

    private static boolean isListed(JsonObject a) { return !a.has("listed") || a.get("listed").getAsBoolean(); }

    private JsonObject app(Map<String, String> q) {
        JsonObject a = apps.get(required(q, "applicationId"));
        if (a == null) throw new BadRequest("unknown applicationId " + q.get("applicationId"));
        return a;
    }

    private static Map<String, Object> item(JsonObject a, String tag) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", str(a, "id"));
        m.put("Name", str(a, "name"));
        m.put("IconUrl", str(a, "iconUrl"));
        m.put("Url", str(a, "url"));
        m.put("DateAdded", fmt(dated(a, "dateAdded")));
        if (tag != null) m.put("Tag", tag);
        return m;
    }

    private static String required(Map<String, String> q, String name) {
        String v = q.get(name);
        if (empty(v)) throw new BadRequest(name + " is required");
        return v;
    }

    private static int num(Map<String, String> q, String name, int dflt) {
        String v = q.get(name);
        try {
            int n = empty(v) ? dflt : Integer.parseInt(v.trim());
            if (n < 0) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " must be a number >= 0");
        }
    }

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private static String str(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** The absolute date under key (UTC, yyyy-MM-dd'T'HH:mm:ss), else now minus minutesAgo/hoursAgo/daysAgo. */
    private static Date dated(JsonObject o, String key) {
        if (o.has(key)) {
            try {
                return format().parse(str(o, key));
            } catch (ParseException e) {
                throw new IllegalStateException("bad date in catalogue: " + o.get(key));
            }
        }
        long age = 0;
        if (o.has("minutesAgo")) age += o.get("minutesAgo").getAsLong() * 60_000L;
        if (o.has("hoursAgo")) age += o.get("hoursAgo").getAsLong() * HOUR;
        if (o.has("daysAgo")) age += o.get("daysAgo").getAsLong() * DAY;
        return new Date(System.currentTimeMillis() - age);
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String fmt(Date d) { return format().format(d); }

    /** The query string parameters (POST requests carry them there too). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null && !raw.isEmpty()) for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            if (!k.isEmpty()) m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(value));
    }

    private static void xmlBoolean(HttpExchange ex, boolean value) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<boolean xmlns=\"http://tempuri.org/\">" + value + "</boolean>");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** Usage: java -Dcatalogue=stubs/backend/catalogue.json backend.BackendServer [port] */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer b = start(port);
        System.out.println("BackendServer (stand-in back-end and IP-country lookup) listening on http://127.0.0.1:"
                + b.port() + "/ with catalogue " + b.cataloguePath);
    }
}
