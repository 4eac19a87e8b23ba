/*
 * Talks to a subscription transfer API over HTTP, listing the countries and servers a subscription
 * can move to and then requesting the move. Both public operations run on a shared cached thread
 * pool and call their callback on that worker thread, not on the caller's thread. options fetches
 * and filters the choices into Country and Server objects. transfer posts the chosen pair and
 * turns the reply into a TransferResult through parseTransferResponse. If the request or the
 * parsing fails, transfer polls the subscription through recoverTransfer to detect a move that
 * went through anyway.
 */
package Ixlebex.work.data;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-instance state, so every instance shares the static executor and the fixed API
 * root.
 */
public final class ServiceCountryRepository {

    private static final String TAG = "ServiceTransfer";
    private static final String API_ROOT = "https://service.example/api/mobile/v1/subscriptions/";
    /**
     * The limit applies to the connect and the read separately, so one request can wait about
     * twenty seconds before failing, and recovery can make three such requests.
     */
    private static final int REQUEST_TIMEOUT_MS = 10_000;
    /**
     * A cached pool starts threads on demand with no upper bound and lets idle ones expire, so
     * each call gets a worker without queueing behind earlier calls.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();

    public interface OptionsCallback {
        void onSuccess(List<Country> countries);
        void onError(Exception error);
    }

    public interface TransferCallback {
        void onSuccess(TransferResult result);
        void onError(Exception error);
    }

    /**
     * Lets callers tell a reply with nothing usable in it apart from a network or format failure.
     */
    public static final class NoTransferOptionsException extends Exception {
        public NoTransferOptionsException() {
            super("No alternative country or server is available for this service");
        }
    }

    public static final class Country {
        public final String code;
        public final String name;
        public final String flag;
        public final List<Server> servers;

        public Country(String code, String name, String flag, List<Server> servers) {
            this.code = code;
            this.name = name;
            this.flag = flag;
            // Copies the list before wrapping it, so later changes to the caller's list do not
            // reach this country and the exposed list rejects modification.
            this.servers = Collections.unmodifiableList(new ArrayList<>(servers));
        }

        /**
         * Returns only the display name, so anything that renders these objects through toString
         * shows the name rather than the code.
         */
        @Override public String toString() { return name; }
    }

    public static final class Server {
        public final String id;
        public final String name;

        public Server(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public String toString() { return name; }
    }

    public static final class TransferResult {
        public final String previousUuid;
        public final String newUuid;
        public final String subscriptionUrl;
        public final SubscriptionRepository.Subscription subscription;

        public TransferResult(String previousUuid, String newUuid,
                              String subscriptionUrl,
                              SubscriptionRepository.Subscription subscription) {
            this.previousUuid = previousUuid;
            this.newUuid = newUuid;
            this.subscriptionUrl = subscriptionUrl;
            this.subscription = subscription;
        }
    }

    public void options(String currentUrlOrToken, OptionsCallback callback) {
        IO.execute(() -> {
            try {
                String token = SubscriptionRepository.subscriptionToken(currentUrlOrToken);
                // The token from the input is placed directly in the request path.
                JSONObject response = request("GET", API_ROOT + token + "/transfer-options", null);
                JSONArray countries = response.optJSONArray("countries");
                // Countries may sit at the top level or under a "transfer" object, and the
                // top-level array wins when both exist.
                if (countries == null
                        && response.optJSONObject("transfer") != null) {
                    countries =
                            response.optJSONObject("transfer")
                                    .optJSONArray("countries");
                }
                if (countries == null) {
                    throw new IllegalStateException(
                            "Transfer API returned no countries");
                }
                List<Country> parsed = new ArrayList<>();
                for (int i = 0; i < countries.length(); i++) {
                    JSONObject rawCountry = countries.optJSONObject(i);
                    // Non-object entries are skipped, and a missing "available" key counts as
                    // available, so only an explicit false hides a country.
                    if (rawCountry == null
                            || !rawCountry.optBoolean("available", true)) {
                        continue;
                    }
                    // The fallback key is used only when "code" is absent, so a present but empty
                    // "code" yields an empty code and the country is dropped below.
                    String code = rawCountry.optString(
                            "code", rawCountry.optString(
                                    "country_code", "")).toLowerCase(Locale.US);
                    String name = rawCountry.optString("name", rawCountry.optString("country", "")).trim();
                    JSONArray rawServers = rawCountry.optJSONArray("servers");
                    List<Server> servers = new ArrayList<>();
                    if (rawServers != null) {
                        for (int j = 0; j < rawServers.length(); j++) {
                            JSONObject rawServer = rawServers.optJSONObject(j);
                            if (rawServer == null
                                    || !rawServer.optBoolean(
                                            "available", true)) {
                                continue;
                            }
                            String serverId = rawServer.optString("id", rawServer.optString("server_id", "")).trim();
                            // The name falls back to "display_name" and then to the id, so a
                            // server with only an id still shows something.
                            String serverName = rawServer.optString("name", rawServer.optString("display_name", serverId)).trim();
                            // Servers without an id are dropped because transfer sends server.id
                            // as the chosen server.
                            if (!serverId.isEmpty()) {
                                servers.add(new Server(serverId, serverName));
                            }
                        }
                    }
                    // A country is kept only with a code, a name and at least one usable server,
                    // so a country whose servers are all unavailable disappears.
                    if (!code.isEmpty()
                            && !name.isEmpty()
                            && !servers.isEmpty()) {
                        parsed.add(
                                new Country(
                                        code, name,
                                        rawCountry.optString(
                                                "flag", code)
                                                .toLowerCase(Locale.US),
                                        servers));
                    }
                }
                if (parsed.isEmpty()) {
                    throw new NoTransferOptionsException();
                }
                // If onSuccess itself throws, the catch below passes that exception to onError, so
                // a callback can receive both calls.
                callback.onSuccess(
                        Collections.unmodifiableList(parsed));
            } catch (Exception exception) {
                callback.onError(exception);
            }
        });
    }

    public void transfer(String currentUrlOrToken, Country country, Server server,
                         TransferCallback callback) {
        IO.execute(() -> {
            try {
                String previousUuid = SubscriptionRepository.subscriptionToken(currentUrlOrToken);
                JSONObject body = new JSONObject()
                        .put("country_code", country.code)
                        .put("server_id", server.id);
                JSONObject response;
                try {
                    // On failure the same old token is used for the lookup, because a reply that
                    // never arrived carries no new uuid.
                    response = request("POST", API_ROOT + previousUuid + "/transfer", body.toString());
                } catch (Exception startException) {
                    // The transfer may have gone through even though the request failed
                    TransferResult recovered = recoverTransfer(previousUuid, previousUuid, country.code);
                    if (recovered != null) {
                        callback.onSuccess(recovered);
                        return;
                    }
                    // When recovery finds nothing, the original request error goes to the outer
                    // catch, which logs it and reports it through onError.
                    throw startException;
                }
                try {
                    callback.onSuccess(parseTransferResponse(previousUuid, response));
                } catch (Exception parseException) {
                    String newUuid = responseUuid(response);
                    // Example: a reply with "new_uuid" set to abc but unusable subscription data
                    // makes recovery poll abc rather than the old token.
                    String lookupUuid = newUuid.isEmpty() ? previousUuid : newUuid;
                    TransferResult recovered = recoverTransfer(previousUuid, lookupUuid, country.code);
                    if (recovered != null) {
                        callback.onSuccess(recovered);
                        return;
                    }
                    throw parseException;
                }
            } catch (Exception exception) {
                // safeMessage falls back to the exception's class name, so the log never ends in
                // an empty or null message.
                Log.e(TAG, "Country transfer failed: " + safeMessage(exception));
                callback.onError(exception);
            }
        });
    }

    /**
     * Picks the subscription URL from the first non-empty of three reply fields and otherwise
     * builds one from the new uuid. It then gets configs from the reply itself when present and
     * otherwise fetches them from the normalized URL.
     */
    public static TransferResult parseTransferResponse(String previousUuid, JSONObject response)
            throws IOException, URISyntaxException, JSONException {
        JSONObject subscriptionObject = response.optJSONObject("subscription");
        String newUuid = responseUuid(response);
        String returnedUrl = firstNonEmpty(
                response.optString("subscription_url", ""),
                response.optString("new_subscription_url", ""),
                subscriptionObject != null
                        ? subscriptionObject.optString("subscription_url", "")
                        : ""
        );
        String normalizedUrl = SubscriptionRepository.normalizeMidasUrl(
                returnedUrl.isEmpty() && !newUuid.isEmpty()
                        ? "https://aurora.example/sub/" + newUuid
                        : returnedUrl
        );
        // Configs nested under "subscription" lead to the whole reply being parsed as it is.
        boolean nestedConfigs = subscriptionObject != null
                && subscriptionObject.optJSONArray("configs") != null;
        boolean directConfigs = response.optJSONArray("configs") != null;
        SubscriptionRepository.Subscription subscription;
        if (nestedConfigs) {
            subscription = SubscriptionRepository.parseMetadataResponse(response.toString(), normalizedUrl);
        } else if (directConfigs) {
            // Parses a copy made through toString, so removing "subscription" leaves the top-level
            // configs as the data handed to the parser and leaves the caller's object untouched.
            JSONObject copy = new JSONObject(response.toString());
            copy.remove("subscription");
            subscription = SubscriptionRepository.parseMetadataResponse(copy.toString(), normalizedUrl);
        } else {
            // With no configs anywhere in the reply, this makes a further request on the same
            // worker thread.
            subscription = SubscriptionRepository.fetchMetadata(normalizedUrl);
        }
        // The new uuid in the result is the token taken from the normalized URL, not the value
        // found by responseUuid.
        String token = SubscriptionRepository.subscriptionToken(normalizedUrl);
        return new TransferResult(previousUuid, token, normalizedUrl, subscription);
    }

    /**
     * Returns the body as a JSON object for any 2xx status and otherwise throws
     * IllegalStateException. Because redirects are not followed, a 3xx status is treated as an
     * error, and a 2xx body that is not a JSON object throws JSONException.
     */
    private static JSONObject request(String method, String url, String requestBody)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
        connection.setReadTimeout(REQUEST_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ExampleClient-Android/1.0");

        if (requestBody != null) {
            byte[] bytes = requestBody.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // Fixed-length mode sends a Content-Length header and streams the bytes without
            // buffering the whole body first.
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty(
                    "Content-Type", "application/json; charset=utf-8");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(bytes);
            }
        }

        try {
            int status = connection.getResponseCode();
            InputStream source = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // The error stream can be null, for example with an empty error body, and then the raw
            // text is empty.
            String raw = source == null ? "" : read(source);
            if (status < 200 || status >= 300) {
                String message = "HTTP " + status;
                try {
                    JSONObject error = new JSONObject(raw);
                    // Prefers "message", then "error", then "detail". For example, an error of
                    // busy with a detail of x gives the message busy, and a body that is not JSON
                    // leaves "HTTP 503".
                    String apiMessage = firstNonEmpty(
                            error.optString("message", ""),
                            error.optString("error", ""),
                            error.optString("detail", "")
                    );
                    if (!apiMessage.isEmpty()) message = apiMessage;
                } catch (Exception ignored) {}
                throw new IllegalStateException(message);
            }
            return new JSONObject(raw);
        } finally {
            // Runs after the body is read or an error is thrown, so the connection is released on
            // every path.
            connection.disconnect();
        }
    }

    private static String read(InputStream source) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    private static String responseUuid(JSONObject response) {
        JSONObject subscription = response.optJSONObject("subscription");
        // Order matters: "new_uuid" wins over "subscription_uuid", then "uuid", then the nested
        // subscription's "uuid".
        return firstNonEmpty(
                response.optString("new_uuid", ""),
                response.optString("subscription_uuid", ""),
                response.optString("uuid", ""),
                subscription != null ? subscription.optString("uuid", "") : ""
        );
    }

    /**
     * Makes up to three lookups, waiting nothing, then 500 ms, then 1000 ms before each one. Any
     * failure in an attempt is swallowed and the next attempt runs, and null means no completed
     * move was seen.
     */
    private static TransferResult recoverTransfer(String previousUuid, String lookupUuid, String countryCode) {
        for (int attempt = 0; attempt < 3; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep((long) attempt * 500L);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so the worker's owner can still see the
                    // interruption, and gives up at once.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            try {
                JSONObject latest = request("GET", API_ROOT + lookupUuid, null);
                JSONObject latestSubscription = latest.optJSONObject("subscription");
                // Accepts either a reply wrapped in "subscription" or a flat subscription object.
                if (latestSubscription == null) latestSubscription = latest;
                String newUuid = latestSubscription.optString("uuid", "").trim();
                // Example: if the lookup still returns the old uuid, or none of its configs is in
                // the chosen country, the move is not yet visible and the next attempt runs.
                if (newUuid.isEmpty() || newUuid.equals(previousUuid)
                        || !containsCountry(latestSubscription.optJSONArray("configs"), countryCode)) {
                    continue;
                }
                // The URL is always built from the new uuid instead of any URL the lookup
                // returned.
                String normalizedUrl = SubscriptionRepository.normalizeMidasUrl("https://aurora.example/sub/" + newUuid);
                SubscriptionRepository.Subscription subscription = SubscriptionRepository.parseMetadataResponse(
                        latest.toString(), normalizedUrl);
                return new TransferResult(previousUuid, newUuid, normalizedUrl, subscription);
            } catch (Exception ignored) {}
        }
        return null;
    }

    private static boolean containsCountry(JSONArray configs, String countryCode) {
        if (configs == null || countryCode == null) return false;
        for (int i = 0; i < configs.length(); i++) {
            JSONObject config = configs.optJSONObject(i);
            // Matching ignores case, so a chosen code de matches a config listing DE.
            if (config != null && countryCode.equalsIgnoreCase(config.optString("country_code", ""))) {
                return true;
            }
        }
        return false;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            // Whitespace-only values are skipped and the winner is returned trimmed. For example,
            // a blank value followed by " x " gives "x", and all-blank input gives an empty
            // string.
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.trim().isEmpty()
                ? exception.getClass().getSimpleName() : message.trim();
    }
}
