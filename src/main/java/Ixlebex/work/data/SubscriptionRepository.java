/*
 * Keeps a list of subscriptions in SharedPreferences and fetches them over HTTP on a shared cached
 * thread pool, reporting each result through Callback. Import first normalizes a link to an https
 * /sub/ path on MIDAS_HOST. It then tries the JSON metadata endpoint built from the link's token
 * and, if that throws, downloads the link as a plain or Base64 config list. Refresh uses only the
 * metadata endpoint. Successful imports and refreshes are upserted by URL, and every read and
 * write of stored state runs under one static lock, where reading moves the separate
 * single-subscription keys into the JSON array key.
 */
package Ixlebex.work.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Diagnostics;
import unnamed.IdFactory;

public final class SubscriptionRepository {
    /**
     * Preference file holding every key below; only readAllLocked, writeAllLocked and readLegacy
     * touch it.
     */
    private static final String PREFS = "midas_subscription";
    /**
     * Single-subscription keys that are read only by readLegacy as a fallback and removed on every
     * writeAllLocked.
     */
    private static final String KEY_URL = "url";
    private static final String KEY_NAME = "name";
    private static final String KEY_CONFIGS = "configs";
    private static final String KEY_SUBSCRIPTION_JSON = "subscription_json";
    /**
     * Current storage: a JSON array of objects in the shape built by toStoredJson.
     */
    private static final String KEY_SUBSCRIPTIONS_JSON = "subscriptions_json";
    /**
     * normalizeMidasUrl accepts only https links on this host, and metadataUrl always targets it.
     */
    private static final String MIDAS_HOST = "aurora.example";
    private static final String CLIENT_USER_AGENT = "AuroraNetwork-Android/1.0";
    /**
     * Applied separately to the connect and to each blocking read, so one download can wait longer
     * than this in total.
     */
    private static final int REQUEST_TIMEOUT_MS = 10000;
    /**
     * Static, so repositories built from different contexts still serialize their
     * read-modify-write cycles on the same preference file.
     */
    private static final Object STORAGE_LOCK = new Object();
    /**
     * Callbacks from fetchFrom, importFrom and refresh run on a pool thread; only refresh's
     * null-subscription error is delivered on the caller's thread.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    /**
     * Application context, so the repository holds no reference to the Activity or Service it was
     * built from.
     */
    private final Context context;
    /** Immutable premium subscription snapshot. */
    public static final class Subscription {
        public final String name;
        public final String plan;
        /**
         * Source link used as the identity key by upsert, replace, remove and refresh.
         */
        public final String url;
        /**
         * configs and configInfo are built in step by every constructor call in this class, with
         * one ConfigInfo per accepted URI in the same order.
         */
        public final List<String> configs;
        public final List<ConfigInfo> configInfo;
        public final Usage usage;

        public Subscription(String name, String plan, String url, List<String> configs, List<ConfigInfo> configInfo, Usage usage) {
            this.name = name;
            this.plan = plan;
            this.url = url;
            // Copies wrapped read-only, so later changes to the caller's lists don't reach the
            // snapshot.
            this.configs = Collections.unmodifiableList(new ArrayList<>(configs));
            this.configInfo = Collections.unmodifiableList(new ArrayList<>(configInfo));
            this.usage = usage;
        }
    }

    /**
     * Per-server display data; lists built by legacySubscription fill only id and uri and leave
     * the other fields as empty strings.
     */
    public static final class ConfigInfo {
        public final String id;
        public final String name;
        public final String country;
        public final String countryCode;
        public final String flag;
        public final String uri;

        public ConfigInfo(String id, String name, String country, String countryCode, String flag, String uri) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.countryCode = countryCode;
            this.flag = flag;
            this.uri = uri;
        }
    }

    /**
     * Traffic counters in bytes, where -1 means not reported; expiresAt and resetAt keep the
     * server's strings and are parsed only when checked.
     */
    public static final class Usage {
        public final long usedBytes;
        public final long totalBytes;
        public final long remainingBytes;
        public final String expiresAt;
        public final String resetAt;

        public Usage(long usedBytes, long totalBytes, long remainingBytes, String expiresAt, String resetAt) {
            this.usedBytes = usedBytes;
            this.totalBytes = totalBytes;
            this.remainingBytes = remainingBytes;
            this.expiresAt = expiresAt;
            this.resetAt = resetAt;
        }

        /**
         * All counters -1 and empty strings: isKnown is false, and isActivePremiumService treats
         * this as unlimited and never expiring.
         */
        public static Usage unknown() {
            return new Usage(-1, -1, -1, "", "");
        }

        /**
         * Requires a positive total, so a reported total of 0 counts as unknown even when
         * usedBytes is set.
         */
        public boolean isKnown() {
            return usedBytes >= 0 && totalBytes > 0;
        }
    }

    /**
     * onError also receives any exception thrown from onSuccess itself, because each caller
     * invokes onSuccess inside the same try.
     */
    public interface Callback {
        void onSuccess(Subscription subscription);

        void onError(Exception error);
    }

    public SubscriptionRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Downloads and parses the link as a plain config list as given, without normalizing it,
     * trying metadata or saving the result.
     */
    public void fetchFrom(String url, Callback callback) {
        IO.execute(() -> fetchLegacyAsync(callback, url));
    }

    /**
     * Runs importInto on the pool, where the result is saved before onSuccess is called.
     */
    public void importFrom(String url, Callback callback) {
        IO.execute(() -> runImport(this, url, callback));
    }

    public void refresh(Subscription subscription, Callback callback) {
        // A null subscription is reported at once on the caller's thread, before any work is
        // queued.
        if (subscription == null) {
            callback.onError(new IllegalStateException("No saved subscription"));
            return;
        }
        // Refresh queries only the metadata endpoint; unlike import, it has no plain-list
        // fallback.
        IO.execute(() -> runRefresh(this, subscription, callback));
    }

    /**
     * Refreshes the first stored subscription, or reports the no-saved error when the list is
     * empty.
     */
    public void refreshSaved(Callback callback) {
        refresh(saved(), callback);
    }

    /**
     * Returns every line that starts with a supported scheme, in order, with duplicates kept; a
     * null body gives an empty list.
     */
    public static List<String> parse(String body) {
        if (body == null) {
            return Collections.emptyList();
        }

        String trimmed = body.trim();
        // Only when no scheme appears anywhere is the whole body treated as Base64 and decoded to
        // UTF-8 text; a decode failure yields an empty list rather than an error.
        if (!containsSupportedScheme(trimmed)) {
            try {
                byte[] decoded = Base64.decode(trimmed, Base64.DEFAULT);
                trimmed = new String(decoded, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                return Collections.emptyList();
            }
        }

        ArrayList<String> configs = new ArrayList<>();
        // Splits on LF or CRLF; blank lines and any line not starting with a scheme are dropped.
        for (String line: trimmed.split("\\r?\\n")) {
            String value = line.trim();
            if (isSupportedConfig(value)) {
                configs.add(value);
            }
        }
        return configs;
    }

    /** Replaces the subscriptions stored under the previous or the new URL, keeping the earliest position. */
    public void replace(String previousUrl, Subscription subscription) {
        synchronized (STORAGE_LOCK) {
            List<Subscription> subscriptions = readAllLocked();
            int insertIndex = subscriptions.size();
            // Walks backwards so removing an entry does not shift entries still to be checked,
            // leaving insertIndex at the smallest match. Example: URLs [a, b, a] with previousUrl
            // a and new URL b remove all three, giving insertIndex 0.
            for (int index = subscriptions.size() - 1; index >= 0; index--) {
                Subscription existing = subscriptions.get(index);
                if (existing.url.equals(previousUrl) || existing.url.equals(subscription.url)) {
                    insertIndex = Math.min(insertIndex, index);
                    subscriptions.remove(index);
                }
            }
            // With no match insertIndex is still the original size and the subscription is
            // appended; with matches it takes the first match's place.
            subscriptions.add(Math.min(insertIndex, subscriptions.size()), subscription);
            writeAllLocked(subscriptions);
        }
    }

    /**
     * First stored subscription, or null when none is stored.
     */
    public Subscription saved() {
        List<Subscription> subscriptions = savedAll();
        return subscriptions.isEmpty() ? null : subscriptions.get(0);
    }

    public List<Subscription> savedAll() {
        synchronized (STORAGE_LOCK) {
            // Returns a read-only copy, so callers can iterate without holding the lock.
            return Collections.unmodifiableList(new ArrayList<>(readAllLocked()));
        }
    }

    /**
     * Removes every entry with this URL and rewrites the store even when nothing matched.
     */
    public void remove(String url) {
        synchronized (STORAGE_LOCK) {
            List<Subscription> subscriptions = readAllLocked();
            subscriptions.removeIf(subscription -> subscription.url.equals(url));
            writeAllLocked(subscriptions);
        }
    }

    /**
     * Writing an empty array also clears the single-subscription keys, so readAllLocked finds "[]"
     * and does not bring them back.
     */
    public void remove() {
        synchronized (STORAGE_LOCK) {
            writeAllLocked(Collections.emptyList());
        }
    }

    public int activePremiumServiceCount() {
        // Time is read once, so every subscription is checked against the same instant.
        long now = System.currentTimeMillis();
        int count = 0;
        for (Subscription subscription : savedAll()) {
            if (isActivePremiumService(subscription, now)) {
                count++;
            }
        }
        return count;
    }

    public boolean hasActivePremiumService() {
        return activePremiumServiceCount() > 0;
    }

    /**
     * Exact string match against each stored config URI; a null or empty URI never matches.
     */
    public boolean containsConfig(String uri) {
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        for (Subscription subscription : savedAll()) {
            if (subscription.configs.contains(uri)) {
                return true;
            }
        }
        return false;
    }

    /** Parses a metadata response, optionally wrapped in a "subscription" object. */
    public static Subscription parseMetadataResponse(String body, String fallbackUrl) throws JSONException {
        JSONObject root = new JSONObject(body);
        // When a "subscription" object exists, every field is read from it and the top-level
        // fields are ignored.
        JSONObject subscription = root.optJSONObject("subscription");
        JSONObject source = subscription == null ? root : subscription;
        // A missing configs array throws, and importInto then falls back to the plain list.
        JSONArray configs = source.optJSONArray("configs");
        if (configs == null) {
            Diagnostics.warn("Subscription metadata has no configs array");
            throw new JSONException("Subscription metadata has no configs array");
        }

        ArrayList<String> configList = new ArrayList<>();
        ArrayList<ConfigInfo> info = new ArrayList<>();
        for (int index = 0; index < configs.length(); index++) {
            // Skips entries that are not objects or whose trimmed uri lacks a supported scheme.
            // The default id uses the position in the raw array, so a skipped entry leaves a gap,
            // e.g. config-0 and config-2.
            JSONObject item = configs.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String uri = item.optString("uri", "").trim();
            if (isSupportedConfig(uri)) {
                configList.add(uri);
                // flag falls back to the country code, and both are lowercased with Locale.US so
                // results don't depend on the device locale.
                String countryCode = item.optString("country_code", "").toLowerCase(Locale.US);
                info.add(new ConfigInfo(
                    item.optString("id", "config-" + index),
                    item.optString("name", "").trim(),
                    item.optString("country", "").trim(),
                    countryCode,
                    item.optString("flag", countryCode).toLowerCase(Locale.US),
                    uri));
            }
        }
        // Every entry was rejected, so the response counts as a failure rather than a subscription
        // with no servers.
        if (configList.isEmpty()) {
            Diagnostics.warn("Subscription metadata contains no supported configs");
            throw new JSONException("Subscription metadata contains no supported configs");
        }

        JSONObject traffic = source.optJSONObject("traffic");
        long usedBytes = traffic == null ? -1 : traffic.optLong("used_bytes", -1);
        long totalBytes = traffic == null ? -1 : traffic.optLong("total_bytes", -1);
        long remainingBytes = traffic == null ? -1 : traffic.optLong("remaining_bytes", -1);
        // Derives remaining only when the server omitted it. Total 1000 and used 1200 give 0, not
        // -200, so isActivePremiumService then sees no traffic left.
        if (remainingBytes < 0 && totalBytes >= 0 && usedBytes >= 0) {
            remainingBytes = Math.max(0, totalBytes - usedBytes);
        }
        Usage usage = new Usage(
            usedBytes,
            totalBytes,
            remainingBytes,
            source.optString("expires_at", ""),
            traffic == null ? "" : traffic.optString("reset_at", ""));

        // url is the link the caller passed in, not a value from the response, so the upsert key
        // stays the same across refreshes.
        return new Subscription(
            source.optString("display_name", "Aurora Premium"),
            source.optString("plan", "Premium"),
            fallbackUrl,
            configList,
            info,
            usage);
    }

    /** A premium service is usable only while it has servers, traffic left and has not expired. */
    public static boolean isActivePremiumService(Subscription subscription, long nowMillis) {
        if (subscription == null || subscription.configs.isEmpty()) {
            return false;
        }
        Usage usage = subscription.usage;
        // Service ends when remaining is 0 or when used reaches a positive total; -1 values do not
        // end it. Example: used 5 and total 5 is inactive, while used 5, total -1 and remaining -1
        // is active.
        if (usage.remainingBytes == 0
            || usage.totalBytes > 0 && usage.usedBytes >= usage.totalBytes) {
            return false;
        }
        // An empty or unparseable expiry counts as never expiring.
        Long expiresAt = parseExpiration(usage.expiresAt);
        return expiresAt == null || expiresAt > nowMillis;
    }

    /**
     * Runs synchronously on the calling thread; fetchFrom is what moves it onto the pool.
     */
    public static void fetchLegacyAsync(Callback callback, String sourceUrl) {
        try {
            callback.onSuccess(fetchLegacy(sourceUrl));
        } catch (Exception error) {
            callback.onError(error);
        }
    }

    /**
     * Delegates to importInto for the lambda queued by importFrom.
     */
    private static void runImport(SubscriptionRepository repository, String sourceUrl, Callback callback) {
        repository.importInto(sourceUrl, callback);
    }

    /**
     * Delegates to refreshInto for the lambda queued by refresh.
     */
    private static void runRefresh(SubscriptionRepository repository, Subscription subscription, Callback callback) {
        repository.refreshInto(subscription, callback);
    }

    private void importInto(String sourceUrl, Callback callback) {
        try {
            // A rejected link returns null, and URI.create inside normalizeMidasUrl throws
            // IllegalArgumentException on malformed text; both reach onError.
            String normalizedUrl = normalizeMidasUrl(sourceUrl);
            if (normalizedUrl == null) {
                throw new IllegalArgumentException("Use a https://" + MIDAS_HOST + "/sub/... link");
            }
            Subscription subscription;
            try {
                subscription = fetchMetadata(normalizedUrl);
            } catch (Exception metadataError) {
                subscription = fetchLegacy(normalizedUrl);
            }
            upsert(subscription);
            callback.onSuccess(subscription);
        } catch (Exception error) {
            callback.onError(error);
        }
    }

    private void refreshInto(Subscription subscription, Callback callback) {
        try {
            // Uses the stored URL as is, so subscriptionToken must accept it or the refresh fails.
            Subscription updated = fetchMetadata(subscription.url);
            upsert(updated);
            callback.onSuccess(updated);
        } catch (Exception error) {
            callback.onError(error);
        }
    }

    /**
     * Replaces the first entry with the same URL in place, keeping its position, or appends when
     * none matches; any later duplicates are left alone.
     */
    private void upsert(Subscription subscription) {
        synchronized (STORAGE_LOCK) {
            List<Subscription> subscriptions = readAllLocked();
            int existingIndex = -1;
            for (int index = 0; index < subscriptions.size(); index++) {
                if (subscriptions.get(index).url.equals(subscription.url)) {
                    existingIndex = index;
                    break;
                }
            }
            if (existingIndex >= 0) {
                subscriptions.set(existingIndex, subscription);
            } else {
                subscriptions.add(subscription);
            }
            writeAllLocked(subscriptions);
        }
    }

    /**
     * An empty result is raised as an IOException so callers see a failure rather than a
     * subscription with no servers.
     */
    private static Subscription fetchLegacy(String url) throws IOException {
        List<String> configs = parse(download(url, "text/plain"));
        if (configs.isEmpty()) {
            Diagnostics.warn("Subscription contains no supported configs");
            throw new IOException("Subscription contains no supported configs");
        }
        return legacySubscription(url, configs);
    }

    private static Subscription legacySubscription(String sourceUrl, List<String> configs) {
        ArrayList<ConfigInfo> info = new ArrayList<>();
        for (int index = 0; index < configs.size(); index++) {
            String uri = configs.get(index);
            info.add(new ConfigInfo(IdFactory.make("config-", index), "", "", "", "", uri));
        }
        // configs is never empty here because both callers check first, so get(0) is in range.
        // Three configs give the first one's display name plus " +2".
        String firstName = ConfigNameParser.displayName(configs.get(0));
        String displayName = configs.size() > 1 ? firstName + " +" + (configs.size() - 1) : firstName;
        return new Subscription(displayName, "Premium", sourceUrl, configs, info, Usage.unknown());
    }

    /** Fetches subscription metadata from the API using the link's token. */
    public static Subscription fetchMetadata(String sourceUrl) throws IOException, JSONException {
        // download throws before parsing unless the response has a JSON content type.
        String body = download(metadataUrl(sourceUrl), "application/json");
        return parseMetadataResponse(body, sourceUrl);
    }

    /**
     * Built from the token only, so any query or fragment on the link is dropped.
     */
    private static String metadataUrl(String sourceUrl) {
        return "https://" + MIDAS_HOST
            + "/api/mobile/v1/subscriptions/" + subscriptionToken(sourceUrl);
    }

    public static String normalizeMidasUrl(String value) throws URISyntaxException {
        if (value == null) {
            Diagnostics.warn("Subscription link is required");
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("/sub/")) {
            trimmed = "https://" + MIDAS_HOST + trimmed;
        } else if (trimmed.startsWith(MIDAS_HOST + "/")) {
            trimmed = "https://" + trimmed;
        }
        URI uri = URI.create(trimmed);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !MIDAS_HOST.equalsIgnoreCase(uri.getHost())) {
            Diagnostics.warn("Use a https://" + MIDAS_HOST + "/sub/... link");
            return null;
        }
        String path = uri.getPath();
        // The path must be /sub/ followed by a non-empty token with no further slash; "/sub/"
        // alone (length 5) and "/sub/a/b" both fail.
        if (path == null || !path.startsWith("/sub/") || path.length() <= 5 || path.substring(5).contains("/")) {
            Diagnostics.warn("Use a valid /sub/ link");
            return null;
        }
        // Rebuilding through the URI constructor quotes the decoded path again and leaves out any
        // user info, port, query and fragment.
        return new URI("https", MIDAS_HOST, path, null).toString();
    }

    /**
     * Applies the same path rules as normalizeMidasUrl but throws instead of returning null;
     * "/sub/abc" yields "abc".
     */
    public static String subscriptionToken(String sourceUrl) {
        URI uri = URI.create(sourceUrl);
        String path = uri.getPath();
        if (path == null || !path.startsWith("/sub/") || path.length() <= 5) {
            Diagnostics.warn("Invalid Aurora subscription path");
            throw new IllegalArgumentException("Invalid Aurora subscription path");
        }
        String token = path.substring(5);
        if (token.contains("/")) {
            Diagnostics.warn("Invalid subscription token");
            throw new IllegalArgumentException("Invalid subscription token");
        }
        return token;
    }

    private static String download(String url, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
        connection.setReadTimeout(REQUEST_TIMEOUT_MS);
        // HttpURLConnection follows redirects only within the same protocol, not between http and
        // https.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("User-Agent", CLIENT_USER_AGENT);
        try {
            int status = connection.getResponseCode();
            // Non-2xx statuses throw before the body is read.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("HTTP " + status);
            }
            String type = connection.getContentType();
            // JSON requests need a Content-Type containing "json" in any case, and a missing
            // header also fails; plain-text requests accept any type.
            if (accept.contains("json") && (type == null || !type.toLowerCase(Locale.US).contains("json"))) {
                throw new IllegalStateException("Expected JSON but received " + type);
            }
            return read(connection.getInputStream());
        } finally {
            // disconnect runs on every path, including the throws above.
            connection.disconnect();
        }
    }

    /**
     * Caller must hold STORAGE_LOCK, because this may also write when it moves the
     * single-subscription keys over.
     */
    private List<Subscription> readAllLocked() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_SUBSCRIPTIONS_JSON, null);
        if (json != null) {
            ArrayList<Subscription> subscriptions = new ArrayList<>();
            try {
                JSONArray stored = new JSONArray(json);
                for (int index = 0; index < stored.length(); index++) {
                    // Entries that parse to null are dropped. A malformed entry aborts the whole
                    // array and falls through to readLegacy.
                    Subscription subscription = fromStoredJson(stored.getJSONObject(index));
                    if (subscription != null) {
                        subscriptions.add(subscription);
                    }
                }
                return subscriptions;
            } catch (Exception ignored) {
                // Fall back to the original single-service preference representation.
            }
        }

        Subscription legacy = readLegacy(prefs);
        if (legacy == null) {
            return new ArrayList<>();
        }
        ArrayList<Subscription> subscriptions = new ArrayList<>();
        subscriptions.add(legacy);
        // Writes at once so later reads take the array path, and writeAllLocked deletes the
        // single-subscription keys.
        writeAllLocked(subscriptions);
        return subscriptions;
    }

    /**
     * Serializes the whole list and overwrites the array key. apply commits to disk
     * asynchronously, but SharedPreferences updates its in-memory copy at once, so the next read
     * under the lock sees the change.
     */
    private void writeAllLocked(List<Subscription> subscriptions) {
        JSONArray stored = new JSONArray();
        try {
            for (Subscription subscription : subscriptions) {
                stored.put(toStoredJson(subscription));
            }
        } catch (Exception error) {
            throw new IllegalStateException("Could not save subscriptions", error);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SUBSCRIPTIONS_JSON, stored.toString())
            .remove(KEY_URL)
            .remove(KEY_CONFIGS)
            .remove(KEY_NAME)
            .remove(KEY_SUBSCRIPTION_JSON)
            .apply();
    }

    /**
     * Tries the single JSON object key first and then the raw config list key, which is parsed
     * like a download; the URL defaults to an empty string when absent.
     */
    private Subscription readLegacy(SharedPreferences prefs) {
        String json = prefs.getString(KEY_SUBSCRIPTION_JSON, "");
        if (json != null && !json.isEmpty()) {
            try {
                return fromStoredJson(new JSONObject(json));
            } catch (Exception ignored) {
                // Fall back to the older plain config list preference.
            }
        }

        String raw = prefs.getString(KEY_CONFIGS, "");
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        List<String> configs = parse(raw);
        return configs.isEmpty() ? null : legacySubscription(prefs.getString(KEY_URL, ""), configs);
    }

    /**
     * Uses the same field names parseMetadataResponse reads, with expires_at at top level beside
     * traffic and the configs taken from configInfo.
     */
    private static JSONObject toStoredJson(Subscription subscription) throws JSONException {
        JSONObject json = new JSONObject()
            .put("display_name", subscription.name)
            .put("plan", subscription.plan)
            .put("url", subscription.url)
            .put("expires_at", subscription.usage.expiresAt);
        json.put("traffic", new JSONObject()
            .put("used_bytes", subscription.usage.usedBytes)
            .put("total_bytes", subscription.usage.totalBytes)
            .put("remaining_bytes", subscription.usage.remainingBytes)
            .put("reset_at", subscription.usage.resetAt));

        JSONArray configs = new JSONArray();
        for (ConfigInfo config : subscription.configInfo) {
            configs.put(new JSONObject()
                .put("id", config.id)
                .put("name", config.name)
                .put("country", config.country)
                .put("country_code", config.countryCode)
                .put("flag", config.flag)
                .put("uri", config.uri));
        }
        return json.put("configs", configs);
    }

    private static Subscription fromStoredJson(JSONObject json) throws JSONException {
        String url = json.optString("url", "");
        // Unlike metadata parsing, a missing configs array or an item without a string uri throws,
        // and readAllLocked then rejects the whole stored array.
        JSONArray configs = json.getJSONArray("configs");
        ArrayList<String> configurations = new ArrayList<>();
        ArrayList<ConfigInfo> info = new ArrayList<>();

        for (int index = 0; index < configs.length(); index++) {
            JSONObject item = configs.getJSONObject(index);
            String uri = item.getString("uri");
            if (!isSupportedConfig(uri)) {
                continue;
            }
            configurations.add(uri);
            info.add(new ConfigInfo(item.optString("id", "config-" + index),
                item.optString("name", ""),
                item.optString("country", ""),
                item.optString("country_code", ""),
                item.optString("flag", ""),
                uri));
        }

        // A subscription left with no supported configs is returned as null and dropped by
        // readAllLocked.
        if (configurations.isEmpty()) {
            return null;
        }

        JSONObject traffic = json.optJSONObject("traffic");
        // Without a traffic object expires_at is not read either, because Usage.unknown is used.
        Usage usage = traffic == null ? Usage.unknown() : new Usage(
            traffic.optLong("used_bytes", -1),
            traffic.optLong("total_bytes", -1),
            traffic.optLong("remaining_bytes", -1),
            json.optString("expires_at", ""),
            traffic.optString("reset_at", ""));

        return new Subscription(json.optString("display_name", "Aurora Premium"),
            json.optString("plan", "Premium"),
            url,
            configurations,
            info,
            usage);
    }

    /**
     * Tries the patterns in order in UTC and returns the first full match in epoch millis, or null
     * when none matches.
     */
    private static Long parseExpiration(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }

        String trimmed = value.trim();
        for (String pattern: new String[] {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
        }) {
            // A new formatter per pattern because SimpleDateFormat is not thread-safe and calls
            // arrive from pool threads. Non-lenient parsing rejects out-of-range fields such as
            // month 13.
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            formatter.setLenient(false);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date parsed = formatter.parse(trimmed, position);
            // Requiring the whole string to be consumed stops a short pattern such as "yyyy-MM-dd"
            // from accepting only the date part of a timestamp that has a time.
            if (parsed != null && position.getIndex() == trimmed.length()) {
                long millis = parsed.getTime();
                // 24·60·60·1000 − 1 = 86,399,999 ms, which moves midnight to 23:59:59.999 of the
                // same day.
                if ("yyyy-MM-dd".equals(pattern)) {
                    // Date-only expirations remain valid through the end of that UTC day.
                    millis += 24L * 60L * 60L * 1000L - 1L;
                }
                return millis;
            }
        }
        return null;
    }

    /**
     * A looser test than isSupportedConfig: a scheme anywhere in the body marks it as plain text,
     * which decides whether parse tries Base64.
     */
    private static boolean containsSupportedScheme(String value) {
        return value.contains("vless://") || value.contains("vmess://") ||
            value.contains("trojan://") || value.contains("ss://");
    }

    private static boolean isSupportedConfig(String value) {
        return value.startsWith("vless://") || value.startsWith("vmess://") ||
            value.startsWith("trojan://") || value.startsWith("ss://");
    }

    /**
     * Reads line by line and appends '\n' after each line, so CR characters are dropped and a
     * non-empty result always ends with a newline.
     */
    private static String read(InputStream stream) throws IOException {
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
        }
        return body.toString();
    }
}
