/*
 * Tests the rate-limited SOCKS relay placed in front of a local SOCKS core. It covers the rate
 * limiter's timing arithmetic, the constructor's argument checks, and a live loopback run with a
 * TCP echo, a refused connect and a UDP associate. The live test starts the core, wraps its port
 * in the proxy at separate upload and download rates, and measures the elapsed time. It also
 * checks the byte counts the proxy hands out through its take methods, which reset to zero once
 * read.
 */
package dev.dev7.lib.v2ray.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

import org.junit.Test;

public class BandwidthLimitedSocksProxyTest {

    @Test
    public void rateLimiterQueuesReservationsAtItsRate() {
        // At 1000 B/s, the first 500 B at time 0 start at once and push the next free moment to
        // 0.5 s; the second 500 B then wait 500 ms, moving it to 1.0 s; 1 B asked for at 0.25 s
        // waits 0.75 s.
        BandwidthLimitedSocksProxy.RateLimiter limiter = new BandwidthLimitedSocksProxy.RateLimiter(1000);
        // 500 B at 1000 B/s take 0.5 s; the second caller waits for the first one's airtime.
        assertEquals(0L, limiter.reserveDelayNanos(500, 0L));
        assertEquals(500_000_000L, limiter.reserveDelayNanos(500, 0L));
        assertEquals(750_000_000L, limiter.reserveDelayNanos(1, 250_000_000L));
        // Idle time is not banked as credit, and even 0 bytes reserve 1 ns.
        assertEquals(0L, limiter.reserveDelayNanos(0, 5_000_000_000L));
        assertEquals(1L, limiter.reserveDelayNanos(1, 5_000_000_000L));
        // A zero first argument is rejected, as is a zero third argument to the three-argument
        // form.
        assertThrows(IllegalArgumentException.class, () -> new BandwidthLimitedSocksProxy(0, 8));
        assertThrows(IllegalArgumentException.class, () -> new BandwidthLimitedSocksProxy(1080, 8, 0));
    }

    @Test
    public void relaysTcpAndUdpThroughTheCorePacedAndCounted() throws Exception {
        // The echo sockets and the core are closed by try-with-resources even when an assertion
        // fails.
        try (ServerSocket echo = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
                DatagramSocket udpEcho = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
                LocalSocksCore core = new LocalSocksCore("vless://id@host:443")) {
            Thread echoThread = new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    peer.getInputStream().transferTo(peer.getOutputStream());
                } catch (Exception ignored) {
                }
            });
            echoThread.start();
            // 100 000 B/s up, 200 000 B/s down.
            BandwidthLimitedSocksProxy proxy = new BandwidthLimitedSocksProxy(core.start(), 800_000L, 1_600_000L);
            InetSocketAddress proxyAddress = new InetSocketAddress("127.0.0.1", proxy.start());
            byte[] payload = new byte[150_000];
            Arrays.fill(payload, (byte) 7);
            long started = System.nanoTime();
            try (Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, proxyAddress))) {
                socket.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
                socket.getOutputStream().write(payload);
                byte[] back = new byte[payload.length];
                new DataInputStream(socket.getInputStream()).readFully(back);
                assertArrayEquals(payload, back);
            }
            // All but the first chunk wait for their airtime: (150 000 - 16 384) / 100 000 s.
            assertTrue(System.nanoTime() - started >= 1_300_000_000L);
            // The relay counts a chunk just after writing it on, so the last count may trail the echo.
            long uploaded = 0;
            long downloaded = 0;
            // The counters are drained for up to about 2 s, summing each take, until both
            // directions reach the 150 000 B that were sent.
            for (int i = 0; i < 100 && (uploaded < 150_000L || downloaded < 150_000L); i++) {
                Thread.sleep(i == 0 ? 0 : 20);
                uploaded += proxy.takeUploadedBytes();
                downloaded += proxy.takeDownloadedBytes();
            }
            assertEquals(150_000L, uploaded);
            assertEquals(150_000L, downloaded);
            assertEquals(0L, proxy.takeUploadedBytes());

            // A refused target is reported to the client, not relayed.
            try (Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, proxyAddress))) {
                // Nothing listens on loopback port 1, so the relay's failure reply makes the
                // client's connect throw.
                assertThrows(SocketException.class, () -> socket.connect(new InetSocketAddress("127.0.0.1", 1)));
            }

            // UDP: the client is sent the proxy's own relay, and a datagram goes to the echo and back.
            Thread udpThread = new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[100], 100);
                    udpEcho.receive(packet);
                    udpEcho.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            udpThread.start();
            try (Socket control = new Socket("127.0.0.1", proxyAddress.getPort());
                    DatagramSocket client = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
                OutputStream out = control.getOutputStream();
                DataInputStream in = new DataInputStream(control.getInputStream());
                out.write(new byte[]{5, 1, 0, 5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
                byte[] reply = new byte[12];
                in.readFully(reply);
                assertArrayEquals(new byte[]{5, 0}, Arrays.copyOf(reply, 2));
                assertArrayEquals(new byte[]{5, 0, 0, 1, 127, 0, 0, 1}, Arrays.copyOfRange(reply, 2, 10));
                int relayPort = (reply[10] & 0xff) << 8 | reply[11] & 0xff;
                int echoPort = udpEcho.getLocalPort();
                // Each UDP datagram carries the SOCKS5 UDP header: two reserved bytes, fragment 0,
                // address type 1, the target IPv4 address and big-endian port, and then the
                // two-byte payload.
                byte[] datagram = {0, 0, 0, 1, 127, 0, 0, 1, (byte) (echoPort >>> 8), (byte) echoPort, 'h', 'i'};
                client.send(new DatagramPacket(datagram, datagram.length, new InetSocketAddress("127.0.0.1", relayPort)));
                DatagramPacket answer = new DatagramPacket(new byte[100], 100);
                client.setSoTimeout(5000);
                client.receive(answer);
                // The reply returns with the same header, which now names the echo as its source,
                // so it equals the datagram that was sent.
                assertArrayEquals(datagram, Arrays.copyOf(answer.getData(), answer.getLength()));
                // UDP upload is counted as the whole datagram including its header, which is 12
                // bytes here.
                assertEquals(datagram.length, proxy.takeUploadedBytes());
            }
            proxy.close();
        }
    }
}
