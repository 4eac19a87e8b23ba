package unnamed;

import Ixlebex.work.data.SubscriptionRepository;

import android.content.Context;
import android.content.SharedPreferences;

import dev.dev7.lib.v2ray.services.LocalVpnMetrics;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends usage events and the connection status to the telemetry service under this installation's
 * id. Nothing is sent while statistics are turned off (LocalVpnMetrics.KEY_ENABLED).
 */
public final class EventLogger {
    /**
     * One thread, so requests reach the service in the order they were made; the erase request of
     * SingleTargetTask kind 16 runs here too and so follows every event sent before it.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String API = "https://service.example/api/mobile/v1/telemetry/";
    private static final String PREFERENCES = "midas_installation";
    private static final String KEY_ID = "installation_id";

    private EventLogger() {
    }

    /** A random id made on first use and kept for the life of the installation. */
    public static synchronized String installationId(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    public static void track(Context context, SubscriptionRepository subscriptions, String event, String mode,
                             String countryCode, String protocol, String error) {
        if (!enabled(context)) {
            return;
        }
        try {
            send(context, "events", new JSONObject()
                    .put("event", event)
                    .put("mode", mode)
                    .put("country_code", countryCode)
                    .put("protocol", protocol)
                    .put("error", error == null ? JSONObject.NULL : error)
                    .put("active_premium_services", subscriptions.activePremiumServiceCount())
                    .put("at", System.currentTimeMillis()));
        } catch (JSONException ignored) {
        }
    }

    /** Reports the installation's current connection status: connecting, connected or failed (1 or 0). */
    public static void setStatus(Context context, int connecting, int connected, int failed, String error) {
        if (!enabled(context)) {
            return;
        }
        try {
            send(context, "installation", new JSONObject()
                    .put("connecting", connecting)
                    .put("connected", connected)
                    .put("failed", failed)
                    .put("error", error == null ? JSONObject.NULL : error)
                    .put("at", System.currentTimeMillis()));
        } catch (JSONException ignored) {
        }
    }

    private static boolean enabled(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(LocalVpnMetrics.PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(LocalVpnMetrics.KEY_ENABLED, true);
    }

    private static void send(Context context, String resource, JSONObject body) {
        String id = installationId(context);
        String json = body.toString();
        // Failures are dropped: telemetry never disturbs the app.
        executor.execute(() -> {
            try {
                HttpHelper.request(API + resource, "POST", id, json);
            } catch (IOException ignored) {
            }
        });
    }
}
