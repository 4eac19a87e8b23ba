package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own HTTPS servers (not the real services): one JDK HttpsServer on
 * 127.0.0.1:443 answering every app host from stubs/server/data.json, told apart by the Host header.
 * The hosts file (stubs/hosts) and the trust store made by stubs/make-keys point the app at it.
 * Every answer carries the JDK server's own Date header (this machine's clock, used by the time check).
 *
 * <p>Modes, the request log and the started flag live in the JVM's system properties, so tests in
 * any (Robolectric) class loader share the one running server.
 */
public final class StandInServer {
    public static final String MAINTENANCE = "maintenance";
    public static final String FORCE_UPDATE = "force-update";
    public static final String DOWN = "down";
    public static final String NO_TRANSFER_OPTIONS = "no-transfer-options";
    public static final String FREE_DISABLED = "free-disabled";
    public static final String FREE_HTTP = "free-http";
    /** Header carrying the installation id of telemetry requests. */
    public static final String INSTALLATION_HEADER = "X-Installation-Id";
    private static final String MODE_KEY = "standin.mode";
    private static final String LOG_KEY = "standin.log";
    private static final String STARTED_KEY = "standin.started";
    private static final String SUBSCRIPTIONS = "/api/mobile/v1/subscriptions/";

    private final JSONObject data;
    private final Map<String, JSONObject> servers = new HashMap<>();
    private final Map<String, JSONObject> countries = new HashMap<>();
    private final Map<String, JSONObject> countryOf = new HashMap<>();
    private final Map<String, JSONObject> subscriptions = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, List<JSONObject>> telemetry = new HashMap<>();

    private StandInServer(JSONObject data) throws Exception {
        this.data = data;
        JSONArray list = data.getJSONArray("countries");
        for (int i = 0; i < list.length(); i++) {
            JSONObject country = list.getJSONObject(i);
            countries.put(country.getString("code"), country);
            JSONArray hosts = country.getJSONArray("servers");
            for (int j = 0; j < hosts.length(); j++) {
                servers.put(hosts.getJSONObject(j).getString("id"), hosts.getJSONObject(j));
                countryOf.put(hosts.getJSONObject(j).getString("id"), country);
            }
        }
        JSONArray subs = data.getJSONArray("subscriptions");
        for (int i = 0; i < subs.length(); i++) {
            subscriptions.put(subs.getJSONObject(i).getString("token"), subs.getJSONObject(i));
        }
    }

    /** Starts the server once per JVM; later calls (from any class loader) do nothing. */
    public static void start() throws Exception {
        Properties shared = System.getProperties();
        synchronized (shared) {
            if (shared.get(STARTED_KEY) != null) {
                return;
            }
            shared.put(LOG_KEY, Collections.synchronizedList(new ArrayList<String>()));
            File base = new File(System.getProperty("standin.dir", "stubs/server"));
            StandInServer stub = new StandInServer(new JSONObject(
                    new String(Files.readAllBytes(new File(base, "data.json").toPath()), StandardCharsets.UTF_8)));
            // The key store sits beside the trust store that the build passes to the client.
            File trust = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-trust.p12"));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(trust.getParentFile(), "stub-keys.p12"))) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            // Robolectric puts Conscrypt first among the JVM's providers, after which the JDK's own
            // TLS engine fails to initialise; the server uses Conscrypt whenever it can load.
            SSLContext ssl = Conscrypt.isAvailable()
                    ? SSLContext.getInstance("TLS", Conscrypt.newProvider()) : SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create();
            // Another JVM (another test run) may hold the port: wait up to 20 minutes for it.
            for (int attempt = 0; ; attempt++) {
                try {
                    server.bind(new InetSocketAddress("127.0.0.1", 443), 64);
                    break;
                } catch (BindException busy) {
                    if (attempt == 2400) {
                        throw busy;
                    }
                    Thread.sleep(500);
                }
            }
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stand-in-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/", stub::handle);
            server.start();
            shared.put(STARTED_KEY, server);
        }
    }

    /** Replaces the active modes (none: normal answers). */
    public static void setModes(String... modes) {
        System.setProperty(MODE_KEY, "," + String.join(",", modes) + ",");
    }

    /** Every request so far, as "METHOD host path[?query] id=<installation header> <body>". */
    @SuppressWarnings("unchecked")
    public static List<String> received() {
        List<String> log = (List<String>) System.getProperties().get(LOG_KEY);
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private static boolean mode(String name) {
        return System.getProperty(MODE_KEY, "").contains("," + name + ",");
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (Exception error) {
            send(exchange, 400, "application/json", "{\"message\":\"Bad request\"}");
        }
    }

    @SuppressWarnings("unchecked")
    private void answer(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String installation = exchange.getRequestHeaders().getFirst(INSTALLATION_HEADER);
        String query = exchange.getRequestURI().getRawQuery();
        ((List<String>) System.getProperties().get(LOG_KEY)).add(method + " " + host + " " + path
                + (query == null ? "" : "?" + query) + " id=" + installation + " " + body);
        if (mode(DOWN)) {
            send(exchange, 503, "text/html", "<html><body>503 Service Unavailable</body></html>");
            return;
        }
        route(exchange, host, method, path, body, installation);
    }

    private void route(HttpExchange exchange, String host, String method, String path, String body,
                       String installation) throws Exception {
        if (host.equals("aurora.example") && path.startsWith("/sub/")) {
            JSONObject sub = subscriptions.get(path.substring(5));
            if (sub == null) {
                notFound(exchange);
                return;
            }
            StringBuilder list = new StringBuilder();
            JSONArray configs = subscriptionJson(sub).getJSONArray("configs");
            for (int i = 0; i < configs.length(); i++) {
                list.append(configs.getJSONObject(i).getString("uri")).append('\n');
            }
            send(exchange, 200, "text/plain; charset=utf-8",
                    Base64.getEncoder().encodeToString(list.toString().getBytes(StandardCharsets.UTF_8)));
        } else if ((host.equals("aurora.example") || host.equals("service.example")) && path.startsWith(SUBSCRIPTIONS)) {
            String[] parts = path.substring(SUBSCRIPTIONS.length()).split("/");
            JSONObject sub = subscriptions.get(parts[0]);
            if (sub == null) {
                notFound(exchange);
            } else if (parts.length == 1 && method.equals("GET")) {
                json(exchange, 200, new JSONObject().put("subscription", subscriptionJson(sub)));
            } else if (host.equals("service.example") && parts.length == 2 && parts[1].equals("transfer-options")) {
                json(exchange, 200, new JSONObject().put("countries", transferOptions(sub)));
            } else if (host.equals("service.example") && parts.length == 2 && parts[1].equals("transfer")
                    && method.equals("POST")) {
                transfer(exchange, sub, new JSONObject(body));
            } else {
                notFound(exchange);
            }
        } else if (host.equals("service.example") && path.startsWith("/api/mobile/v1/telemetry/")) {
            telemetry(exchange, method, path, body, installation);
        } else if (host.equals("vpn-service.example") && path.equals("/api/mobile/v1/free-service")) {
            String token = null;
            for (JSONObject sub : subscriptions.values()) {
                if (sub.optBoolean("free")) {
                    token = sub.getString("token");
                }
            }
            boolean enabled = token != null && !mode(FREE_DISABLED);
            json(exchange, 200, new JSONObject().put("enabled", enabled)
                    .put("subscription_url", enabled ? (mode(FREE_HTTP) ? "http" : "https") + "://aurora.example/sub/" + token : "")
                    .put("updated_at", "2026-12-01T00:00:00Z").put("cache_ttl_seconds", 300));
        } else if (host.equals("vpnservice.example") && path.equals("/api/public/v1/apps/android/version")) {
            JSONObject version = new JSONObject(data.getJSONObject("version").toString());
            version.put("maintenance", mode(MAINTENANCE)).put("force_update", mode(FORCE_UPDATE));
            if (mode(FORCE_UPDATE)) {
                version.put("latest_version_code", version.getInt("latest_version_code") + 1).put("latest_version_name", "1.2");
            }
            json(exchange, 200, version);
        } else if (host.equals("vpnservice.example") && path.equals("/api/public/v1/app-statistics")) {
            JSONObject stats = data.getJSONObject("statistics");
            json(exchange, 200, new JSONObject().put("statistics", new JSONObject()
                    .put("active_users", stats.getLong("active_users"))
                    .put("traffic", new JSONObject().put("download_bytes", stats.getLong("download_bytes"))
                            .put("upload_bytes", stats.getLong("upload_bytes")))));
        } else if (host.equals("vpnservice.example") && path.equals("/api/public/v1/ip")) {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            JSONObject country = countries.get(data.getJSONObject("addresses").optString(ip));
            json(exchange, 200, new JSONObject().put("ip", ip)
                    .put("country_code", country == null ? "" : country.getString("code").toUpperCase(Locale.US))
                    .put("country", country == null ? "" : country.getString("name")));
        } else if (host.equals("www.gstatic.com") && path.equals("/generate_204")) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            notFound(exchange);
        }
    }

    /** Every country with a usable server, those the subscription already holds marked unavailable. */
    private JSONArray transferOptions(JSONObject sub) throws Exception {
        JSONArray result = new JSONArray();
        if (mode(NO_TRANSFER_OPTIONS)) {
            return result;
        }
        List<String> held = new ArrayList<>();
        JSONArray ids = sub.getJSONArray("servers");
        for (int i = 0; i < ids.length(); i++) {
            held.add(countryOf.get(ids.getString(i)).getString("code"));
        }
        JSONArray all = data.getJSONArray("countries");
        for (int i = 0; i < all.length(); i++) {
            JSONObject country = all.getJSONObject(i);
            JSONArray options = new JSONArray();
            JSONArray hosts = country.getJSONArray("servers");
            for (int j = 0; j < hosts.length(); j++) {
                JSONObject server = hosts.getJSONObject(j);
                options.put(new JSONObject().put("id", server.getString("id")).put("name", server.getString("name"))
                        .put("available", server.optBoolean("available", true)));
            }
            result.put(new JSONObject().put("code", country.getString("code")).put("name", country.getString("name"))
                    .put("available", !held.contains(country.getString("code"))).put("servers", options));
        }
        return result;
    }

    /** Issues a new token holding the chosen server first, then the country's other usable servers. */
    private void transfer(HttpExchange exchange, JSONObject sub, JSONObject request) throws Exception {
        String serverId = request.optString("server_id");
        JSONObject server = servers.get(serverId);
        JSONObject country = countryOf.get(serverId);
        boolean offered = false;
        JSONArray options = transferOptions(sub);
        for (int i = 0; i < options.length(); i++) {
            offered |= options.getJSONObject(i).getBoolean("available")
                    && options.getJSONObject(i).getString("code").equals(request.optString("country_code"));
        }
        if (server == null || !offered || !server.optBoolean("available", true)
                || !country.getString("code").equals(request.optString("country_code"))) {
            json(exchange, 422, new JSONObject().put("message", "This country or server is not available for transfer"));
            return;
        }
        JSONArray held = new JSONArray().put(server.getString("id"));
        JSONArray hosts = country.getJSONArray("servers");
        for (int i = 0; i < hosts.length(); i++) {
            JSONObject other = hosts.getJSONObject(i);
            if (!other.getString("id").equals(serverId) && other.optBoolean("available", true)) {
                held.put(other.getString("id"));
            }
        }
        String token = UUID.randomUUID().toString();
        JSONObject issued = new JSONObject(sub.toString()).put("token", token).put("servers", held);
        subscriptions.put(token, issued);
        json(exchange, 200, new JSONObject().put("new_uuid", token)
                .put("subscription_url", "https://aurora.example/sub/" + token)
                .put("subscription", subscriptionJson(issued)));
    }

    /** Keeps each installation's events; DELETE of the installation erases them. */
    private void telemetry(HttpExchange exchange, String method, String path, String body, String installation)
            throws Exception {
        if (installation == null || installation.isEmpty()) {
            json(exchange, 400, new JSONObject().put("message", "Missing " + INSTALLATION_HEADER));
            return;
        }
        synchronized (telemetry) {
            if (method.equals("DELETE") && path.endsWith("/installation")) {
                List<JSONObject> removed = telemetry.remove(installation);
                json(exchange, 200, new JSONObject().put("deleted", removed == null ? 0 : removed.size()));
            } else if (method.equals("POST")) {
                telemetry.computeIfAbsent(installation, k -> new ArrayList<>()).add(new JSONObject(body));
                json(exchange, 202, new JSONObject().put("accepted", true));
            } else {
                notFound(exchange);
            }
        }
    }

    private JSONObject subscriptionJson(JSONObject sub) throws Exception {
        String token = sub.getString("token");
        long used = sub.getLong("used_bytes");
        long total = sub.getLong("total_bytes");
        JSONArray configs = new JSONArray();
        JSONArray ids = sub.getJSONArray("servers");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject server = servers.get(ids.getString(i));
            JSONObject country = countryOf.get(ids.getString(i));
            String name = country.getString("name") + " " + server.getString("name");
            configs.put(new JSONObject().put("id", server.getString("id")).put("name", name)
                    .put("country", country.getString("name")).put("country_code", country.getString("code").toUpperCase(Locale.US))
                    .put("flag", country.getString("code")).put("uri", configUri(server, token, name)));
        }
        return new JSONObject().put("uuid", token).put("display_name", sub.getString("display_name"))
                .put("plan", sub.getString("plan")).put("subscription_url", "https://aurora.example/sub/" + token)
                .put("expires_at", sub.getString("expires_at"))
                .put("traffic", new JSONObject().put("used_bytes", used).put("total_bytes", total)
                        .put("remaining_bytes", total < 0 ? -1 : Math.max(0, total - used)).put("reset_at", sub.getString("reset_at")))
                .put("configs", configs);
    }

    /** A share link of the server's protocol whose user id is derived from the token. */
    private static String configUri(JSONObject server, String token, String name) throws Exception {
        String id = UUID.nameUUIDFromBytes((token + server.getString("id")).getBytes(StandardCharsets.UTF_8)).toString();
        String host = server.getString("host");
        int port = server.getInt("port");
        String fragment = "#" + name.replace(" ", "%20");
        Base64.Encoder base64 = Base64.getEncoder();
        switch (server.getString("protocol")) {
            case "vmess":
                return "vmess://" + base64.encodeToString(new JSONObject().put("v", "2").put("ps", name).put("add", host)
                        .put("port", String.valueOf(port)).put("id", id).put("aid", "0").put("net", "ws").put("path", "/ws")
                        .put("host", host).put("tls", "tls").put("sni", host).toString().getBytes(StandardCharsets.UTF_8));
            case "trojan":
                return "trojan://" + id + "@" + host + ":" + port + "?security=tls&sni=" + host + "&type=tcp" + fragment;
            case "ss":
                return "ss://" + base64.encodeToString(("chacha20-ietf-poly1305:" + id).getBytes(StandardCharsets.UTF_8))
                        + "@" + host + ":" + port + fragment;
            default:
                return "vless://" + id + "@" + host + ":" + port + "?encryption=none&security=tls&sni=" + host
                        + "&type=ws&host=" + host + "&path=%2Fws" + fragment;
        }
    }

    private static void notFound(HttpExchange exchange) throws Exception {
        json(exchange, 404, new JSONObject().put("message", "Not found"));
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws Exception {
        send(exchange, status, "application/json", body.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
