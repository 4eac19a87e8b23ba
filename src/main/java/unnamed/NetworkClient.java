package unnamed;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTPS reads for the startup check; call off the main thread.
 */
public final class NetworkClient {
    private NetworkClient() {
    }

    /** Returns the body of a 2xx answer; any other status throws. */
    public static String fetchText(String url) throws IOException {
        return HttpHelper.request(url, "GET", null, null);
    }

    /**
     * Reads the version answer. Traffic totals are not part of it and stay unknown; a missing user
     * count is -1 so that the statistics count can stand in.
     */
    public static RuntimeConfig parseVersion(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        return new RuntimeConfig(
                json.optBoolean("maintenance", false),
                json.optBoolean("force_update", false),
                json.getInt("latest_version_code"),
                json.optString("latest_version_name", ""),
                json.optString("update_url", ""),
                json.optLong("active_users", -1L),
                -1L,
                -1L
        );
    }

    /** The statistics' active users, -1 when missing or negative. */
    public static long parseActiveUsers(JSONObject statistics) {
        return Math.max(statistics.optLong("active_users", -1L), -1L);
    }
}
