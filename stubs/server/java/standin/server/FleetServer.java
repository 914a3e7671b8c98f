/*
 * Stand-in for the app's fleet server, run on 127.0.0.1 for the app's tests and tries.
 * It serves by path only (the host is ignored), so the app reaches it once scheme and host of its
 * https URLs are replaced with http://127.0.0.1:<port>. Every answer is computed from the request,
 * the data file and what the server received since it started (kept in memory only).
 */
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

public final class FleetServer {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final String COOKIE = "TDSSESSION";
    private static final List<String> ALERT_STATUSES = List.of("Open", "Resolved", "Closed");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    private static final DateTimeFormatter DAY_IN = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US);
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US);
    private static final DateTimeFormatter HISTORY_IN = DateTimeFormatter.ofPattern("M/d/yyyy H:mm", Locale.US);
    private static final DateTimeFormatter EXPIRY_IN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /** A refused request: HTTP code for plain endpoints, response.status for GWT ones. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** A finished answer for the plain endpoints that do not return JSON (the exports). */
    record Raw(String contentType, String fileName, byte[] body) { }

    /** A GWT answer whose response.message is set. */
    record Gwt(String message, Object data) { }

    record Loc(long id, String name, long companyId, String companyName) { }

    record Msg(long assetId, long time, String text, int type, int status, long expires, String form) { }

    static final class User {
        String id, password, name;
        long objectId, homeLoc, loc;
        boolean expired;
        ZoneId zone;
        Set<String> caps = new LinkedHashSet<>();
        List<Long> companies = new ArrayList<>();
    }

    final class Req {
        final String path;
        final Map<String, List<String>> query;
        final byte[] body;
        final String cookie;
        User user;
        String setCookie;

        Req(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getPath();
            query = parseForm(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            cookie = ex.getRequestHeaders().getFirst("Cookie");
        }

        String p(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        long num(String name) {
            String v = p(name);
            try { return Long.parseLong(v.trim()); } catch (RuntimeException e) { throw new Fail(400, "Bad or missing " + name); }
        }

        Long optNum(String name) {
            String v = p(name);
            return v == null || v.isBlank() ? null : num(name);
        }

        /** The location the request names; it must belong to the user's companies. */
        Loc loc() {
            Loc l = locations.get(num("companyLocationID"));
            if (l == null || !user.companies.contains(l.companyId)) throw new Fail(403, "Location not permitted");
            return l;
        }

        JsonNode json() {
            try { return JSON.readTree(body); } catch (IOException e) { throw new Fail(400, "Body is not JSON"); }
        }

        void need(String capability) {
            if (!user.caps.contains(capability)) throw new Fail(403, "Capability " + capability + " required");
        }
    }

    enum Kind { OPEN, PLAIN, GWT }

    record Route(Kind kind, BiFunction<FleetServer, Req, Object> handler) { }

    private static final Map<String, Route> ROUTES = new HashMap<>();

    static {
        ROUTES.put("/tds-ws-webapp/gwt-portal/authenticationEntry", new Route(Kind.OPEN, FleetServer::authenticate));
        ROUTES.put("/tds-ws-webapp/gwt-portal/resetPassword", new Route(Kind.OPEN, FleetServer::resetPassword));
        ROUTES.put("/tds-ws-webapp/gwt/changeLocation", new Route(Kind.GWT, FleetServer::changeLocation));
        ROUTES.put("/tds-ws-webapp/gwt-portal/getCompanyLocationSelectionTreeMenu", new Route(Kind.GWT, FleetServer::locationTree));
        ROUTES.put("/tds-ws-webapp/gwt/assetGroupsList", new Route(Kind.GWT, FleetServer::assetGroups));
        ROUTES.put("/tds-ws-webapp/hasCapabilities", new Route(Kind.PLAIN, FleetServer::hasCapabilities));
        ROUTES.put("/tds-map/homeview.do", new Route(Kind.PLAIN, FleetServer::homeView));
        ROUTES.put("/tds-map/mobilecurrentcoordinates.do", new Route(Kind.PLAIN, FleetServer::currentCoordinates));
        ROUTES.put("/tds-map/historydata.do", new Route(Kind.PLAIN, FleetServer::history));
        ROUTES.put("/tds-map/geoarealistJSON.do", new Route(Kind.PLAIN, FleetServer::geoAreas));
        ROUTES.put("/tds-map/alertmonitorsummary.do", new Route(Kind.PLAIN, FleetServer::monitorSummary));
        ROUTES.put("/tds-ws-webapp/gwt-portal/alert", new Route(Kind.GWT, FleetServer::alertGet));
        ROUTES.put("/tds-ws-webapp/gwt/alert", new Route(Kind.GWT, FleetServer::alertSave));
        ROUTES.put("/tds-map/messageThreads.do", new Route(Kind.PLAIN, FleetServer::messageThreads));
        ROUTES.put("/tds-map/messageThreadHistory.do", new Route(Kind.PLAIN, FleetServer::messageHistory));
        ROUTES.put("/tds-ws-webapp/gwt/sendTextMessages", new Route(Kind.GWT, FleetServer::sendMessages));
        ROUTES.put("/tds-ws-webapp/gwt-portal/engineStatsReport", new Route(Kind.GWT, FleetServer::engineReport));
        ROUTES.put("/tds-ws-webapp/gwt/engineStats.csv", new Route(Kind.PLAIN, FleetServer::engineCsv));
        ROUTES.put("/tds-ws-webapp/gwt/engineStats.pdf", new Route(Kind.PLAIN, FleetServer::enginePdf));
        ROUTES.put("/tds-map/ws/videoAssetListWithVideoStats", new Route(Kind.PLAIN, FleetServer::videoRange));
        ROUTES.put("/tds-map/ws/videoAssetListForDateWithVideoStats", new Route(Kind.PLAIN, FleetServer::videoForDate));
    }

    private final HttpServer http;
    private final long started = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Long, Loc> locations = new LinkedHashMap<>();
    private final Map<Long, List<Loc>> companyLocations = new LinkedHashMap<>();
    final Map<Long, JsonNode> vehicles = new LinkedHashMap<>();
    private final Map<Long, JsonNode> groups = new LinkedHashMap<>();
    private final List<JsonNode> geoAreas = new ArrayList<>();
    private final List<JsonNode> monitors = new ArrayList<>();
    private final Map<Long, ObjectNode> alerts = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<Long, Long> changedAt = new HashMap<>();
    final JsonNode engine, video, history;

    private FleetServer(int port, Path dataFile) throws IOException {
        JsonNode data = JSON.readTree(dataFile.toFile());
        for (JsonNode c : data.get("companies")) {
            List<Loc> list = new ArrayList<>();
            for (JsonNode l : c.get("locations")) {
                Loc loc = new Loc(l.get("id").asLong(), l.get("name").asText(), c.get("id").asLong(), c.get("name").asText());
                list.add(loc);
                locations.put(loc.id, loc);
            }
            companyLocations.put(c.get("id").asLong(), list);
        }
        for (JsonNode u : data.get("users")) {
            User user = new User();
            user.id = u.get("userid").asText();
            user.password = u.get("password").asText();
            user.name = u.get("name").asText();
            user.objectId = u.get("objectid").asLong();
            user.homeLoc = user.loc = u.get("companyLocationID").asLong();
            user.expired = u.path("passwordExpired").asBoolean(false);
            user.zone = ZoneId.of(u.get("tz").asText());
            u.get("capabilities").forEach(c -> user.caps.add(c.asText()));
            u.get("companyIds").forEach(c -> user.companies.add(c.asLong()));
            users.put(user.id, user);
        }
        data.get("groups").forEach(g -> groups.put(g.get("id").asLong(), g));
        data.get("vehicles").forEach(v -> vehicles.put(v.get("id").asLong(), v));
        data.get("geoAreas").forEach(geoAreas::add);
        data.get("monitors").forEach(monitors::add);
        data.get("alerts").forEach(a -> {
            ObjectNode alert = (ObjectNode) a.deepCopy();
            if (a.hasNonNull("minutesAgo")) alert.put("time", ago(a.get("minutesAgo").asLong()));
            alerts.put(a.get("id").asLong(), alert);
        });
        for (JsonNode m : data.get("messages")) {
            long time = ago(m.get("minutesAgo").asLong());
            messages.add(new Msg(m.get("asset").asLong(), time, m.get("text").asText(), m.get("type").asInt(),
                    m.path("status").asInt(2), time + m.path("expiresMinutes").asLong(120) * 60000L, m.path("form").asText("Notification")));
        }
        engine = data.get("engine");
        video = data.get("video");
        history = data.get("history");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public static FleetServer start(int port, Path dataFile) throws IOException {
        return new FleetServer(port, dataFile);
    }

    public int port() { return http.getAddress().getPort(); }

    /** A vehicle reports a new position now (as its device would); the next answers carry it. */
    public synchronized void report(long assetId, double lat, double lon) {
        ((ObjectNode) vehicles.get(assetId)).put("lat", lat).put("lon", lon);
        changedAt.put(assetId, System.currentTimeMillis());
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
        FleetServer server = start(port, file);
        System.out.println("Fleet stand-in server on http://127.0.0.1:" + server.port() + " with " + file);
    }

    // ---------------------------------------------------------------- transport

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Req req = new Req(ex);
            Route route = ROUTES.get(req.path);
            if (route == null) {
                send(ex, 404, "text/plain", ("No such path " + req.path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object result;
            synchronized (this) {
                if (route.kind != Kind.OPEN) {
                    req.user = sessionUser(req);
                    if (req.user == null) {
                        if (route.kind == Kind.PLAIN) { send(ex, 403, "text/plain", "Login required".getBytes(StandardCharsets.UTF_8)); return; }
                        sendJson(ex, gwt(-401, "Login required", null));
                        return;
                    }
                }
                try {
                    result = route.handler.apply(this, req);
                } catch (Fail f) {
                    if (route.kind == Kind.PLAIN) { send(ex, f.code, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8)); return; }
                    sendJson(ex, gwt(f.code == 403 || f.code == 400 ? -1 : f.code, f.getMessage(), null));
                    return;
                }
            }
            if (req.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", req.setCookie);
            if (result instanceof Raw raw) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + raw.fileName + "\"");
                send(ex, 200, raw.contentType, raw.body);
            } else if (route.kind == Kind.PLAIN) {
                sendJson(ex, JSON.valueToTree(result));
            } else if (result instanceof Gwt g) {
                sendJson(ex, gwt(0, g.message, g.data));
            } else {
                sendJson(ex, gwt(0, null, result));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static ObjectNode gwt(int status, String message, Object data) {
        ObjectNode response = JSON.createObjectNode();
        response.put("status", status);
        response.put("message", message);
        response.set("data", data == null ? null : JSON.valueToTree(data));
        ObjectNode root = JSON.createObjectNode();
        root.set("response", response);
        return root;
    }

    private static void sendJson(HttpExchange ex, JsonNode body) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", JSON.writeValueAsBytes(body));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return map;
    }

    static String encryptedId(User u) { return HexFormat.of().formatHex(u.id.getBytes(StandardCharsets.UTF_8)); }

    /** The session cookie first, then any encryptedUserid parameter naming a signed-in-able user. */
    private User sessionUser(Req req) {
        if (req.cookie != null) {
            for (String part : req.cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return users.get(sessions.get(kv[1]));
            }
        }
        for (String id : req.query.getOrDefault("encryptedUserid", List.of())) {
            try {
                User u = users.get(new String(HexFormat.of().parseHex(id), StandardCharsets.UTF_8));
                if (u != null && !u.expired) return u;
            } catch (IllegalArgumentException ignored) { }
        }
        return null;
    }

    private long ago(long minutes) { return started - minutes * 60000L; }

    private static String text(JsonNode node, String key) {
        JsonNode v = node.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static void putOpt(ObjectNode o, String key, String value) { if (value != null) o.put(key, value); }

    private Loc locOf(JsonNode vehicle) { return locations.get(vehicle.get("loc").asLong()); }

    private List<JsonNode> vehiclesOf(long loc) {
        return vehicles.values().stream().filter(v -> v.get("loc").asLong() == loc).toList();
    }

    /** The vehicle named by the parameter; it must be one of the user's companies' vehicles. */
    private JsonNode vehicleFor(Req req, String param) {
        JsonNode v = vehicles.get(req.num(param));
        if (v == null || !req.user.companies.contains(locOf(v).companyId)) throw new Fail(403, "Asset not permitted");
        return v;
    }

    private static boolean inGroup(JsonNode group, long assetId) {
        for (JsonNode a : group.get("assets")) if (a.asLong() == assetId) return true;
        return false;
    }

    /** The location's vehicles, narrowed to the group when one is named (a group of another location gives none). */
    private List<JsonNode> vehiclesOf(Loc loc, Long groupId) {
        if (groupId == null || groupId == -1 || groupId == 0) return vehiclesOf(loc.id);
        JsonNode g = groups.get(groupId);
        if (g == null || g.get("loc").asLong() != loc.id) return List.of();
        return vehiclesOf(loc.id).stream().filter(v -> inGroup(g, v.get("id").asLong())).toList();
    }

    // ---------------------------------------------------------------- users and locations

    private ObjectNode userObject(User u) {
        Loc loc = locations.get(u.loc);
        ObjectNode o = JSON.createObjectNode();
        o.put("name", u.name);
        o.put("company", loc.companyName);
        o.put("encryptedUserid", encryptedId(u));
        o.put("companyLocation", loc.name);
        o.put("companyLocationID", loc.id);
        o.put("tzInfo", "{\"id\": \"" + u.zone.getId() + "\", \"offsetMinutes\": "
                + ZonedDateTime.now(u.zone).getOffset().getTotalSeconds() / 60 + "}");
        o.put("userId", u.id);
        return o;
    }

    private Object authenticate(Req req) {
        Map<String, List<String>> form = parseForm(new String(req.body, StandardCharsets.UTF_8));
        req.query.forEach(form::putIfAbsent);
        String id = form.getOrDefault("userid", List.of("")).get(0);
        String password = form.getOrDefault("password", List.of("")).get(0);
        User u = users.get(id);
        if (u == null || !u.password.equals(password)) throw new Fail(-1, "Invalid user id or password");
        if (u.expired) throw new Fail(-100, "Password expired");
        String token = HexFormat.of().formatHex(random.generateSeed(16));
        sessions.put(token, u.id);
        u.loc = u.homeLoc;
        req.setCookie = COOKIE + "=" + token + "; Path=/; HttpOnly";
        return userObject(u);
    }

    private Object resetPassword(Req req) {
        JsonNode d = req.json().path("data");
        User u = users.get(d.path("userId").asText(""));
        if (u == null) throw new Fail(-401, "Unknown user");
        if (!u.password.equals(d.path("oldPassword").asText(null))) throw new Fail(-401, "Old password is wrong");
        String neu = d.path("newPassword").asText("");
        if (!neu.equals(d.path("confirmPassword").asText(null))) throw new Fail(-3, "New and confirmed passwords differ");
        if (neu.length() < 6) throw new Fail(-4, "New password is shorter than 6 characters");
        u.password = neu;
        u.expired = false;
        ObjectNode o = JSON.createObjectNode();
        o.put("userId", u.id);
        o.put("passwordChanged", true);
        return o;
    }

    private Object changeLocation(Req req) {
        req.user.loc = req.loc().id;
        return userObject(req.user);
    }

    private Object locationTree(Req req) {
        ArrayNode out = JSON.createArrayNode();
        for (long companyId : req.user.companies) {
            List<Loc> locs = companyLocations.getOrDefault(companyId, List.of());
            if (locs.size() > 1) {
                out.addObject().put("name", locs.get(0).companyName).put("objectid", companyId).put("isFolder", true);
                for (Loc l : locs) out.addObject().put("companyid", companyId).put("name", l.name).put("objectid", l.id).put("isFolder", false);
            } else {
                for (Loc l : locs) out.addObject().put("companyid", companyId).put("name", l.companyName + " - " + l.name).put("objectid", l.id).put("isFolder", false);
            }
        }
        return out;
    }

    private Object assetGroups(Req req) {
        Loc loc = req.loc();
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode g : groups.values()) {
            if (g.get("loc").asLong() == loc.id) out.addObject().put("objectId", g.get("id").asLong()).put("name", g.get("name").asText());
        }
        return out;
    }

    private Object hasCapabilities(Req req) {
        req.loc();
        ArrayNode out = JSON.createArrayNode();
        for (String c : req.query.getOrDefault("capabilities", List.of())) {
            out.addObject().put("capability", c).put("hasCapability", req.user.caps.contains(c));
        }
        return out;
    }

    // ---------------------------------------------------------------- map

    private Object homeView(Req req) {
        Loc loc = req.loc();
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        List<JsonNode> points = new ArrayList<>();
        for (JsonNode v : vehiclesOf(loc.id)) if (v.has("lat")) points.add(v);
        if (points.isEmpty()) {
            for (JsonNode a : geoAreas) if (a.get("loc").asLong() == loc.id) a.get("points").forEach(points::add);
        }
        if (points.isEmpty()) throw new Fail(404, "Location has no positions");
        for (JsonNode p : points) {
            minLat = Math.min(minLat, p.get("lat").asDouble());
            maxLat = Math.max(maxLat, p.get("lat").asDouble());
            minLon = Math.min(minLon, p.get("lon").asDouble());
            maxLon = Math.max(maxLon, p.get("lon").asDouble());
        }
        double pad = 0.005;
        ObjectNode o = JSON.createObjectNode();
        o.put("maxLatitude", round6(maxLat + pad)).put("maxLongitude", round6(maxLon + pad));
        o.put("minLatitude", round6(minLat - pad)).put("minLongitude", round6(minLon - pad));
        o.put("companyLocationId", loc.id);
        return o;
    }

    private static double round6(double d) { return Math.round(d * 1e6) / 1e6; }

    private long lastChange(JsonNode v) {
        long comm = v.has("commMinutesAgo") ? ago(v.get("commMinutesAgo").asLong()) : 0L;
        return Math.max(comm, changedAt.getOrDefault(v.get("id").asLong(), 0L));
    }

    private static boolean inside(JsonNode points, double lat, double lon) {
        boolean in = false;
        int n = points.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double yi = points.get(i).get("lat").asDouble(), xi = points.get(i).get("lon").asDouble();
            double yj = points.get(j).get("lat").asDouble(), xj = points.get(j).get("lon").asDouble();
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    private String geoAreaAt(long loc, double lat, double lon) {
        for (JsonNode a : geoAreas) {
            if (a.get("loc").asLong() == loc && inside(a.get("points"), lat, lon)) return a.get("name").asText();
        }
        return null;
    }

    private Object currentCoordinates(Req req) {
        Loc loc = req.loc();
        Long cutOff = req.optNum("cutOffDate");
        long now = System.currentTimeMillis();
        ZoneId zone = req.user.zone;
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode v : vehiclesOf(loc, req.optNum("assetGroupID"))) {
            long id = v.get("id").asLong();
            ObjectNode o = out.addObject();
            o.put("assetId", (int) id);
            long change = lastChange(v);
            if (cutOff != null && change <= cutOff) { o.put("unchanged", true); continue; }
            o.put("unchanged", false);
            o.put("lastCommMilliseconds", change);
            o.put("assetName", v.get("name").asText());
            if (v.has("lat")) {
                long at = ago(v.get("locMinutesAgo").asLong());
                o.put("locTimestampFormatted", STAMP.format(Instant.ofEpochMilli(at).atZone(zone)));
                o.put("locTimestampSeconds", (int) ((now - at) / 1000));
                o.put("lat", v.get("lat").asDouble()).put("lon", v.get("lon").asDouble());
                o.put("speed", v.get("speed").asDouble()).put("course", v.get("course").asDouble());
                putOpt(o, "geoarea", geoAreaAt(loc.id, v.get("lat").asDouble(), v.get("lon").asDouble()));
            }
            if (v.has("commMinutesAgo")) {
                long at = ago(v.get("commMinutesAgo").asLong());
                o.put("lastCommFormatted", STAMP.format(Instant.ofEpochMilli(at).atZone(zone)));
                o.put("lastCommSeconds", (int) ((now - at) / 1000));
            }
            if (v.has("motionState")) {
                o.put("motionState", v.get("motionState").asInt());
                o.put("motionStateSeconds", (int) ((now - ago(v.get("motionMinutes").asLong())) / 1000));
            }
            long idle = v.path("idleMinutes").asLong(0);
            o.put("idlingSeconds", idle > 0 ? (int) ((now - ago(idle)) / 1000) : 0);
            for (String k : List.of("networkId", "routeName", "runName", "tripCode", "signedInDriverName", "dispatchedDriverName", "address", "city", "state")) {
                putOpt(o, k, text(v, k));
            }
            o.put("dailySummaryFeetTraveled", v.get("feetTraveled").asInt());
            o.put("dailySummaryStops", v.get("stops").asInt());
            o.put("dailySummaryIdlingSeconds", v.get("idlingSeconds").asInt());
            o.put("dailySummaryTravelingSeconds", v.get("travelingSeconds").asInt());
            int total = 0, open = 0;
            for (ObjectNode a : alerts.values()) {
                if (a.get("asset").asLong() != id) continue;
                if (a.has("time") && a.get("time").asLong() < now - 86400000L) continue;
                total++;
                if ("Open".equals(a.get("status").asText())) open++;
            }
            o.put("dailySummaryTotalAlerts", total).put("dailySummaryOpenAlerts", open);
        }
        return out;
    }

    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(f2), x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    private static String compass(double course) {
        return new String[] {"N", "NE", "E", "SE", "S", "SW", "W", "NW"}[(int) Math.round(course / 45) % 8];
    }

    private Object history(Req req) {
        req.need("_AssetHistoryReport");
        JsonNode v = vehicleFor(req, "assetId");
        ZoneId zone = req.user.zone;
        long from, to;
        try {
            from = LocalDateTime.parse(req.p("startDate").trim(), HISTORY_IN).atZone(zone).toInstant().toEpochMilli();
        } catch (RuntimeException e) { throw new Fail(400, "startDate must be MM/dd/yyyy HH:mm"); }
        to = from + req.num("duration") * 60000L;
        long now = System.currentTimeMillis();
        List<JsonNode> pts = new ArrayList<>();
        history.path(v.get("id").asText()).forEach(pts::add);
        pts.sort(Comparator.comparingLong(p -> -p.get(0).asLong()));   // oldest first
        ArrayNode out = JSON.createArrayNode();
        double course = v.path("course").asDouble(0);
        for (int i = 0; i < pts.size(); i++) {
            JsonNode p = pts.get(i);
            double lat = p.get(1).asDouble(), lon = p.get(2).asDouble();
            int speed = p.get(3).asInt();
            if (i + 1 < pts.size()) {
                JsonNode q = pts.get(i + 1);
                if (q.get(1).asDouble() != lat || q.get(2).asDouble() != lon) course = bearing(lat, lon, q.get(1).asDouble(), q.get(2).asDouble());
            }
            long at = now - p.get(0).asLong() * 60000L;
            if (at < from || at >= to) continue;
            String event = p.get(4).asText();
            String when = STAMP.format(Instant.ofEpochMilli(at).atZone(zone));
            String state = !event.isEmpty() ? event + " at " + speed + " mph " + compass(course)
                    : speed > 0 ? "Moving " + speed + " mph " + compass(course) : "Stopped";
            ObjectNode o = out.addObject();
            o.put("lat", lat).put("lon", lon).put("course", course);
            o.put("imgName", !event.isEmpty() ? "images/alertmarker.png" : speed > 0 ? "images/historypoint.png" : "images/stoppoint.png");
            o.put("historyMessage", when + " " + state);
            o.put("popupMessage", v.get("name").asText() + ": " + state + " (" + when + ")");
            if (!event.isEmpty()) o.put("eventName", event);
            putOpt(o, "city", text(v, "city"));
            putOpt(o, "state", text(v, "state"));
        }
        return out;
    }

    private Object geoAreas(Req req) {
        Loc loc = req.loc();
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode a : geoAreas) {
            if (a.get("loc").asLong() != loc.id) continue;
            ObjectNode o = out.addObject();
            o.put("name", a.get("name").asText()).put("description", a.get("description").asText());
            o.put("fillColor", a.get("fillColor").asText()).put("areaType", a.get("areaType").asText());
            o.put("objectid", a.get("objectid").asInt()).put("opacityPercentage", a.get("opacityPercentage").asDouble());
            o.put("categoryId", a.get("categoryId").asLong()).put("hide", a.get("hide").asBoolean());
            o.put("speed", a.get("speed").asText());
            o.set("points", a.get("points"));
        }
        return out;
    }

    // ---------------------------------------------------------------- monitors and alerts

    private JsonNode monitor(long loc, String name) {
        for (JsonNode m : monitors) if (m.get("loc").asLong() == loc && m.get("name").asText().equals(name)) return m;
        return null;
    }

    private Object monitorSummary(Req req) {
        Loc loc = req.loc();
        long now = System.currentTimeMillis();
        ZoneId zone = req.user.zone;
        Set<Long> ids = new LinkedHashSet<>();
        vehiclesOf(loc, req.optNum("assetGroupId")).forEach(v -> ids.add(v.get("id").asLong()));
        List<ObjectNode> rows = new ArrayList<>();
        for (ObjectNode a : alerts.values()) {
            if (!ids.contains(a.get("asset").asLong()) || "Closed".equals(a.get("status").asText())) continue;
            JsonNode v = vehicles.get(a.get("asset").asLong());
            JsonNode m = monitor(loc.id, a.get("monitor").asText());
            long every = m == null ? 15 : m.get("everyMinutes").asLong();
            long next = (now / (every * 60000L) + 1) * every * 60000L;
            ObjectNode o = JSON.createObjectNode();
            o.put("groupName", a.get("monitor").asText());
            o.put("nextCheck", MINUTE.format(Instant.ofEpochMilli(next).atZone(zone)));
            o.put("assetName", v.get("name").asText());
            o.put("priority", String.valueOf(m == null ? 1 : m.get("priority").asInt()));
            o.put("driverName", v.path("signedInDriverName").asText(""));
            o.put("eventDate", a.has("time") ? MINUTE.format(Instant.ofEpochMilli(a.get("time").asLong()).atZone(zone)) : null);
            String status = a.get("status").asText();
            o.put("message", a.get("message").asText() + ("Open".equals(status) ? "" : " [" + status + "]"));
            o.put("alertObjectid", a.get("id").asLong());
            o.put("sortTime", a.path("time").asLong(Long.MAX_VALUE));
            rows.add(o);
        }
        rows.sort(Comparator.comparing((ObjectNode o) -> o.get("groupName").asText())
                .thenComparing(o -> -o.get("sortTime").asLong()));
        rows.forEach(o -> o.remove("sortTime"));
        return rows;
    }

    private ObjectNode alertFor(Req req, long id) {
        Loc loc = req.loc();
        ObjectNode a = alerts.get(id);
        if (a == null || vehicles.get(a.get("asset").asLong()).get("loc").asLong() != loc.id) throw new Fail(-1, "No alert " + id + " at this location");
        return a;
    }

    private Long userObjectId(String userId) { return userId == null ? null : users.get(userId).objectId; }

    private String userName(String userId) { return userId == null ? null : users.get(userId).name; }

    /** Exactly the properties of the app's Alert class, nothing more. */
    private Map<String, Object> alertObject(ObjectNode a, ZoneId zone) {
        JsonNode v = vehicles.get(a.get("asset").asLong());
        Loc loc = locOf(v);
        Long time = a.has("time") ? a.get("time").asLong() : null;
        Long resolved = a.has("resolvedAt") ? a.get("resolvedAt").asLong() : null;
        Long modified = a.has("modifiedAt") ? a.get("modifiedAt").asLong() : null;
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("objectId", a.get("id").asLong());
        o.put("assetId", v.get("id").asLong());
        o.put("driverId", null);
        o.put("modifiedBy", userObjectId(text(a, "modifiedBy")));
        o.put("resolutionBy", userObjectId(text(a, "resolvedBy")));
        o.put("alertTime", time);
        o.put("alertTimeFormatted", time == null ? null : STAMP.format(Instant.ofEpochMilli(time).atZone(zone)));
        o.put("resolutionTimestamp", resolved);
        o.put("resolutionTimestampFormatted", resolved == null ? null : STAMP.format(Instant.ofEpochMilli(resolved).atZone(zone)));
        o.put("modifiedTimestamp", modified);
        o.put("modifiedTimestampFormatted", modified == null ? null : STAMP.format(Instant.ofEpochMilli(modified).atZone(zone)));
        o.put("status", a.get("status").asText());
        o.put("resolution", text(a, "resolution"));
        o.put("modifiedByName", userName(text(a, "modifiedBy")));
        o.put("resolutionByName", userName(text(a, "resolvedBy")));
        o.put("message", a.get("message").asText());
        o.put("assetName", v.get("name").asText());
        o.put("driverName", text(v, "signedInDriverName"));
        o.put("companyLocation", loc.name);
        String place = text(v, "address") == null ? null : text(v, "address") + ", " + text(v, "city") + ", " + text(v, "state");
        o.put("location", place);
        o.put("videoUrl", null);
        o.put("latitude", a.has("lat") ? a.get("lat").asDouble() : v.has("lat") ? v.get("lat").asDouble() : null);
        o.put("longitude", a.has("lon") ? a.get("lon").asDouble() : v.has("lon") ? v.get("lon").asDouble() : null);
        o.put("speed", a.has("speed") ? a.get("speed").asDouble() : v.has("speed") ? v.get("speed").asDouble() : null);
        o.put("course", v.has("course") ? v.get("course").asDouble() : null);
        o.put("overwrite", null);
        o.put("companyLocationFullName", loc.companyName + " - " + loc.name);
        boolean hasVideo = false;
        if (time != null) {
            long day = LocalDate.now(zone).toEpochDay() - Instant.ofEpochMilli(time).atZone(zone).toLocalDate().toEpochDay();
            for (JsonNode r : video.path(v.get("id").asText())) if (r.get(0).asLong() == day && r.get(4).asLong() > 0) hasVideo = true;
        }
        o.put("hasVideo", hasVideo);
        return o;
    }

    private Object alertGet(Req req) {
        req.need("_AlertLog");
        return alertObject(alertFor(req, req.num("alertId")), req.user.zone);
    }

    private Object alertSave(Req req) {
        req.need("_AlertLog");
        JsonNode d = req.json().path("data");
        if (!d.hasNonNull("objectId")) throw new Fail(-1, "data.objectId is required");
        ObjectNode a = alertFor(req, d.get("objectId").asLong());
        String status = d.hasNonNull("status") ? d.get("status").asText() : a.get("status").asText();
        if (!ALERT_STATUSES.contains(status)) throw new Fail(-1, "Unknown alert status " + status);
        long now = System.currentTimeMillis();
        if (!status.equals(a.get("status").asText())) {
            if ("Open".equals(status)) { a.remove("resolvedAt"); a.remove("resolvedBy"); }
            else { a.put("resolvedAt", now); a.put("resolvedBy", req.user.id); }
        }
        a.put("status", status);
        if (d.has("resolution")) a.put("resolution", d.get("resolution").isNull() ? null : d.get("resolution").asText());
        a.put("modifiedAt", now);
        a.put("modifiedBy", req.user.id);
        changedAt.put(a.get("asset").asLong(), now);
        return alertObject(a, req.user.zone);
    }

    // ---------------------------------------------------------------- messages

    private int statusOf(Msg m, long now) {
        if (m.type != 1) return 2;
        long next = Long.MAX_VALUE;   // the next message sent to the same driver ends this one's reply window
        for (Msg o : messages) if (o.assetId == m.assetId && o.type == 1 && o.time > m.time) next = Math.min(next, o.time);
        for (Msg r : messages) if (r.assetId == m.assetId && r.type == 2 && r.time > m.time && r.time < next) return 2;
        return m.status == 4 && now > m.expires ? 1 : m.status;
    }

    private List<Msg> messagesOf(long assetId) {
        return messages.stream().filter(m -> m.assetId == assetId).sorted(Comparator.comparingLong(Msg::time)).toList();
    }

    private Object messageThreads(Req req) {
        req.need("_TextMessaging");
        Loc loc = req.loc();
        long now = System.currentTimeMillis();
        List<ObjectNode> threads = new ArrayList<>();
        for (JsonNode v : vehiclesOf(loc.id)) {
            List<Msg> list = messagesOf(v.get("id").asLong());
            if (list.isEmpty()) continue;
            Msg sent = null;
            for (Msg m : list) if (m.type == 1) sent = m;
            String reply = "";
            for (Msg m : list) if (m.type == 2 && (sent == null || m.time > sent.time)) { reply = m.text; if (sent != null) break; }
            Msg last = list.get(list.size() - 1);
            ObjectNode o = JSON.createObjectNode();
            o.put("assetid", v.get("id").asLong());
            o.put("assetName", v.get("name").asText());
            o.put("threadDate", MINUTE.format(Instant.ofEpochMilli(last.time).atZone(req.user.zone)));
            o.put("threadMessage", sent == null ? "" : sent.text);
            o.put("driverResponse", reply);
            o.put("threadStatus", sent == null ? 2 : statusOf(sent, now));
            o.put("sortTime", last.time);
            threads.add(o);
        }
        threads.sort(Comparator.comparingLong(o -> -o.get("sortTime").asLong()));
        threads.forEach(o -> o.remove("sortTime"));
        return threads;
    }

    private Object messageHistory(Req req) {
        req.need("_TextMessaging");
        Loc loc = req.loc();
        JsonNode v = vehicleFor(req, "assetId");
        if (v.get("loc").asLong() != loc.id) throw new Fail(403, "Asset is not at this location");
        long now = System.currentTimeMillis();
        ArrayNode out = JSON.createArrayNode();
        for (Msg m : messagesOf(v.get("id").asLong())) {
            out.addObject().put("messageDate", MINUTE.format(Instant.ofEpochMilli(m.time).atZone(req.user.zone)))
                    .put("messageText", m.text).put("type", m.type).put("messageStatus", statusOf(m, now));
        }
        return out;
    }

    private Object sendMessages(Req req) {
        req.need("_TextMessaging");
        Loc loc = req.loc();
        JsonNode d = req.json();
        String text = d.path("message").asText("");
        String form = d.path("formName").asText("Notification");
        if (text.isBlank()) throw new Fail(-1, "Message text is empty");
        if (!d.path("assetIds").isArray() || d.get("assetIds").isEmpty()) throw new Fail(-1, "No assetIds");
        long expires;
        try {
            expires = OffsetDateTime.parse(d.path("expirationTimestamp").asText(""), EXPIRY_IN).toInstant().toEpochMilli();
        } catch (RuntimeException e) { throw new Fail(-1, "expirationTimestamp must be yyyy-MM-dd'T'HH:mm:ss.SSSZ"); }
        List<Long> ids = new ArrayList<>();
        for (JsonNode id : d.get("assetIds")) {
            JsonNode v = vehicles.get(id.asLong());
            if (v == null || v.get("loc").asLong() != loc.id) throw new Fail(-1, "Asset " + id.asText() + " is not at this location");
            ids.add(id.asLong());
        }
        long now = System.currentTimeMillis();
        for (long id : ids) messages.add(new Msg(id, now, text, 1, 4, expires, form));
        ObjectNode o = JSON.createObjectNode();
        ids.forEach(o.putArray("assetIds")::add);
        o.put("message", text).put("formName", form).put("expirationTimestamp", expires);
        o.put("expirationTimestampString", MINUTE.format(Instant.ofEpochMilli(expires).atZone(req.user.zone)));
        return o;
    }

    // ---------------------------------------------------------------- engine statistics

    private EngineReport engine(Req req) {
        req.need("_EngineStatsReport");
        Loc loc = req.loc();
        LocalDate start, end;
        try {
            start = LocalDate.parse(req.p("startDate").trim(), DAY_IN);
            end = LocalDate.parse(req.p("endDate").trim(), DAY_IN);
        } catch (RuntimeException e) { throw new Fail(400, "startDate and endDate must be MM/dd/yyyy"); }
        Long assetId = req.optNum("assetId");
        Long groupId = req.optNum("assetGroupId");
        List<JsonNode> selected;
        String selection;
        if (assetId != null && assetId != 0) {
            JsonNode v = vehicles.get(assetId);
            if (v == null || v.get("loc").asLong() != loc.id) throw new Fail(400, "Asset " + assetId + " is not at this location");
            selected = List.of(v);
            selection = v.get("name").asText();
        } else if (groupId != null && groupId != 0) {
            JsonNode g = groups.get(groupId);
            if (g == null || g.get("loc").asLong() != loc.id) throw new Fail(400, "Group " + groupId + " is not at this location");
            selected = vehiclesOf(loc, groupId);
            selection = "group " + g.get("name").asText();
        } else {
            selected = vehiclesOf(loc.id);
            selection = "all assets of " + loc.name;
        }
        return EngineReport.compute(this, selected, selection, start, end, req.user.zone,
                "true".equalsIgnoreCase(req.p("dailyTotals")), "true".equalsIgnoreCase(req.p("hourlyTotals")));
    }

    private Object engineReport(Req req) {
        EngineReport r = engine(req);
        return new Gwt(r.message, r.rows);
    }

    private Object engineCsv(Req req) {
        return new Raw("text/csv;charset=UTF-8", "engine-stats.csv", engine(req).csv().getBytes(StandardCharsets.UTF_8));
    }

    private Object enginePdf(Req req) {
        return new Raw("application/pdf", "engine-stats.pdf", engine(req).pdf());
    }

    // ---------------------------------------------------------------- video

    private LocalDate dayParam(Req req, String name) {
        try { return LocalDate.parse(req.p(name).trim(), DAY_IN); }
        catch (RuntimeException e) { throw new Fail(400, name + " must be MM/dd/yyyy"); }
    }

    private List<JsonNode> videoVehicles(Req req) {
        req.need("_VideoViewer");
        Loc loc = req.loc();
        Long assetId = req.optNum("assetId");
        return vehiclesOf(loc.id).stream()
                .filter(v -> assetId == null || assetId == -1 || v.get("id").asLong() == assetId)
                .sorted(Comparator.comparing(v -> v.get("name").asText())).toList();
    }

    private Object videoRange(Req req) {
        List<JsonNode> list = videoVehicles(req);
        LocalDate from = dayParam(req, "startDate"), to = dayParam(req, "endDate");
        ZoneId zone = req.user.zone;
        LocalDate today = LocalDate.now(zone);
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode v : list) {
            Map<Long, Boolean> days = new TreeMap<>();
            for (JsonNode r : video.path(v.get("id").asText())) days.merge(r.get(0).asLong(), r.get(4).asLong() > 0, Boolean::logicalOr);
            days.forEach((offset, stored) -> {
                LocalDate date = today.minusDays(offset);
                if (date.isBefore(from) || date.isAfter(to)) return;
                out.addObject().put("name", v.get("name").asText()).put("objectid", v.get("id").asLong())
                        .put("videoDate", date.atStartOfDay(zone).toInstant().toEpochMilli()).put("stored", stored);
            });
        }
        return out;
    }

    private Object videoForDate(Req req) {
        List<JsonNode> list = videoVehicles(req);
        LocalDate date = dayParam(req, "videoDate");
        ZoneId zone = req.user.zone;
        long offset = LocalDate.now(zone).toEpochDay() - date.toEpochDay();
        List<ObjectNode> rows = new ArrayList<>();
        for (JsonNode v : list) {
            for (JsonNode r : video.path(v.get("id").asText())) {
                if (r.get(0).asLong() != offset) continue;
                ObjectNode o = JSON.createObjectNode();
                o.put("name", v.get("name").asText()).put("camera", r.get(2).asText()).put("assetId", v.get("id").asLong());
                o.put("cameraId", r.get(1).asLong());
                long hourStart = date.atTime(r.get(3).asInt(), 0).atZone(zone).toInstant().toEpochMilli();
                o.put("epochStart", hourStart);
                o.put("storedSecondsInHour", r.get(4).asLong()).put("videoDate", hourStart).put("stored", r.get(4).asLong() > 0);
                rows.add(o);
            }
        }
        rows.sort(Comparator.comparing((ObjectNode o) -> o.get("name").asText()).thenComparing(o -> o.get("camera").asText())
                .thenComparingLong(o -> o.get("epochStart").asLong()));
        return rows;
    }
}
