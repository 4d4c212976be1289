/*
 * Stand-in for the operator's backend servers, which can't be had here: the web API the app calls
 * under its community hosts (R.string.host, hostNacional, hostEstatal, hostComunidad) and the push
 * server under R.string.host_temporal_GCM. One JDK HttpServer on localhost (port 8089 unless told
 * otherwise) answers each endpoint the app calls, in the JSON shape its callers parse, from the data
 * in backend-data.json next to this file, and records every request so tests can read it back.
 * Web pages are not served.
 *
 * Routes (the link strings in src/main/res/values/strings.xml point here):
 *   GET  /api/comunidades                  CommunitiesLoader
 *   GET  /api/menu                         MenuLoader (sport names in the "language" header's language)
 *   GET  /api/competiciones                CompetitionsLoader
 *   GET  /api/equipos/{competition}        TeamsLoader
 *   GET  /api/eventos/competiciones/{ids}  SubscriptionLoader (ids comma-separated)
 *   POST /api/eventos/equipos              SubscriptionLoader (param id: team ids comma-separated)
 *   GET  /api/evento/{id}                  EventInfoTask
 *   GET  /api/locales                      MarkersLoader
 *   GET  /api/version                      VersionChecker
 *   GET  /api/imagenes, GET /img/{name}    DynamicImageManager (list, then PNG bytes)
 *   POST /api/login                        LoginManager (Username, Password)
 *   POST /api/islogged                     LoginStatusChecker
 *   POST /api/logoff                       LogoffManager
 *   POST /api/token                        TokenLoader (seed)
 *   POST /api/boletos/consulta             BetslipQuery (listaBoletos)
 *   POST /api/boleto                       BetslipScanTask (codBoleto)
 *   POST /api/boletos/cobro                BoletoCollector
 *   POST /api/dispositivo/instalacion      DeviceInfoSender (install)
 *   POST /api/dispositivo/actualizacion    DeviceInfoSender (update)
 *   POST /push/subscribe, /push/unsubscribe, /push/devices
 *                                          SubscriptionManager, GcmRegistrationIntentService
 * Any other path answers 404.
 *
 * A request's params are its query string, plus a POST body that is either one JSON object (each
 * property taken as a string param) or form-encoded. The session of LoginStatusChecker, LogoffManager
 * and TokenLoader is found from the ASP.NET_SessionId / .ASPXAUTH cookies when sent, otherwise from
 * the "deviceId" header of the device that logged in. BoletoCollector posts no betslip code, so the
 * collect request acts on the betslip the same device last queried through /api/boletos/consulta.
 */
package com.fensaren.kirolbet.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    public static final int DEFAULT_PORT = 8089;
    /** Read relative to the working directory (the project root under Maven), or from -Dbackend.data. */
    public static final String DATA_FILE = "stubs/server/com/fensaren/kirolbet/backend/backend-data.json";

    /**
     * A test runner may load this class once per class loader (Robolectric makes one per sandbox): the
     * running server is also kept here, in the JVM's own properties, so a start from another copy of
     * this class takes the port over instead of failing on it.
     */
    private static final String RUNNING = "com.fensaren.kirolbet.backend.running";

    private static HttpServer server;
    private static ExecutorService executor;
    private static int port;

    private static JsonObject data;
    /** Time the data was loaded: the origin of the horas and dias offsets in the data. */
    private static long base;

    private static final List<Recorded> records = new ArrayList<>();
    private static final Map<String, Set<String>> channels = new HashMap<>();
    private static final Map<String, JsonObject> registrations = new HashMap<>();
    private static final Map<String, Session> sessions = new LinkedHashMap<>();
    private static final Map<String, Integer> failedLogins = new HashMap<>();
    private static final Map<String, String> lastQueriedBetslip = new HashMap<>();

    private BackendServer() {
    }

    // ---------------------------------------------------------------- start, stop, state

    /** Starts on -Dbackend.port or 8089; does nothing when already running. */
    public static void start() {
        start(Integer.getInteger("backend.port", DEFAULT_PORT));
    }

    public static synchronized void start(int onPort) {
        if (server != null) {
            return;
        }
        if (data == null) {
            loadData();
        }
        // A copy of this class from another class loader may hold the port; its server, found
        // through the JVM property, is stopped first so that create can bind.
        Object earlier = System.getProperties().get(RUNNING);
        if (earlier instanceof HttpServer) {
            ((HttpServer) earlier).stop(0);
        }
        try {
            // Bound to loopback only; with port 0 the system picks a port, which port() then
            // reports from the bound address.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), onPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in can't listen on port " + onPort, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", BackendServer::handle);
        server.start();
        System.getProperties().put(RUNNING, server);
        port = server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            // remove(key, value) clears the property only while it still names this server, so a
            // copy that took over keeps its entry.
            System.getProperties().remove(RUNNING, server);
            server = null;
        }
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    public static synchronized int port() {
        return port;
    }

    public static String baseUrl() {
        return "http://localhost:" + port();
    }

    /** Reloads the data file and forgets every record, session, channel and registration. */
    public static synchronized void reset() {
        loadData();
        records.clear();
        channels.clear();
        registrations.clear();
        sessions.clear();
        failedLogins.clear();
        lastQueriedBetslip.clear();
    }

    /**
     * The data the answers are computed from, live: a test can change it as the operator would
     * (e.g. publish a new version under "version"). reset() reloads it from the file.
     */
    public static synchronized JsonObject data() {
        if (data == null) {
            loadData();
        }
        return data;
    }

    private static void loadData() {
        File file = new File(System.getProperty("backend.data", DATA_FILE));
        if (!file.isFile()) {
            // Also found when run from a directory below the project root.
            for (File dir = new File("").getAbsoluteFile(); dir != null && !file.isFile(); dir = dir.getParentFile()) {
                // Tries DATA_FILE under the working directory and then under each parent in turn;
                // if none exists, the read below fails on the path tried last, the one under the
                // root.
                file = new File(dir, DATA_FILE);
            }
        }
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in can't read " + file, e);
        }
        // Rounded down to the whole minute: a load at 1,000,059,999 ms gives a base of
        // 1,000,020,000, and an offset of 1.5 hours then lands at 1,005,420,000.
        base = System.currentTimeMillis() / 60000L * 60000L;
    }

    // ---------------------------------------------------------------- what tests read back

    /** Every request received so far, oldest first. */
    public static synchronized List<Recorded> requests() {
        return new ArrayList<>(records);
    }

    /** The requests whose path contains pathPart, oldest first. */
    public static synchronized List<Recorded> requests(String pathPart) {
        List<Recorded> found = new ArrayList<>();
        for (Recorded r : records) {
            if (r.path.contains(pathPart)) {
                found.add(r);
            }
        }
        return found;
    }

    /** The latest request whose path contains pathPart, or null. */
    public static synchronized Recorded lastRequest(String pathPart) {
        List<Recorded> found = requests(pathPart);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Waits up to timeoutMs until at least count requests whose path contains pathPart have been answered. */
    public static synchronized List<Recorded> awaitRequests(String pathPart, int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        List<Recorded> found = requests(pathPart);
        while (found.size() < count && System.currentTimeMillis() < end) {
            try {
                // wait releases the class lock, so handle can record answers in the meantime; its
                // notifyAll wakes this loop, which rechecks the count and the deadline.
                BackendServer.class.wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            found = requests(pathPart);
        }
        return found;
    }

    public static synchronized void clearRequests() {
        records.clear();
    }

    /** The push channels the device is subscribed to now (empty when none). */
    public static synchronized Set<String> channelsOf(String deviceId) {
        Set<String> set = channels.get(deviceId);
        return set == null ? new LinkedHashSet<>() : new LinkedHashSet<>(set);
    }

    /** The last registration posted for the device to /push/devices, or null. */
    public static synchronized JsonObject registrationOf(String deviceId) {
        JsonObject reg = registrations.get(deviceId);
        return reg == null ? null : reg.deepCopy();
    }

    /** The user logged in from the device, or null. */
    public static synchronized String loggedUser(String deviceId) {
        for (Session s : sessions.values()) {
            if (s.deviceId.equals(deviceId)) {
                return s.user.get("Username").getAsString();
            }
        }
        return null;
    }

    /** One request as received, with the answer given. */
    public static final class Recorded {
        public final String method;
        public final String path;
        /** Raw query string, or "". */
        public final String query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final String body;
        /** Query, form and top-level JSON body properties, as strings. */
        public final Map<String, String> params;
        /** The body parsed as JSON, or null when it isn't JSON. */
        public final JsonElement json;
        public int status;
        public String response;

        Recorded(String method, String path, String query, Map<String, String> headers, String body,
                 Map<String, String> params, JsonElement json) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.params = params;
            this.json = json;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The answer parsed as JSON (for JSON answers). */
        public JsonElement responseJson() {
            return JsonParser.parseString(response);
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + " " + body + " -> " + status + " " + response;
        }
    }

    private static final class Session {
        final String id = hex();
        final String aspxAuth = hex() + hex();
        final String tokenSeed = hex();
        final JsonObject user;
        final String deviceId;

        Session(JsonObject user, String deviceId) {
            this.user = user;
            this.deviceId = deviceId;
        }
    }

    private static final class Answer {
        int status;
        String contentType;
        byte[] bytes;
        List<String> cookies = new ArrayList<>();

        static Answer json(int status, JsonElement json) {
            Answer a = new Answer();
            a.status = status;
            a.contentType = "application/json; charset=utf-8";
            a.bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            return a;
        }

        String text() {
            // Non-JSON answers, such as the PNG images, are recorded as a size and type summary
            // instead of their bytes.
            return contentType.startsWith("application/json") ? new String(bytes, StandardCharsets.UTF_8)
                    : "<" + bytes.length + " bytes " + contentType + ">";
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static void handle(HttpExchange ex) throws IOException {
        Recorded r = read(ex);
        Answer a;
        // The answer is computed and recorded under the class lock, so sessions, channels and the
        // live data change one request at a time; the reply is written after the lock is released.
        synchronized (BackendServer.class) {
            try {
                a = answer(r, ex.getRequestHeaders().getFirst("Host"));
            } catch (RuntimeException e) {
                // Any runtime failure while answering becomes a 500 with the exception text, and
                // the request is still recorded.
                a = Answer.json(500, message("error", e.toString()));
            }
            r.status = a.status;
            r.response = a.text();
            records.add(r);
            BackendServer.class.notifyAll();
        }
        for (String cookie : a.cookies) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        ex.getResponseHeaders().set("Content-Type", a.contentType);
        // -1 tells the JDK server that there is no body, which is used for an empty answer.
        ex.sendResponseHeaders(a.status, a.bytes.length == 0 ? -1 : a.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.bytes);
        }
    }

    private static Recorded read(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            // Names are lower-cased, so header("deviceId") finds the app's deviceId header;
            // repeated headers are joined with commas.
            headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(",", h.getValue()));
        }
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(query, params);
        JsonElement json = null;
        String trimmed = body.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                json = JsonParser.parseString(trimmed);
            } catch (RuntimeException notJson) {
                json = null;
            }
        }
        // Only a JSON object becomes params; a JSON array body adds none and is not form-parsed
        // either.
        if (json != null && json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
        } else if (json == null) {
            parseForm(body, params);
        }
        String path = ex.getRequestURI().getPath();
        // A trailing slash is dropped, so /api/menu/ routes as /api/menu; the root path / is left
        // as it is.
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new Recorded(ex.getRequestMethod().toUpperCase(Locale.ROOT), path, query, headers, body, params, json);
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        for (String pair : text.trim().split("&")) {
            int eq = pair.indexOf('=');
            // A pair without = gives the key with an empty value; a later duplicate key replaces
            // the earlier one.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- routes

    private static Answer answer(Recorded r, String hostHeader) {
        String host = "http://" + (hostHeader == null ? "localhost:" + port : hostHeader);
        // The language comes from a non-empty language header, else from the lang param, else it
        // is esp.
        String lang = r.header("language") != null && !r.header("language").isEmpty() ? r.header("language")
                : r.param("lang") != null ? r.param("lang") : "esp";
        String p = r.path;
        boolean get = r.method.equals("GET");
        boolean post = r.method.equals("POST");

        if (get && p.equals("/api/comunidades")) return Answer.json(200, communities(host, lang));
        if (get && p.equals("/api/menu")) return Answer.json(200, menu(lang));
        if (get && p.equals("/api/competiciones")) return Answer.json(200, competitions(host, lang));
        if (get && p.startsWith("/api/equipos/")) return teams(tail(p, "/api/equipos/"));
        if (get && p.startsWith("/api/eventos/competiciones/")) {
            return Answer.json(200, events(ids(tail(p, "/api/eventos/competiciones/")), "IdCompeticion"));
        }
        if (post && p.equals("/api/eventos/equipos")) {
            return Answer.json(200, events(ids(r.param("id")), "IdEquipoCasa", "IdEquipoVisitante"));
        }
        if (get && p.startsWith("/api/evento/")) return event(tail(p, "/api/evento/"));
        if (get && p.equals("/api/locales")) {
            JsonObject o = new JsonObject();
            o.add("locales", data.getAsJsonArray("locales").deepCopy());
            return Answer.json(200, o);
        }
        if (get && p.equals("/api/version")) return Answer.json(200, version(host));
        if (get && p.equals("/api/imagenes")) return Answer.json(200, images());
        if (get && p.startsWith("/img/")) return image(p);
        if (post && p.equals("/api/login")) return login(r, lang);
        if (post && p.equals("/api/islogged")) return isLogged(r);
        if (post && p.equals("/api/logoff")) return logoff(r);
        if (post && p.equals("/api/token")) return token(r);
        if (post && p.equals("/api/boletos/consulta")) return queryBetslips(r);
        if (post && p.equals("/api/boleto")) return scanBetslip(r);
        if (post && p.equals("/api/boletos/cobro")) return collectBetslip(r);
        if (post && (p.equals("/api/dispositivo/instalacion") || p.equals("/api/dispositivo/actualizacion"))) {
            JsonObject o = new JsonObject();
            // insertOk is 1 only when both IdUnico and VersionApp are sent; otherwise it is 0.
            o.addProperty("insertOk", r.param("IdUnico") != null && r.param("VersionApp") != null ? 1 : 0);
            return Answer.json(200, o);
        }
        if (post && (p.equals("/push/subscribe") || p.equals("/push/unsubscribe"))) {
            return channels(r, p.equals("/push/subscribe"));
        }
        if (post && p.equals("/push/devices")) return register(r);
        return Answer.json(404, message("error", "no such endpoint: " + r.method + " " + p));
    }

    private static JsonArray communities(String host, String lang) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("comunidades")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("URL", host);
            c.addProperty("Host", host);
            JsonObject idioma = c.getAsJsonObject("Idioma");
            // A language missing from Idioma gets a copy of the esp texts, so any language the app
            // asks for is present.
            if (!idioma.has(lang)) {
                idioma.add(lang, idioma.get("esp").deepCopy());
            }
            out.add(c);
        }
        return out;
    }

    private static JsonObject menu(String lang) {
        JsonObject m = data.getAsJsonObject("menu").deepCopy();
        JsonArray sports = new JsonArray();
        for (JsonElement e : m.getAsJsonArray("sportList")) {
            JsonObject s = new JsonObject();
            s.addProperty("display", localized(e.getAsJsonObject().get("display"), lang));
            s.addProperty("value", e.getAsJsonObject().get("value").getAsString());
            sports.add(s);
        }
        m.add("sportList", sports);
        return m;
    }

    private static JsonArray competitions(String host, String lang) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("competiciones")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("varios", host + "/Android/" + lang + "/Estadisticas/Competicion/" + c.get("value").getAsString());
            out.add(c);
        }
        return out;
    }

    private static Answer teams(String competition) {
        JsonObject teams = data.getAsJsonObject("equipos");
        if (!teams.has(competition)) {
            return Answer.json(404, message("error", "no such competition: " + competition));
        }
        return Answer.json(200, teams.get(competition).deepCopy());
    }

    private static JsonArray events(List<String> ids, String... fields) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("eventos")) {
            JsonObject ev = e.getAsJsonObject();
            for (String field : fields) {
                // break keeps an event from being added twice when both its home and its away team
                // ids were asked for.
                if (ids.contains(ev.get(field).getAsString())) {
                    out.add(eventJson(ev));
                    break;
                }
            }
        }
        return out;
    }

    private static Answer event(String id) {
        for (JsonElement e : data.getAsJsonArray("eventos")) {
            if (e.getAsJsonObject().get("IdEvento").getAsString().equals(id)) {
                return Answer.json(200, eventJson(e.getAsJsonObject()));
            }
        }
        return Answer.json(404, message("error", "no such event: " + id));
    }

    private static JsonObject eventJson(JsonObject ev) {
        JsonObject o = new JsonObject();
        for (String key : Arrays.asList("IdEvento", "IdCompeticion", "IdEquipoCasa", "IdEquipoVisitante", "Status")) {
            o.add(key, ev.get(key));
        }
        o.addProperty("FechaHoraInicio", netDate(hoursFromBase(ev, "horasInicio")));
        o.add("DescEvento", ev.get("DescEvento"));
        return o;
    }

    private static JsonObject version(String host) {
        JsonObject v = data.getAsJsonObject("version").deepCopy();
        String url = v.get("urlDescarga").getAsString();
        if (url.startsWith("/")) {
            v.addProperty("urlDescarga", host + url);
        }
        return v;
    }

    private static JsonArray images() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("imagenes")) {
            JsonObject img = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("UrlImagen", img.get("UrlImagen"));
            o.add("UrlDestino", img.get("UrlDestino"));
            o.add("Destino", img.get("Destino"));
            o.addProperty("FechaInicio", String.valueOf(base + Math.round(img.get("diasInicio").getAsDouble() * 86400000L)));
            o.addProperty("FechaCaducidad", String.valueOf(base + Math.round(img.get("diasCaducidad").getAsDouble() * 86400000L)));
            out.add(o);
        }
        return out;
    }

    /** A plain PNG in the image's colour, for each image the list names. */
    private static Answer image(String path) {
        for (JsonElement e : data.getAsJsonArray("imagenes")) {
            JsonObject img = e.getAsJsonObject();
            if (img.get("UrlImagen").getAsString().equals(path)) {
                // Every listed image answers the same 320x120 picture, filled with its color entry
                // as read by Color.decode.
                BufferedImage picture = new BufferedImage(320, 120, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = picture.createGraphics();
                g.setColor(Color.decode(img.get("color").getAsString()));
                g.fillRect(0, 0, 320, 120);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try {
                    ImageIO.write(picture, "png", png);
                } catch (IOException io) {
                    throw new IllegalStateException(io);
                }
                Answer a = new Answer();
                a.status = 200;
                a.contentType = "image/png";
                a.bytes = png.toByteArray();
                return a;
            }
        }
        return Answer.json(404, message("error", "no such image: " + path));
    }

    // ---------------------------------------------------------------- users and sessions

    private static Answer login(Recorded r, String lang) {
        String name = r.param("Username") == null ? "" : r.param("Username");
        String password = r.param("Password") == null ? "" : r.param("Password");
        JsonObject user = null;
        for (JsonElement e : data.getAsJsonArray("usuarios")) {
            // There is no break, so with duplicate usernames in the data the last one wins.
            if (e.getAsJsonObject().get("Username").getAsString().equals(name)) {
                user = e.getAsJsonObject();
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("codEmpresa", data.get("codEmpresa").getAsString());
        o.addProperty("url", "/Android/" + lang + "/Inicio");
        if (user == null || !user.get("Password").getAsString().equals(password)) {
            // Failed attempts are counted per name given; a successful login removes the entry, so
            // the next failure counts from 1 again.
            int attempts = failedLogins.merge(name, 1, Integer::sum);
            o.addProperty("loginCode", 3);
            o.addProperty("isLogged", "0");
            o.addProperty("loginMessage", data.get("mensajeLoginIncorrecto").getAsString());
            o.addProperty("numeroIntentosLogin", String.valueOf(attempts));
            o.addProperty("autoLogin", "0");
            return Answer.json(200, o);
        }
        failedLogins.remove(name);
        int code = user.has("loginCode") ? user.get("loginCode").getAsInt() : 0;
        JsonObject validation = new JsonObject();
        validation.add("EstadoUsuario", user.get("EstadoUsuario"));
        JsonObject result = new JsonObject();
        result.add("ValidationResult", validation);
        o.addProperty("loginCode", code);
        o.addProperty("numeroIntentosLogin", "0");
        o.add("loginResult", result);
        if (code == 1) {
            // Known user whose account can't play: no session.
            o.addProperty("isLogged", "0");
            o.addProperty("autoLogin", "0");
            o.add("loginMessage", user.get("loginMessage"));
            return Answer.json(200, o);
        }
        String deviceId = r.header("deviceId") == null ? "" : r.header("deviceId");
        // One session per device: a new login from the same deviceId ends that device's earlier
        // one, and all logins without the header share the empty deviceId.
        sessions.values().removeIf(s -> s.deviceId.equals(deviceId));
        Session session = new Session(user, deviceId);
        sessions.put(session.id, session);
        JsonObject basic = new JsonObject();
        basic.add("CodCli", user.get("CodCli"));
        basic.add("Nombre", user.get("Nombre"));
        result.add("DatosBasicos", basic);
        JsonObject account = new JsonObject();
        account.add("UserName", user.get("Username"));
        account.add("Saldos", balances(user));
        account.add("InfoPromos", user.get("InfoPromos").deepCopy());
        result.add("DatosCuenta", account);
        if (user.has("AceptacionesPendientes")) {
            result.add("AceptacionesPendientes", user.get("AceptacionesPendientes").deepCopy());
        }
        o.addProperty("isLogged", "1");
        o.addProperty("autoLogin", "1");
        o.addProperty("loginMessage", "");
        o.addProperty("sessionId", session.id);
        o.addProperty("aspxAuth", session.aspxAuth);
        o.addProperty("tokenSeed", session.tokenSeed);
        Answer a = Answer.json(200, o);
        a.cookies.add("ASP.NET_SessionId=" + session.id + "; path=/; HttpOnly");
        a.cookies.add(".ASPXAUTH=" + session.aspxAuth + "; path=/; HttpOnly");
        return a;
    }

    private static JsonObject balances(JsonObject user) {
        JsonObject b = new JsonObject();
        double deposit = user.get("SaldoDeposito").getAsDouble();
        double prizes = user.get("SaldoPremios").getAsDouble();
        b.addProperty("SaldoTotal", String.format(Locale.ROOT, "%.2f", deposit + prizes));
        b.addProperty("SaldoDeposito", deposit);
        b.addProperty("SaldoPremios", prizes);
        if (user.has("CarterasSaldosBonos")) {
            b.add("CarterasSaldosBonos", user.get("CarterasSaldosBonos").deepCopy());
        }
        return b;
    }

    /** The session named by the request's cookies, else the one its device logged in. */
    private static Session session(Recorded r) {
        String cookie = r.header("cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) {
                    for (Session s : sessions.values()) {
                        if ((kv[0].equals("ASP.NET_SessionId") && s.id.equals(kv[1]))
                                || (kv[0].equals(".ASPXAUTH") && s.aspxAuth.equals(kv[1]))) {
                            return s;
                        }
                    }
                }
            }
        }
        String deviceId = r.header("deviceId");
        for (Session s : sessions.values()) {
            // Without a deviceId header this compares with null and matches nothing, so a request
            // with neither cookie nor header has no session.
            if (s.deviceId.equals(deviceId)) {
                return s;
            }
        }
        return null;
    }

    private static Answer isLogged(Recorded r) {
        Session s = session(r);
        JsonObject o = new JsonObject();
        o.addProperty("isLogged", s == null ? "0" : "1");
        o.addProperty("userName", s == null ? "" : s.user.get("Username").getAsString());
        o.add("Saldos", s == null ? new JsonObject() : balances(s.user));
        o.add("InfoPromos", s == null ? new JsonArray() : s.user.get("InfoPromos").deepCopy());
        return Answer.json(200, o);
    }

    private static Answer logoff(Recorded r) {
        Session s = session(r);
        if (s != null) {
            sessions.remove(s.id);
        }
        JsonObject o = new JsonObject();
        o.addProperty("logOff", true);
        o.addProperty("sessionEnded", s != null);
        return Answer.json(200, o);
    }

    private static Answer token(Recorded r) {
        String seed = r.param("seed");
        for (Session s : sessions.values()) {
            // Any live session's seed is accepted, and each call gives a fresh random token.
            if (s.tokenSeed.equals(seed)) {
                JsonObject o = new JsonObject();
                o.addProperty("token", "TK" + hex());
                return Answer.json(200, o);
            }
        }
        return Answer.json(401, message("error", "unknown seed"));
    }

    // ---------------------------------------------------------------- betslips

    private static JsonObject betslip(String code) {
        for (JsonElement e : data.getAsJsonArray("boletos")) {
            if (e.getAsJsonObject().get("CodBoleto").getAsString().equals(code)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The betslips asked for in listaBoletos, in the order asked, in the wallet's (KirolPocket) shape. */
    private static Answer queryBetslips(Recorded r) {
        JsonArray asked = JsonParser.parseString(r.param("listaBoletos") == null ? "[]" : r.param("listaBoletos")).getAsJsonArray();
        JsonArray out = new JsonArray();
        String deviceId = r.header("deviceId") == null ? "" : r.header("deviceId");
        // The entry is cleared first, then putIfAbsent keeps the first code found in the list; a
        // query that finds none leaves nothing to collect.
        lastQueriedBetslip.remove(deviceId);
        for (JsonElement e : asked) {
            String code = e.getAsJsonObject().get("codBarras").getAsString();
            JsonObject b = betslip(code);
            if (b == null) {
                JsonObject missing = message("mensaje", data.get("mensajeBoletoNoEncontrado").getAsString());
                missing.addProperty("resultado", "0");
                out.add(missing);
            } else {
                lastQueriedBetslip.putIfAbsent(deviceId, code);
                out.add(walletBetslip(b));
            }
        }
        return Answer.json(200, out);
    }

    private static JsonObject walletBetslip(JsonObject b) {
        JsonObject d = new JsonObject();
        d.add("codBol", b.get("Codigo"));
        d.add("cuota", b.get("Cuota"));
        d.add("eliminado", b.get("Eliminado"));
        d.addProperty("fecha", netDate(hoursFromBase(b, "horasFecha")));
        d.add("hora", b.get("Hora"));
        d.add("importe", b.get("Importe"));
        d.add("numLineas", b.get("NumApuestas"));
        d.add("premio", b.get("Premio"));
        d.add("estado", b.get("SitPremio"));
        d.add("sitCob", b.get("SitCobro"));
        d.add("tipoApuesta", b.get("Tipo"));
        d.addProperty("fechaCierre", netDate(hoursFromBase(b, "horasCierre")));
        for (String key : Arrays.asList("EstadoPayout", "PremioPayout", "CuotaPayout")) {
            if (b.has(key)) {
                d.add(key, b.get(key));
            }
        }
        JsonArray lines = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("Lineas")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("codEve", l.get("CodEve"));
            o.add("descEve", l.get("DescEve"));
            o.add("cuota", l.get("Cuota"));
            o.add("estadoLinea", l.get("CodSit"));
            o.add("codMod", l.get("CodMod"));
            o.add("codPro", l.get("CodPro"));
            o.add("codCat", l.get("codCat"));
            o.add("tipoPro", l.get("TipoPro"));
            o.add("descPro", l.get("DescPro"));
            o.add("descMod", l.get("DescMod"));
            o.add("codLinea", l.get("CodLinea"));
            o.add("resultado", l.get("Resultados"));
            o.addProperty("inicioEvento", netDate(hoursFromBase(l, "horasInicio")));
            o.add("idEquipoLocal", l.get("idEquipoLocal"));
            o.add("idEquipoVisitante", l.get("idEquipoVisitante"));
            o.add("codSubCat", l.get("CodSubcat"));
            for (String key : Arrays.asList("PayoutPosible", "PayoutRealizado", "CuotaPayout", "ModalidadRelacionadaPayout", "ActionPayout")) {
                if (l.has(key)) {
                    o.add(key, l.get(key).deepCopy());
                }
            }
            lines.add(o);
        }
        d.add("lineas", lines);
        JsonObject ticket = new JsonObject();
        ticket.add("datos", d);
        ticket.addProperty("resultado", "1");
        ticket.addProperty("resultadoIntegrity", "0");
        ticket.add("CobroBoletoPermitido", b.get("CobroBoletoPermitido"));
        return ticket;
    }

    /** One betslip by its scanned code, in the shop's (RdoConsultaBoleto) shape. */
    private static Answer scanBetslip(Recorded r) {
        JsonObject b = betslip(r.param("codBoleto"));
        JsonObject o = new JsonObject();
        if (b == null) {
            o.addProperty("IsValid", false);
            o.addProperty("Mensaje", data.get("mensajeBoletoNoEncontrado").getAsString());
            return Answer.json(200, o);
        }
        JsonObject d = new JsonObject();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            if (!e.getKey().startsWith("horas") && !e.getKey().equals("CodBoleto") && !e.getKey().equals("CobroBoletoPermitido")
                    && !e.getKey().equals("Lineas")) {
                d.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        d.addProperty("FechaHora", netDate(hoursFromBase(b, "horasFecha")));
        d.addProperty("FechaCierre", netDate(hoursFromBase(b, "horasCierre")));
        JsonArray lines = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("Lineas")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.remove("horasInicio");
            l.addProperty("inicioEvento", netDate(hoursFromBase(e.getAsJsonObject(), "horasInicio")));
            lines.add(l);
        }
        d.add("Lineas", lines);
        JsonObject result = new JsonObject();
        result.add("datos", d);
        o.addProperty("IsValid", true);
        o.add("RdoConsultaBoleto", result);
        o.add("CobroBoletoPermitido", b.get("CobroBoletoPermitido"));
        return Answer.json(200, o);
    }

    /** Collects a prized, uncollected betslip whose collection is allowed; it stays collected. */
    private static Answer collectBetslip(Recorded r) {
        String code = r.param("codBoleto") != null ? r.param("codBoleto")
                : lastQueriedBetslip.get(r.header("deviceId") == null ? "" : r.header("deviceId"));
        JsonObject b = code == null ? null : betslip(code);
        JsonObject rdo = new JsonObject();
        String prize = b == null ? "" : b.get("SitPremio").getAsString();
        // Only SitPremio 1, 3 or 5 with SitCobro 0 and collection allowed is collected; the live
        // data is changed, so a second collect of the same betslip answers Resultado 0 until
        // reset.
        if (b != null && (prize.equals("1") || prize.equals("3") || prize.equals("5"))
                && b.get("SitCobro").getAsInt() == 0 && b.get("CobroBoletoPermitido").getAsBoolean()) {
            b.addProperty("SitCobro", 1);
            b.addProperty("CobroBoletoPermitido", false);
            rdo.addProperty("Resultado", "1");
            rdo.addProperty("CodBoleto", code);
            rdo.add("Importe", b.get("Premio"));
        } else {
            rdo.addProperty("Resultado", "0");
            rdo.addProperty("Mensaje", b == null ? "Ningún boleto consultado" : "Boleto no cobrable");
        }
        JsonObject o = new JsonObject();
        o.add("RdoCobroBoleto", rdo);
        return Answer.json(200, o);
    }

    // ---------------------------------------------------------------- push server

    private static Answer channels(Recorded r, boolean subscribe) {
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : null;
        if (body == null || !body.has("Channels") || !body.get("Channels").isJsonArray()) {
            return Answer.json(400, message("error", "expected {DeviceId, EnterpriseId, Channels:[...]}"));
        }
        String deviceId = body.has("DeviceId") ? body.get("DeviceId").getAsString() : r.header("deviceId");
        // computeIfAbsent runs for unsubscribe too, so a device that unsubscribes before ever
        // subscribing ends with an empty set.
        Set<String> set = channels.computeIfAbsent(deviceId, k -> new LinkedHashSet<>());
        for (JsonElement c : body.getAsJsonArray("Channels")) {
            if (subscribe) {
                set.add(c.getAsString());
            } else {
                set.remove(c.getAsString());
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("Success", true);
        JsonArray now = new JsonArray();
        for (String c : set) {
            now.add(c);
        }
        o.add("Channels", now);
        return Answer.json(200, o);
    }

    private static Answer register(Recorded r) {
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : null;
        if (body == null || !body.has("RegistrationId")) {
            return Answer.json(400, message("error", "expected {RegistrationId, DeviceType, DeviceId, Enterprise, Language}"));
        }
        // Keyed by the body's DeviceId, else by the deviceId header; a later registration replaces
        // the earlier one.
        registrations.put(body.has("DeviceId") ? body.get("DeviceId").getAsString() : r.header("deviceId"), body.deepCopy());
        JsonObject o = new JsonObject();
        o.addProperty("Success", true);
        return Answer.json(200, o);
    }

    // ---------------------------------------------------------------- helpers

    private static String tail(String path, String prefix) {
        return URLDecoder.decode(path.substring(prefix.length()), StandardCharsets.UTF_8);
    }

    private static List<String> ids(String commaSeparated) {
        List<String> ids = new ArrayList<>();
        if (commaSeparated != null) {
            for (String id : commaSeparated.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return Collections.unmodifiableList(ids);
    }

    private static String localized(JsonElement text, String lang) {
        if (text.isJsonObject()) {
            JsonObject byLang = text.getAsJsonObject();
            return (byLang.has(lang) ? byLang.get(lang) : byLang.get("esp")).getAsString();
        }
        return text.getAsString();
    }

    private static long hoursFromBase(JsonObject o, String key) {
        return base + Math.round(o.get(key).getAsDouble() * 3600000L);
    }

    /** The date form the app's callers parse: "/Date(ms+0100)/". */
    private static String netDate(long millis) {
        // +0100 is fixed text, whatever the machine's time zone.
        return "/Date(" + millis + "+0100)/";
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    private static JsonObject message(String key, String text) {
        JsonObject o = new JsonObject();
        o.addProperty(key, text);
        return o;
    }

    /** Runs the stand-in on its own: java ... BackendServer [port]; stops with the process. */
    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", DEFAULT_PORT));
        System.out.println("backend stand-in on " + baseUrl());
        Thread.currentThread().join();
    }
}
