// Stand-in for the app's backend server, which can't be had here. It speaks HTTPS on localhost
// with the self-signed certificate in localhost.p12 and keeps its state in memory, so the tests and
// the start can run the app against it and then read what it stored. As graph.localhost it also
// answers Facebook's Graph /me for the accounts in facebook.json.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The server and its state. HTTP is read by hand from an SSL socket rather than through
 * com.sun.net.httpserver, because that server answers 400 to the raw (not URL-encoded) JSON the
 * app puts in its web-page links. One connection carries one request.
 */
public final class StubServer {

    public static final int PORT = 48443;
    public static final String BASE = "https://localhost:" + PORT + "/";
    public static final long GUEST_ID = 95270;
    static final Logger LOG = Logger.getLogger("server");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static StubServer instance;

    public static class User {
        public long id;
        public String mobileNumber, accessToken, pin, registrationType, deviceModel, facebookId;
        public String firstName, lastName, email, rsaId;
        public String homeCountry = "ZA", currentCountry = "ZA", termsAcceptedAt = "";
        public boolean verified;
        public int syncVersion = 1;
        public List<Map<String, Object>> policies = new ArrayList<>();
    }

    public static class Sms {
        public String to, text, pin, sentAt;
    }

    public static class Contact {
        public int id, relationshipTypeId, verified;
        public long userId;
        public String firstName, lastName, email, mobileNumber;
    }

    public static class Emergency {
        public int id, serviceTypeId, serviceProviderId, journeyId;
        public long userId;
        public String eventType, eventSource, entity, lat, lon, backgroundServiceErrors;
        public String createdAt, clearedAt, resolution;
        public Object address;
        public final List<Map<String, Object>> breadcrumbs = new ArrayList<>();
    }

    public static class Journey {
        public int id, journeyTypeId, emergencyId;
        public long userId, startedAtMillis, durationMillis;
        public String plannedDuration, latitude, longitude, startedAt, endedAt;
        public final List<Map<String, Object>> breadcrumbs = new ArrayList<>();
    }

    /** A file a provider page's camera link sent to /api/uploads. */
    public static class Upload {
        public String name;
        public byte[] bytes;
    }

    public static class TestEmergency {
        public long userId;
        public String lat, lon, createdAt;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final List<Sms> sms = new ArrayList<>();
    final List<Contact> contacts = new ArrayList<>();
    final List<Emergency> emergencies = new ArrayList<>();
    final List<Journey> journeys = new ArrayList<>();
    final List<TestEmergency> tests = new ArrayList<>();
    final List<Upload> uploads = new ArrayList<>();
    final Set<String> omittedSyncKeys = new HashSet<>();
    int seq;
    private long clockOffset;

    final Api api = new Api(this);
    private final Pages pages = new Pages(this);
    private final SSLServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private StubServer() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream("/localhost.p12")) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
        reset();
        Thread accept = new Thread(this::acceptLoop, "stub-server-accept");
        accept.setDaemon(true);
        accept.start();
        LOG.info("Stand-in server listening on " + BASE);
    }

    /** Starts the server once per class loader and returns it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in server could not start on port " + PORT, e);
            }
        }
        return instance;
    }

    /** Back to the initial state: the guest and the users Facebook accounts verified earlier, nothing sent or stored, clock not moved. */
    public synchronized void reset() {
        users.clear();
        sms.clear();
        contacts.clear();
        emergencies.clear();
        journeys.clear();
        tests.clear();
        uploads.clear();
        omittedSyncKeys.clear();
        seq = 1000;
        clockOffset = 0;
        User guest = new User();
        guest.id = GUEST_ID;
        users.put(guest.id, guest);
        for (Map<String, Object> account : api.facebookAccounts) {
            if (account.containsKey("mobile_number")) addUser((String) account.get("mobile_number")).facebookId = (String) account.get("id");
        }
    }

    /** Leaves a key out of get_sync_data's answers until the next reset, as a server that dropped it would. */
    public synchronized void omitFromSyncData(String key) {
        omittedSyncKeys.add(key);
    }

    /** Moves the server's clock forward, e.g. past a journey's planned duration. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    String stamp() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(now()), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A verified, signed-in user, for tests that start past the sign-in. */
    public synchronized User addUser(String mobileNumber) {
        User u = new User();
        u.id = ++seq;
        u.mobileNumber = mobileNumber;
        u.verified = true;
        u.accessToken = Api.newToken();
        u.registrationType = "mobile";
        users.put(u.id, u);
        return u;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized User user(long id) {
        return users.get(id);
    }

    public synchronized User user(String mobileNumber) {
        return users.values().stream().filter(u -> mobileNumber.equals(u.mobileNumber)).findFirst().orElse(null);
    }

    public synchronized String currentCountry(long userId) {
        return users.get(userId).currentCountry;
    }

    public synchronized List<Sms> sentSms() {
        return new ArrayList<>(sms);
    }

    /** The PIN of the last SMS sent to that number, or null. */
    public synchronized String lastPin(String mobileNumber) {
        String pin = null;
        for (Sms s : sms) {
            if (s.to.equals(mobileNumber)) pin = s.pin;
        }
        return pin;
    }

    public synchronized List<Contact> contacts(long userId) {
        return contacts.stream().filter(c -> c.userId == userId).collect(Collectors.toList());
    }

    public synchronized List<Emergency> emergencies() {
        return new ArrayList<>(emergencies);
    }

    public synchronized List<Journey> journeys() {
        return new ArrayList<>(journeys);
    }

    public synchronized List<TestEmergency> testEmergencies() {
        return new ArrayList<>(tests);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    // ---- HTTP over the SSL socket ----

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> serve(client));
            } catch (IOException e) {
                LOG.log(Level.WARNING, "accept", e);
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(30000);
            InputStream in = c.getInputStream();
            String line = readLine(in);
            int first = line.indexOf(' '), last = line.lastIndexOf(' ');
            if (first < 0 || last <= first) return;
            String method = line.substring(0, first), target = line.substring(first + 1, last);
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            respond(c.getOutputStream(), route(method, target, headers.get("content-type"), body));
        } catch (IOException e) {
            LOG.fine("connection: " + e);
        }
    }

    /** Returns {status, content type, body bytes}. */
    private Object[] route(String method, String target, String contentType, byte[] body) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? null : target.substring(q + 1);
        try {
            if (method.equals("GET") && path.equals("/")) return text(200, "text/plain", "OK");
            if (method.equals("POST") && path.equals("/api/uploads")) return upload(contentType, body);
            if (method.equals("POST") && path.startsWith("/api/")) {
                String json = Api.toJson(api.call(path.substring(5), formField(body, "request")));
                return json == null ? text(404, "text/plain", "No such service") : text(200, "application/json; charset=utf-8", json);
            }
            if (method.equals("GET") && path.startsWith("/api/webview/")) {
                String html = pages.page(path.substring(13), Pages.request(query));
                return html == null ? text(404, "text/plain", "No such page") : text(200, "text/html; charset=utf-8", html);
            }
            if (method.equals("GET") && path.matches("/v[0-9.]+/me")) {
                byte[] params = String.valueOf(query).getBytes(StandardCharsets.ISO_8859_1);
                // The token is read only from the query string, while Graph also accepts it in an
                // Authorization header, so a header-only request is refused here.
                Map<String, Object> me = api.facebookMe(formField(params, "access_token"), formField(params, "fields"));
                LOG.info("GET " + path + " -> " + (me == null ? "refused" : me.get("id")));
                // The refusal carries only message, type and code, whereas Graph's error object
                // for an invalid token also includes an fbtrace_id.
                return me != null ? text(200, "application/json; charset=utf-8", Api.toJson(me)) : text(400, "application/json; charset=utf-8",
                        Api.toJson(Api.map("error", Api.map("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190))));
            }
            if (method.equals("GET") && path.startsWith("/img/") && path.endsWith(".png")) {
                return new Object[]{200, "image/png", Pages.png(path.substring(5, path.length() - 4))};
            }
            return text(404, "text/plain", "Not found");
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, method + " " + path, e);
            return text(500, "text/plain", String.valueOf(e));
        }
    }

    /** Keeps the file of a multipart form's part "data" and answers with its name and size; an error without one. */
    private synchronized Object[] upload(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at >= 0) {
            String boundary = "--" + contentType.substring(at + 9).replace("\"", "");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                Matcher file = Pattern.compile("name=\"data\"; filename=\"([^\"]*)\"").matcher(part);
                int content = part.indexOf("\r\n\r\n");
                if (!file.find() || content < 0 || !part.endsWith("\r\n")) continue;
                Upload u = new Upload();
                u.name = file.group(1);
                u.bytes = part.substring(content + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                uploads.add(u);
                LOG.info("POST /api/uploads -> success 1 (" + u.name + ", " + u.bytes.length + " bytes)");
                return text(200, "application/json; charset=utf-8", Api.toJson(Api.ok("name", u.name, "size", u.bytes.length)));
            }
        }
        LOG.info("POST /api/uploads -> success 0 (no file)");
        return text(400, "application/json; charset=utf-8",
                Api.toJson(Api.map("success", 0, "error_code", 400, "user_message", "No picture was sent.")));
    }

    private static Object[] text(int status, String type, String body) {
        return new Object[]{status, type, body.getBytes(StandardCharsets.UTF_8)};
    }

    private static void respond(OutputStream out, Object[] r) throws IOException {
        byte[] body = (byte[]) r[2];
        int status = (Integer) r[0];
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : status == 400 ? "Bad Request" : "Server Error";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + r[1]
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String formField(byte[] body, String name) {
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
