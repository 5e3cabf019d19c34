/*
 * Stand-in for the payroll server (the app's backend), for tests and manual runs. It is not the
 * real server: a small working replacement on the JDK's HTTP server and Gson, that checks
 * credentials, codes and tokens, looks data up, filters, stores and computes from each request.
 *
 * All data comes from payroll-data.json (class path resource "/payroll-data.json", or a file
 * given on the command line) and is kept in memory as one Gson JsonObject; what the app sends
 * changes it for the rest of the run. Values such as "today+3T09:00" and "now-95m" in the file
 * are turned into real dates when it is loaded (local "yyyy-MM-dd'T'HH:mm:ss" and UTC "...Z").
 *
 * Run it alone (prints its API path and every one-time code it issues):
 *   javac -cp gson-2.8.9.jar -d /tmp/ps stubs/server/java/payrollserver/*.java
 *   java -cp /tmp/ps:stubs/server:gson-2.8.9.jar payrollserver.PayrollServer [port] [data file]
 * Tests: PayrollServer s = PayrollServer.start(0); ... s.getApiPath() ... s.stop();
 *
 * Areas: AuthApi (A: tokens, workspaces, two-factor, company codes), PeopleApi (B: pictures,
 * profiles, employee lists; H: tasks), PayApi (C: pay stubs, D: tax forms, E: uploads),
 * TimeOffApi (F), TimeEntryApi (G), Pdf (hand-written PDF files).
 */
package payrollserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PayrollServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final long ACCESS_SECONDS = 3600;
    static final long REFRESH_SECONDS = 14 * 24 * 3600;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final List<Route> routes = new ArrayList<>();
    private final JsonObject data;
    /** Every request is handled while holding this lock, so handlers never race on the data. */
    final Object lock = new Object();
    final Map<String, Session> accessTokens = new HashMap<>();
    final Map<String, Session> refreshTokens = new HashMap<>();
    final Map<String, OneTimeCode> codes = new HashMap<>();
    final Map<String, byte[]> cdn = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    private volatile String lastCode;

    // ---------------------------------------------------------------- public API

    /** Starts on 127.0.0.1:port (0 = any free port) with the data from the class path resource. */
    public static PayrollServer start(int port) {
        return start(port, null);
    }

    /** Starts with the data from dataFile, or from the class path resource when it is null. */
    public static PayrollServer start(int port, Path dataFile) {
        try {
            return new PayrollServer(port, loadData(dataFile));
        } catch (IOException e) {
            throw new IllegalStateException("Payroll server stand-in could not start: " + e.getMessage(), e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getApiPath() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live in-memory data (what the app stored shows up here). */
    public JsonObject data() {
        return data;
    }

    /** The last one-time or two-factor code issued (null before the first). */
    public String lastCode() {
        return lastCode;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = args.length > 1 ? Paths.get(args[1]) : null;
        PayrollServer server = start(port, file);
        System.out.println("Payroll server stand-in running; API path: " + server.getApiPath());
    }

    // ---------------------------------------------------------------- setup

    private PayrollServer(int port, JsonObject data) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.data = data;
        for (JsonObject emp : all("employees")) {
            String colour = str(emp, "pictureColor");
            if (colour != null && str(emp, "pictureFile") == null) {
                String file = "emp" + intv(emp, "employeeID", 0) + "-0.png";
                cdn.put(file, PeopleApi.solidPng(colour));
                emp.addProperty("pictureFile", file);
            }
        }
        AuthApi.register(this);
        PeopleApi.register(this);
        PayApi.register(this);
        TimeOffApi.register(this);
        TimeEntryApi.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    private static JsonObject loadData(Path file) throws IOException {
        InputStream in = file != null ? Files.newInputStream(file)
                : PayrollServer.class.getResourceAsStream("/payroll-data.json");
        if (in == null) {
            throw new IOException("payroll-data.json is not on the class path; pass a data file");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            return resolveDates(root).getAsJsonObject();
        }
    }

    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?(?:T(\\d\\d):(\\d\\d))?");
    private static final Pattern NOW = Pattern.compile("now([+-]\\d+)([mhd])");

    /** Turns "today[+-N][THH:mm]" into a local date-time and "now[+-N](m|h|d)" into a UTC instant. */
    static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                entry.setValue(resolveDates(entry.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolveDates(a.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            Matcher m = TODAY.matcher(s);
            if (m.matches()) {
                LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                LocalDateTime t = m.group(2) == null ? day.atStartOfDay()
                        : day.atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
                return new JsonPrimitive(local(t));
            }
            m = NOW.matcher(s);
            if (m.matches()) {
                long n = Long.parseLong(m.group(1));
                ChronoUnit unit = m.group(2).equals("m") ? ChronoUnit.MINUTES
                        : m.group(2).equals("h") ? ChronoUnit.HOURS : ChronoUnit.DAYS;
                return new JsonPrimitive(utc(Instant.now().plus(n, unit)));
            }
        }
        return e;
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Reply handle(Call c) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, Pattern pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** Registers a route under /api/; "{}" in the template matches one path segment. */
    void route(String method, String template, boolean auth, Handler handler) {
        StringBuilder regex = new StringBuilder();
        for (String segment : template.split("/")) {
            if (regex.length() > 0) {
                regex.append('/');
            }
            regex.append(segment.equals("{}") ? "([^/]+)" : Pattern.quote(segment));
        }
        routes.add(new Route(method, Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE), auth, handler));
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        String path = "?";
        try {
            path = pctDecode(ex.getRequestURI().getRawPath());
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = dispatch(ex, path, body);
        } catch (ApiError e) {
            reply = Reply.error(e.status, e.getMessage());
            reply.headers.putAll(e.headers);
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
            // a JSON value of the wrong kind (text for a number, a list for an object...)
            reply = Reply.error(400, "The request is not valid: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "An error occurred on the server: " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (IOException e) {
            System.out.println("[payroll-server] could not send reply: " + e);
        } finally {
            ex.close();
        }
        String query = ex.getRequestURI().getRawQuery();
        System.out.println("[payroll-server] " + ex.getRequestMethod() + " " + path
                + (query == null ? "" : "?" + query) + " -> " + reply.status);
    }

    private Reply dispatch(HttpExchange ex, String path, byte[] body) throws Exception {
        if (path.startsWith("/cdn/")) {
            byte[] image = cdn.get(path.substring(5));
            if (image == null) {
                throw new ApiError(404, "No such file.");
            }
            return Reply.bytes("png".equals(PeopleApi.imageType(image)) ? "image/png" : "image/jpeg", image);
        }
        if (!path.startsWith("/api/")) {
            throw new ApiError(404, "Not found.");
        }
        String rel = path.substring(5);
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(rel);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equalsIgnoreCase(ex.getRequestMethod())) {
                continue;
            }
            synchronized (lock) {
                Call call = new Call(this, ex, m, body);
                call.session = sessionFor(ex.getRequestHeaders().getFirst("Authorization"));
                if (route.auth && call.session == null) {
                    throw new ApiError(401, "Authorization has been denied for this request.");
                }
                return route.handler.handle(call);
            }
        }
        throw new ApiError(pathKnown ? 405 : 404, pathKnown ? "The requested method is not supported."
                : "No API resource matches " + rel + ".");
    }

    // ---------------------------------------------------------------- tokens and codes

    /** A signed-in account (for impersonation: the account being impersonated). */
    static final class Session {
        final JsonObject account;
        final String impersonator;
        String accessToken;
        String refreshToken;
        long accessExpires;
        long refreshExpires;

        Session(JsonObject account, String impersonator) {
            this.account = account;
            this.impersonator = impersonator;
        }
    }

    static final class OneTimeCode {
        final String value;
        final String purpose;
        final long expires;

        OneTimeCode(String value, String purpose, long expires) {
            this.value = value;
            this.purpose = purpose;
            this.expires = expires;
        }
    }

    private Session sessionFor(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Session s = accessTokens.get(authorization.substring(7).trim());
        if (s != null && s.accessExpires < System.currentTimeMillis()) {
            accessTokens.remove(s.accessToken);
            return null;
        }
        return s;
    }

    /** Issues a fresh token pair for the session and answers it in the OAuth shape. */
    Reply issueTokens(Session s) {
        if (s.accessToken != null) {
            accessTokens.remove(s.accessToken);
            refreshTokens.remove(s.refreshToken);
        }
        long now = System.currentTimeMillis();
        s.accessToken = randomToken();
        s.refreshToken = randomToken();
        s.accessExpires = now + ACCESS_SECONDS * 1000;
        s.refreshExpires = now + REFRESH_SECONDS * 1000;
        accessTokens.put(s.accessToken, s);
        refreshTokens.put(s.refreshToken, s);
        return Reply.ok(obj("access_token", s.accessToken, "refresh_token", s.refreshToken,
                "token_type", "bearer", "expires_in", ACCESS_SECONDS));
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Makes a new 6-digit code for the account, prints it and remembers it. */
    String issueCode(JsonObject account, String purpose) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(accountKey(account), new OneTimeCode(code, purpose, System.currentTimeMillis() + 10 * 60 * 1000));
        lastCode = code;
        System.out.println("[payroll-server] " + purpose + " code for " + str(account, "username")
                + " (" + str(account, "companyCode") + "): " + code);
        return code;
    }

    /** True (and the code is used up) when code is the account's live code for that purpose. */
    boolean takeCode(JsonObject account, String purpose, String code) {
        OneTimeCode c = codes.get(accountKey(account));
        if (c == null || code == null || !c.purpose.equals(purpose) || c.expires < System.currentTimeMillis()
                || !c.value.equals(code.trim())) {
            return false;
        }
        codes.remove(accountKey(account));
        return true;
    }

    static String accountKey(JsonObject account) {
        return str(account, "companyCode").toUpperCase() + "|" + str(account, "username").toLowerCase();
    }

    String cdnUrl(String file) {
        return "http://127.0.0.1:" + getPort() + "/cdn/" + file;
    }

    // ---------------------------------------------------------------- data look-ups

    JsonArray array(String key) {
        if (!data.has(key) || !data.get(key).isJsonArray()) {
            data.add(key, new JsonArray());
        }
        return data.getAsJsonArray(key);
    }

    List<JsonObject> all(String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(key)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    JsonObject byInt(String key, String field, long value) {
        for (JsonObject o : all(key)) {
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsLong() == value) {
                return o;
            }
        }
        return null;
    }

    JsonObject company(String code) {
        for (JsonObject c : all("companies")) {
            if (code != null && str(c, "companyCode").equalsIgnoreCase(code.trim())) {
                return c;
            }
        }
        return null;
    }

    JsonObject account(String companyCode, String username) {
        for (JsonObject a : all("accounts")) {
            if (username != null && companyCode != null && str(a, "companyCode").equalsIgnoreCase(companyCode.trim())
                    && str(a, "username").equalsIgnoreCase(username.trim())) {
                return a;
            }
        }
        return null;
    }

    JsonObject workspace(long id) {
        return byInt("workspaces", "workspaceID", id);
    }

    JsonObject employee(long id) {
        return byInt("employees", "employeeID", id);
    }

    /** The account's employees, one per workspace, in data order. */
    List<JsonObject> employeesOf(JsonObject account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : all("employees")) {
            if (intv(e, "userID", -1) == intv(account, "userID", -2)) {
                list.add(e);
            }
        }
        return list;
    }

    static String fullName(JsonObject emp) {
        return emp == null ? null : str(emp, "firstName") + " " + str(emp, "lastName");
    }

    /** The employees reporting to manager (directly, or at any depth when indirect is true). */
    List<JsonObject> reports(JsonObject manager, boolean indirect) {
        List<JsonObject> out = new ArrayList<>();
        List<Integer> bosses = new ArrayList<>();
        bosses.add(intv(manager, "employeeID", 0));
        for (int i = 0; i < bosses.size(); i++) {
            for (JsonObject e : all("employees")) {
                if (intv(e, "managerID", -1) == bosses.get(i) && !out.contains(e)) {
                    out.add(e);
                    if (indirect) {
                        bosses.add(intv(e, "employeeID", 0));
                    }
                }
            }
        }
        return out;
    }

    /** True when manager manages employeeID directly, or indirectly if the manager may do that. */
    boolean manages(JsonObject manager, int employeeID) {
        if (!bool(manager, "isManager")) {
            return false;
        }
        for (JsonObject e : reports(manager, bool(manager, "mayManageIndirect"))) {
            if (intv(e, "employeeID", 0) == employeeID) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- JSON helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int intv(JsonObject o, String key, int missing) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? missing : e.getAsInt();
        } catch (RuntimeException notANumber) {
            return missing;
        }
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonObject objAt(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Builds an object from key/value pairs; values go through Gson (null stays JSON null). */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    /** Copies the named keys of o (missing ones as null). */
    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) {
            JsonElement v = o.get(k);
            out.add(k, v == null ? com.google.gson.JsonNull.INSTANCE : v.deepCopy());
        }
        return out;
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    // ---------------------------------------------------------------- dates

    static String local(LocalDateTime t) {
        return t.truncatedTo(ChronoUnit.SECONDS).format(LOCAL);
    }

    static String utc(Instant t) {
        return t.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Reads "yyyy-MM-dd", "yyyy-MM-ddTHH:mm[:ss[.fff]]" with or without a literal trailing Z. */
    static LocalDateTime parseLocal(String s, String what) {
        if (blank(s)) {
            throw new ApiError(400, "The " + what + " is required.");
        }
        String t = s.trim();
        if (t.endsWith("Z") || t.endsWith("z")) {
            t = t.substring(0, t.length() - 1);
        }
        try {
            return t.length() == 10 ? LocalDate.parse(t).atStartOfDay() : LocalDateTime.parse(t);
        } catch (RuntimeException e) {
            throw new ApiError(400, "The " + what + " is not a valid date: " + s);
        }
    }

    /** A true UTC time stamp ("...Z") as a local date-time of this machine's zone. */
    static LocalDateTime parseUtcAsLocal(String s, String what) {
        try {
            return LocalDateTime.ofInstant(Instant.parse(s.trim()), ZoneId.systemDefault());
        } catch (RuntimeException e) {
            return parseLocal(s, what);
        }
    }

    // ---------------------------------------------------------------- text decoding

    /** Decodes %XX sequences (UTF-8); leaves '+' and malformed sequences as they are. */
    static String pctDecode(String s) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
                out.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Form/query decoding: '+' is a space, then %XX. */
    static String formDecode(String s) {
        return s == null ? null : pctDecode(s.replace('+', ' '));
    }

    private static int hex(byte b) {
        return Character.digit((char) b, 16);
    }

    /** Splits a=b&c=d text into raw (still encoded) values. */
    static Map<String, String> rawPairs(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = formDecode(eq < 0 ? pair : pair.substring(0, eq)).trim();
            map.put(key, eq < 0 ? "" : pair.substring(eq + 1));
        }
        return map;
    }

    // ---------------------------------------------------------------- replies and errors

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(JsonElement e) {
            return json(200, e);
        }

        static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body);
        }

        static Reply error(int status, String message) {
            return json(status, obj("message", message));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown by handlers: answered as {status, {"message": ...}} plus any extra headers. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }

        ApiError header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
