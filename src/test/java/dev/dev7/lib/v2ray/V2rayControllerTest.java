package dev.dev7.lib.v2ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Ixlebex.work.R;
import Ixlebex.work.ui.MainActivity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import dev.dev7.lib.v2ray.services.V2rayVPNService;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class V2rayControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void freshState() {
        // The tunnel state is process-wide and outlives other tests' activities.
        V2rayVPNService.connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void pick(String config, boolean free) {
        // Tapping the service panel starts the picker for a result; the result is answered
        // directly with the chosen config, label, free flag and country code, as the picker would
        // return them.
        activity.binding.servicePanel.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("selected_config", config).putExtra("selected_label", "Germany Frankfurt 1")
                .putExtra("selected_is_free", free).putExtra("selected_country_code", "de"));
    }

    private ServiceController<V2rayVPNService> runStartedService() {
        // The start intent is taken from the application's record of started services and handed
        // to a real service instance with start id 1; idling the main looper lets state callbacks
        // update the screen.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<V2rayVPNService> service =
                Robolectric.buildService(V2rayVPNService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static long echoThroughSocks(int socksPort, int bytes) throws Exception {
        // The echo server listens on an ephemeral loopback port with a backlog of 1 and serves a
        // single connection on a background thread, copying input to output until the client
        // closes.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    peer.getInputStream().transferTo(peer.getOutputStream());
                } catch (Exception ignored) {
                }
            }).start();
            long started = System.nanoTime();
            // The client connects through the tunnel's SOCKS port, so the round trip of the
            // zero-filled payload exercises both directions of the relay; the elapsed nanoseconds
            // let callers check pacing.
            try (Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)))) {
                socket.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
                socket.getOutputStream().write(new byte[bytes]);
                new DataInputStream(socket.getInputStream()).readFully(new byte[bytes]);
            }
            return System.nanoTime() - started;
        }
    }

    private void tapToDisconnect(ServiceController<V2rayVPNService> service) {
        activity.binding.connectButton.performClick();
        // While connected, the connect button starts the service again; delivering that intent as
        // start id 2 on the same controller must bring the state to disconnected.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.status_disconnected), activity.binding.statusText.getText().toString());
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
    }

    @Test
    public void connectsThroughConsentCarriesTrafficAndDisconnects() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int eventsBefore = StandInServer.received().size();

        // A premium server is picked; its consent is refused: a toast, and nothing starts.
        pick("vless://5b3c1d2e@de1.aurora.example:443?security=tls#Germany%20Frankfurt%201", false);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.vpn_permission_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Tapping connect asks again; with consent the tunnel comes up.
        activity.binding.connectButton.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        ServiceController<V2rayVPNService> service = runStartedService();
        assertEquals(activity.getString(R.string.status_connected), activity.binding.statusText.getText().toString());
        echoThroughSocks(service.get().socksPort, 40_000);
        // Advancing the looper clock by one second lets the periodic update run, which must show
        // one second of duration and non-zero rates after the 40 000 B echo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:01", activity.binding.durationText.getText().toString());
        assertNotEquals("0 B/s", activity.binding.uploadText.getText().toString());
        assertNotEquals("0 B/s", activity.binding.downloadText.getText().toString());
        tapToDisconnect(service);

        // A free server (consent already given) is paced by its 8 Mbit/s upload limit.
        ShadowVpnService.setPrepareResult(null);
        pick("trojan://free@de2.aurora.example:443#Germany%20Berlin%201", true);
        service = runStartedService();
        // 8 Mbit/s is 1 000 000 B/s, so pushing 2 000 000 B takes about 2 s; the assertion allows
        // a lower bound of 1.5 s.
        assertTrue(echoThroughSocks(service.get().socksPort, 2_000_000) >= 1_500_000_000L);
        tapToDisconnect(service);

        String events = "";
        // Events are sent asynchronously, so the request log since the test began is polled every
        // 50 ms, for up to about 5 s, until the disconnect event appears.
        for (int i = 0; i < 100 && !events.contains("vpn_disconnected\""); i++) {
            Thread.sleep(50);
            List<String> received = StandInServer.received();
            events = String.join("\n", received.subList(eventsBefore, received.size()));
        }
        for (String event : new String[] {"vpn_connect_started", "vpn_connected", "vpn_disconnected"}) {
            assertTrue(event, events.contains("\"event\":\"" + event + "\""));
        }
    }
}
