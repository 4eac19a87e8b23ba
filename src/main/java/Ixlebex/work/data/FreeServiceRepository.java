/*
 * Loads the free-service settings asynchronously. A shared thread pool makes one HTTPS GET,
 * requires a 2xx status, parses the JSON body into an immutable FreeServiceConfig and delivers it
 * through the callback. Every failure, including timeouts, bad status, bad JSON and a non-HTTPS
 * subscription URL, reaches onError instead.
 */
package Ixlebex.work.data;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class FreeServiceRepository {
    /**
     * Shared by all instances, with threads created on demand, so concurrent fetches run in
     * parallel.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();

    public void fetch(Callback callback) {
        IO.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://vpn-service.example/api/mobile/v1/free-service").openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "VpnClient-Android/1.0");

                int status = connection.getResponseCode();
                // Any status outside 200..299 becomes an exception and goes to onError.
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException("HTTP " + status);
                }
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks, which does not change the meaning of the
                        // JSON.
                        response.append(line);
                    }
                }
                JSONObject payload = new JSONObject(response.toString());
                boolean enabled = payload.optBoolean("enabled", false);
                String subscriptionUrl = payload.optString("subscription_url", "");
                // The HTTPS rule applies only while enabled, so a disabled service may send an
                // empty URL.
                if (enabled && !subscriptionUrl.startsWith("https://")) {
                    throw new IllegalArgumentException("Free subscription URL must use HTTPS");
                }
                callback.onSuccess(new FreeServiceConfig(
                        enabled,
                        subscriptionUrl,
                        payload.optString("updated_at", ""),
                        Math.max(0, payload.optInt("cache_ttl_seconds", 300))));
            } catch (Exception error) {
                // Both callbacks run on the pool thread, so UI work must be posted to the main
                // thread by the caller.
                callback.onError(error);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    public interface Callback {
        void onSuccess(FreeServiceConfig config);
        void onError(Exception error);
    }

    /**
     * Immutable snapshot of one successful response.
     */
    public static final class FreeServiceConfig {
        public final boolean enabled;
        public final String subscriptionUrl;
        public final String updatedAt;
        public final int cacheTtlSeconds;

        public FreeServiceConfig(boolean enabled, String subscriptionUrl, String updatedAt, int cacheTtlSeconds) {
            this.enabled = enabled;
            this.subscriptionUrl = subscriptionUrl;
            this.updatedAt = updatedAt;
            this.cacheTtlSeconds = cacheTtlSeconds;
        }
    }
}
