package Ixlebex.work.ui;

import static Ixlebex.work.ui.ServersActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Ixlebex.work.R;
import Ixlebex.work.data.SubscriptionRepository;

import android.app.Application;
import android.content.Intent;
import android.text.format.Formatter;
import android.widget.Switch;
import android.widget.TextView;

import dev.dev7.lib.v2ray.services.LocalVpnMetrics;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;
import unnamed.EventLogger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public final class SupportActivityTest {
    /**
     * Request log lines read as method, host, path and installation id; each prefix is completed
     * with this installation's id before searching.
     */
    private static final String EVENTS = "POST service.example /api/mobile/v1/telemetry/events id=";
    private static final String ERASE = "DELETE service.example /api/mobile/v1/telemetry/installation id=";

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** Index of the first request after {@code from} that starts with {@code prefix}, or -1. */
    private static int find(String prefix, int from) {
        List<String> received = StandInServer.received();
        for (int i = from; i < received.size(); i++) {
            if (received.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    private static String text(SupportActivity support, int id) {
        return ((TextView) support.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTotalsAndSwitchingOffErasesThemHereAndOnTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String id = EventLogger.installationId(app);
        // A connection's ten one-second samples are written as lifetime totals.
        LocalVpnMetrics metrics = new LocalVpnMetrics(app);
        // Ten samples of 2 000 B up and 5 000 000 B down give totals of 20 000 B up, 50 000 000 B
        // down and 10 connected seconds, shown as 00:10.
        for (int i = 0; i < 10; i++) {
            metrics.record(2_000L, 5_000_000L);
        }
        // The main screen logs app_open under this installation's id; its support button opens the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> find(EVENTS + id, 0) >= 0);
        main.findViewById(R.id.supportButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
        assertTrue(text(support, R.id.supportContact).contains("https://vpn-service.example/services"));
        assertEquals(support.getString(R.string.support_download, Formatter.formatShortFileSize(support, 50_000_000L)),
                text(support, R.id.supportDownload));
        assertEquals(support.getString(R.string.support_upload, Formatter.formatShortFileSize(support, 20_000L)),
                text(support, R.id.supportUpload));
        assertEquals(support.getString(R.string.support_connected, "00:10"), text(support, R.id.supportConnected));

        Switch statistics = support.findViewById(R.id.analyticsSwitch);
        assertTrue(statistics.isChecked());
        // The log size before the click marks where the search for the erase request begins.
        int before = StandInServer.received().size();
        statistics.performClick();
        assertFalse(statistics.isChecked());
        await(() -> find(ERASE + id, before) >= 0);
        assertEquals(support.getString(R.string.support_download, Formatter.formatShortFileSize(support, 0L)),
                text(support, R.id.supportDownload));
        // Upload is read from the stored snapshot rather than from the screen, which confirms that
        // the erase reached storage as well.
        assertEquals(0L, LocalVpnMetrics.snapshot(app).uploadBytes);

        // While off, neither events nor traffic are recorded.
        SubscriptionRepository subscriptions = new SubscriptionRepository(app);
        EventLogger.track(app, subscriptions, "vpn_connect_started", "premium", "de", "vless", null);
        EventLogger.setStatus(app, 1, 0, 0, null);
        // Ten samples would normally trigger a write, so a zero download here shows that recording
        // is off rather than merely pending.
        for (int i = 0; i < 10; i++) {
            metrics.record(2_000L, 5_000_000L);
        }
        assertEquals(0L, LocalVpnMetrics.snapshot(app).downloadBytes);

        // Switched on again, events flow; the queue is in order, so nothing from the off period came first.
        int erased = find(ERASE + id, before);
        statistics.performClick();
        assertTrue(statistics.isChecked());
        EventLogger.track(app, subscriptions, "vpn_connected", "premium", "de", "vless", null);
        await(() -> find(EVENTS + id, erased) >= 0);
        assertTrue(StandInServer.received().get(find(EVENTS + id, erased)).contains("\"event\":\"vpn_connected\""));
        assertEquals(-1, find("POST service.example /api/mobile/v1/telemetry/installation id=" + id, erased));
    }
}
