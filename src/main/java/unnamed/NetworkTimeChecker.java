/*
 * Decides whether the device clock can be relied on by reading the automatic-time setting and
 * comparing local time with a network time source. The outcome is posted to the activity's UI
 * thread as a TimeCheckState inside a TaskRunnable tagged 6. Network time comes from the platform
 * network clock on Android 13 and later, with the Date header of an HTTP reply as the fallback.
 * check blocks on network I/O with 10-second connect and read timeouts, so it belongs off the main
 * thread.
 */
package unnamed;

import Ixlebex.work.ui.MainActivity;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.DateTimeException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NetworkTimeChecker {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Context appContext;

    public NetworkTimeChecker(MainActivity activity) {
        this.appContext = activity.getApplicationContext();
    }

    public final void check(ActivityResultHandler handler) {
        boolean autoEnabled;
        try {
            autoEnabled = Settings.Global.getInt(
                    appContext.getContentResolver(),
                    Settings.Global.AUTO_TIME,
                    0
            ) == 1;
        } catch (Exception ignored) {
            // If the setting cannot be read, automatic time is assumed to be on, so that case
            // alone is not flagged.
            autoEnabled = true;
        }

        Long networkTime = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // The network clock throws DateTimeException when it has no time yet; networkTime
                // then stays null and the HTTP fallback runs.
                networkTime = SystemClock.currentNetworkTimeClock().millis();
            } catch (DateTimeException ignored) {
            }
        }

        // Fall back to the Date header of a lightweight HTTP request
        if (networkTime == null) {
            HttpURLConnection connection = null;
            try {
                // The nanoTime query makes each URL unique, which together with caching turned off
                // keeps a cached reply from supplying a stale Date.
                URL url = new URL("https://www.gstatic.com/generate_204?clock=" + System.nanoTime());
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setUseCaches(false);
                // Redirects are not followed, so only a direct 200 or 204 reply supplies the time.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Cache-Control", "no-store");
                connection.setRequestProperty("User-Agent", "AcmeConnect-Android/1.0");

                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK
                        || code == HttpURLConnection.HTTP_NO_CONTENT) {
                    long remoteTime = connection.getDate();
                    // getDate returns 0 when the header is missing, and that is treated as no
                    // time.
                    if (remoteTime > 0) {
                        networkTime = remoteTime;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // A positive skew means the local clock is ahead. Long.MIN_VALUE marks an unknown skew,
        // and the null check below keeps it out of Math.abs.
        long skewMs = networkTime == null
                ? Long.MIN_VALUE
                : System.currentTimeMillis() - networkTime;
        // The threshold is 2 minutes (120000 ms). A local time of 10:05:00 against a network time
        // of 10:02:30 gives 150000 ms and counts as skew, while 90 seconds either way does not.
        boolean skewDetected = networkTime != null
                && Math.abs(skewMs) > 2 * 60_000L;
        // The last flag is raised when automatic time is off or a large skew was measured; unknown
        // network time alone does not raise it.
        TimeCheckState state = new TimeCheckState(
                autoEnabled,
                networkTime != null,
                skewMs,
                !autoEnabled || skewDetected
        );
        handler.activity.runOnUiThread(new TaskRunnable(
                handler.activity,
                6,
                state
        ));
    }
}
