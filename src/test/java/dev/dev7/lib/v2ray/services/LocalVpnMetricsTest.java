/*
 * Checks how the local traffic-metrics store batches per-second samples into shared-preferences
 * totals, and how turning collection off clears them. Samples stay pending until every tenth
 * sample or an explicit flush writes upload bytes, download bytes and connected seconds; a
 * snapshot reads only what has been written.
 */
package dev.dev7.lib.v2ray.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalVpnMetricsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void assertTotals(Context context, long upload, long download, long seconds) {
        LocalVpnMetrics.Snapshot snapshot = LocalVpnMetrics.snapshot(context);
        assertEquals(upload, snapshot.uploadBytes);
        assertEquals(download, snapshot.downloadBytes);
        assertEquals(seconds, snapshot.connectedSeconds);
    }

    @Test
    public void flushesEveryTenthSampleAndSaturates() {
        LocalVpnMetrics metrics = new LocalVpnMetrics(context);
        for (int second = 0; second < 9; second++) {
            // The first sample's download of -50 adds nothing, so the tenth write yields 8 × 10 +
            // 10 = 90 B down, 10 × 100 B up and 10 seconds.
            metrics.record(100, second == 0 ? -50 : 10);
        }
        // Pending samples are not visible until the tenth one writes them.
        assertTotals(context, 0, 0, 0);
        metrics.record(100, 10);
        assertTotals(context, 1000, 90, 10);

        // Stored upload is set 5 below the long maximum; adding 10 would overflow, so the total
        // stops at the maximum while the seconds still advance to 11.
        context.getSharedPreferences(LocalVpnMetrics.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(LocalVpnMetrics.KEY_UPLOAD_BYTES, Long.MAX_VALUE - 5).commit();
        metrics.record(10, 0);
        metrics.flush();
        assertTotals(context, Long.MAX_VALUE, 90, 11);
        // Nothing pending: a second flush writes nothing.
        metrics.flush();
        assertTotals(context, Long.MAX_VALUE, 90, 11);
    }

    @Test
    public void disablingDropsPendingAndStoredTotals() {
        LocalVpnMetrics metrics = new LocalVpnMetrics(context);
        for (int second = 0; second < 10; second++) {
            // The tenth of these samples writes 10 B up, 20 B down and 10 seconds, and the next
            // sample stays pending.
            metrics.record(1, 2);
        }
        metrics.record(5, 5);
        LocalVpnMetrics.setCollectionEnabled(context, false);
        assertTotals(context, 0, 0, 0);
        metrics.flush();
        metrics.record(7, 7);
        LocalVpnMetrics.setCollectionEnabled(context, true);
        metrics.flush();
        // The sample buffered before disabling and the one taken while disabled are both gone.
        assertTotals(context, 0, 0, 0);
        SharedPreferences preferences = context.getSharedPreferences(LocalVpnMetrics.PREFERENCES, Context.MODE_PRIVATE);
        // Reading with a default of false proves that the re-enabled flag was actually stored as
        // true.
        assertEquals(true, preferences.getBoolean(LocalVpnMetrics.KEY_ENABLED, false));
        metrics.record(3, 4);
        metrics.flush();
        // After re-enabling, one sample and a flush count up from zero again.
        assertTotals(context, 3, 4, 1);
    }
}
