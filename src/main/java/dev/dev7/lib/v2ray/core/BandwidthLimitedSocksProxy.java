/*
 * Runs a loopback SOCKS5 front end that forwards each client's handshake, request and traffic to a
 * SOCKS server on another local port. It throttles upload and download to fixed byte rates and
 * counts the bytes it moves. start binds an ephemeral port and launches the accept loop, and each
 * accepted client is handled on a worker thread. That worker relays the greeting, the request and
 * the reply, then either pumps TCP both ways or, for UDP ASSOCIATE, relays datagrams through a
 * socket of its own. Every socket is tracked in one shared set so close can shut them all, which
 * unblocks the workers waiting on them.
 */
package dev.dev7.lib.v2ray.core;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public final class BandwidthLimitedSocksProxy implements Closeable {
    private static final String TAG = "LimitedSocksProxy";
    private static final String IPV4_LOOPBACK = "127.0.0.1";
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 10_000;

    private final int upstreamPort;
    private final RateLimiter uploadLimiter;
    private final RateLimiter downloadLimiter;
    private final AtomicLong uploadedBytes = new AtomicLong();
    private final AtomicLong downloadedBytes = new AtomicLong();
    /**
     * Holds every socket that is still open; closeResource removes entries, and close closes
     * whatever remains so that blocked accept, read and receive calls throw and their threads
     * exit.
     */
    private final Set<Closeable> openResources = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final ExecutorService workers = Executors.newCachedThreadPool(new ProxyThreadFactory());
    /**
     * Volatile because worker loops poll it while start and close change it under the object lock.
     */
    private volatile boolean running;
    private ServerSocket serverSocket;

    public BandwidthLimitedSocksProxy(int upstreamPort, long bitsPerSecond) {
        this(upstreamPort, bitsPerSecond, bitsPerSecond);
    }

    public BandwidthLimitedSocksProxy(int upstreamPort, long uploadBitsPerSecond, long downloadBitsPerSecond) {
        if (upstreamPort <= 0 || upstreamPort > 65_535) {
            throw new IllegalArgumentException("Invalid upstream SOCKS port");
        }
        if (uploadBitsPerSecond <= 0L || downloadBitsPerSecond <= 0L) {
            throw new IllegalArgumentException("Upload and download limits must be positive");
        }
        this.upstreamPort = upstreamPort;
        // Limits arrive in bits and become bytes per second, floored at 1 so the limiter never
        // divides by zero: 12 bits gives 1 byte per second, and 7 bits gives 0, clamped to 1.
        this.uploadLimiter = new RateLimiter(Math.max(1L, uploadBitsPerSecond / Byte.SIZE));
        this.downloadLimiter = new RateLimiter(Math.max(1L, downloadBitsPerSecond / Byte.SIZE));
    }

    /**
     * A second call while running returns the existing port. Binding port 0 lets the system choose
     * a free loopback port, which is returned so callers can point clients at it.
     */
    public synchronized int start() throws IOException {
        if (running) {
            return serverSocket.getLocalPort();
        }

        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(IPV4_LOOPBACK, 0));
        openResources.add(serverSocket);
        // Must be set before the accept loop is submitted, or its while condition would end it at
        // once.
        running = true;
        workers.execute(this::acceptLoop);
        return serverSocket.getLocalPort();
    }

    @Override
    public synchronized void close() {
        // Clearing running first makes workers whose sockets are about to close exit quietly
        // instead of logging. The set is copied because closeResource removes entries while the
        // loop runs.
        running = false;
        for (Closeable resource : openResources.toArray(new Closeable[0])) {
            closeResource(resource);
        }
        // Interrupting the workers ends limiter waits and the latch wait in relayTcp; termination
        // is awaited for at most one second, and afterwards the executor accepts no new tasks.
        workers.shutdownNow();
        try {
            workers.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the count since the previous call and resets it in one atomic step, so a periodic
     * poller gets per-interval totals without losing concurrent additions.
     */
    public long takeUploadedBytes() {
        return uploadedBytes.getAndSet(0L);
    }

    public long takeDownloadedBytes() {
        return downloadedBytes.getAndSet(0L);
    }

    /**
     * Accept failures while running are logged and accepting continues; after close, the failure
     * caused by the closed server socket ends the loop silently.
     */
    public void acceptLoop() {
        while (running) {
            try {
                Socket connectedSocket = serverSocket.accept();
                configure(connectedSocket);
                // Registered before handing off so close reaches the client socket even if
                // handleClient has not started.
                openResources.add(connectedSocket);
                workers.execute(() -> handleClient(connectedSocket));
            } catch (IOException e) {
                if (running) {
                    Log.w(TAG, "Unable to accept SOCKS connection", e);
                }
            }
        }
    }

    /**
     * Opens a new upstream connection per client and replays the SOCKS5 exchange byte for byte,
     * inspecting only the command and the reply status. On a non-zero status the reply is
     * forwarded and the session ends; the finally block closes both sockets on every path.
     */
    public void handleClient(Socket client) {
        Socket upstream = new Socket();
        // Registered before connecting so close can abort a connect still inside its ten-second
        // timeout.
        openResources.add(upstream);
        try {
            configure(upstream);
            upstream.connect(new InetSocketAddress(IPV4_LOOPBACK, upstreamPort), CONNECT_TIMEOUT_MS);

            InputStream clientIn = client.getInputStream();
            OutputStream clientOut = client.getOutputStream();
            InputStream upstreamIn = upstream.getInputStream();
            OutputStream upstreamOut = upstream.getOutputStream();

            relayGreeting(clientIn, clientOut, upstreamIn, upstreamOut);

            SocksMessage request = readSocksMessage(clientIn, true);
            upstreamOut.write(request.raw);
            upstreamOut.flush();

            SocksMessage response = readSocksMessage(upstreamIn, false);
            // Command 3 is UDP ASSOCIATE; its reply is not forwarded as is, because relayUdp
            // substitutes one naming this proxy's own UDP socket so datagrams pass through the
            // limiters.
            if (request.command == 3 && response.status == 0) {
                relayUdp(clientIn, clientOut, upstream, response);
            } else {
                clientOut.write(response.raw);
                clientOut.flush();
                if (response.status == 0) {
                    relayTcp(client, upstream);
                }
            }
        } catch (IOException e) {
            if (running) {
                Log.w(TAG, "SOCKS connection failed", e);
            }
        } finally {
            closeResource(client);
            closeResource(upstream);
        }
    }

    /**
     * For example a greeting of 5, 1, 0 is forwarded as those three bytes, and the two-byte answer
     * such as 5, 0 is copied back to the client.
     */
    private void relayGreeting(InputStream clientIn, OutputStream clientOut, InputStream upstreamIn, OutputStream upstreamOut)
            throws IOException {
        int version = readUnsignedByte(clientIn);
        int methodCount = readUnsignedByte(clientIn);
        // A method count of zero reads nothing and forwards an empty list.
        byte[] methods = readExactly(clientIn, methodCount);
        upstreamOut.write(version);
        upstreamOut.write(methodCount);
        upstreamOut.write(methods);
        upstreamOut.flush();

        clientOut.write(readUnsignedByte(upstreamIn));
        clientOut.write(readUnsignedByte(upstreamIn));
        clientOut.flush();
    }

    /**
     * Starts one pump per direction and blocks until both finish; each pump closes both sockets on
     * exit, so one side ending unblocks the other pump's read.
     */
    private void relayTcp(Socket client, Socket upstream) throws IOException {
        CountDownLatch finished = new CountDownLatch(2);
        workers.execute(() -> pump(client, upstream, uploadLimiter, uploadedBytes, finished));
        workers.execute(() -> pump(upstream, client, downloadLimiter, downloadedBytes, finished));
        try {
            finished.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("TCP relay interrupted", e);
        }
    }

    /**
     * Waits on the limiter before writing each chunk of up to 16 KiB, so the rate applies to
     * forwarded bytes, and the counter grows only after a successful write.
     */
    private void pump(Socket source, Socket target, RateLimiter limiter, AtomicLong byteCounter, CountDownLatch finished) {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            InputStream sourceIn = source.getInputStream();
            OutputStream targetOut = target.getOutputStream();
            int read;
            while (running && (read = sourceIn.read(buffer)) >= 0) {
                // Skipped so the limiter is not charged, since even zero bytes would reserve its
                // one-nanosecond minimum.
                if (read == 0) {
                    continue;
                }
                limiter.acquire(read);
                targetOut.write(buffer, 0, read);
                targetOut.flush();
                byteCounter.addAndGet(read);
            }
        } catch (IOException ignored) {
            // Either side closing the socket is normal at the end of a TCP stream.
        } finally {
            closeResource(source);
            closeResource(target);
            finished.countDown();
        }
    }

    /**
     * Gives the client this proxy's own datagram socket instead of upstream's relay address, so
     * packets can be throttled on the way through. The calling thread then drains the TCP control
     * connection until end of stream or error, and closing the UDP socket then stops the datagram
     * thread.
     */
    private void relayUdp(InputStream clientIn, OutputStream clientOut, Socket controlSocket, SocksMessage udpAssociate)
            throws IOException {
        InetAddress bindAddress = udpAssociate.address;
        if (bindAddress == null || bindAddress.isAnyLocalAddress()) {
            bindAddress = InetAddress.getByName(IPV4_LOOPBACK);
        }
        InetSocketAddress upstreamRelay = new InetSocketAddress(bindAddress, udpAssociate.port);
        DatagramSocket udpSocket = new DatagramSocket(new InetSocketAddress(IPV4_LOOPBACK, 0));
        openResources.add(udpSocket);

        clientOut.write(localUdpResponse(udpSocket.getLocalPort()));
        clientOut.flush();

        workers.execute(() -> relayUdpPackets(udpSocket, upstreamRelay));

        try {
            byte[] ignored = new byte[64];
            while (running && clientIn.read(ignored) >= 0) {
                // The UDP association lasts while the TCP control connection stays open.
            }
        } finally {
            closeResource(udpSocket);
            closeResource(controlSocket);
        }
    }

    // SOCKS5 success reply announcing the local IPv4 loopback relay on the given port.
    private static byte[] localUdpResponse(int port) {
        // Port bytes are big-endian: port 1080 becomes 4 and 56.
        return new byte[]{5, 0, 0, 1, 127, 0, 0, 1, (byte) (port >>> 8 & 0xff), (byte) (port & 0xff)};
    }

    /**
     * Packets from the upstream relay address go to the client; the first other sender becomes the
     * client, and later packets from any different sender are dropped. Downstream packets arriving
     * before any client packet are discarded, as there is no destination yet. Payloads, including
     * their SOCKS UDP header, are forwarded unchanged.
     */
    private void relayUdpPackets(DatagramSocket udpSocket, InetSocketAddress upstreamRelay) {
        byte[] buffer = new byte[65535];
        SocketAddress clientAddress = null;
        try {
            while (running && !udpSocket.isClosed()) {
                // A new packet each time restores the full buffer length, since receive shrinks a
                // packet's length to the datagram it got.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpSocket.receive(packet);
                SocketAddress source = packet.getSocketAddress();

                // InetSocketAddress equality compares both address and port, so only the exact
                // relay endpoint counts as upstream.
                if (upstreamRelay.equals(source)) {
                    if (clientAddress != null) {
                        downloadLimiter.acquire(packet.getLength());
                        udpSocket.send(new DatagramPacket(
                                packet.getData(),
                                packet.getOffset(),
                                packet.getLength(),
                                clientAddress));
                        downloadedBytes.addAndGet(packet.getLength());
                    }
                    continue;
                }

                if (clientAddress == null) {
                    clientAddress = source;
                }
                if (!clientAddress.equals(source)) {
                    continue;
                }
                uploadLimiter.acquire(packet.getLength());
                udpSocket.send(new DatagramPacket(
                        packet.getData(),
                        packet.getOffset(),
                        packet.getLength(),
                        upstreamRelay));
                uploadedBytes.addAndGet(packet.getLength());
            }
        } catch (IOException ignored) {
            // Closing udpSocket unblocks receive() during normal teardown.
        } finally {
            closeResource(udpSocket);
        }
    }

    /**
     * Disables Nagle batching so small handshake writes go out at once, and enables TCP keepalive.
     */
    private static void configure(Socket socket) throws SocketException {
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
    }

    /**
     * Removes before closing so the set holds only open resources; close errors are ignored, and
     * the repeat closes made by pump and handleClient on the same socket do nothing further.
     */
    private void closeResource(Closeable resource) {
        openResources.remove(resource);
        try {
            resource.close();
        } catch (IOException ignored) {
        }
    }

    private static int readUnsignedByte(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return value;
    }

    /**
     * Loops because read may return fewer bytes than asked; an early end of stream throws
     * EOFException rather than returning a short array.
     */
    private static byte[] readExactly(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = in.read(buffer, offset, length - offset);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
        }
        return buffer;
    }

    /**
     * Copies each header byte so the exact message can be forwarded.
     */
    private static int readAndCopy(InputStream in, ByteArrayOutputStream copy) throws IOException {
        int value = readUnsignedByte(in);
        copy.write(value);
        return value;
    }

    /**
     * Reads version, command or status, a reserved byte, address type, address and port. Type 1
     * has 4 address bytes, type 4 has 16, and type 3 a length byte followed by that many name
     * bytes.
     */
    private static SocksMessage readSocksMessage(InputStream in, boolean request) throws IOException {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        int version = readAndCopy(in, copy);
        int commandOrStatus = readAndCopy(in, copy);
        readAndCopy(in, copy);
        int addressType = readAndCopy(in, copy);
        // Checked only after the four header bytes are consumed and copied.
        if (version != 5) {
            throw new IOException("Unsupported SOCKS version");
        }

        int addressLength;
        if (addressType == 1) {
            addressLength = 4;
        } else if (addressType == 4) {
            addressLength = 16;
        } else if (addressType == 3) {
            addressLength = readAndCopy(in, copy);
        } else {
            throw new IOException("Unsupported SOCKS address type");
        }

        byte[] address = readExactly(in, addressLength);
        copy.write(address);
        // Big-endian: bytes 0x1F and 0x90 give port 8080.
        int port = (readAndCopy(in, copy) << 8) | readAndCopy(in, copy);

        InetAddress inetAddress = null;
        // Request domain names stay unresolved with a null address since the request is forwarded
        // raw; reply names are resolved because relayUdp needs a concrete address.
        if (addressType == 1 || addressType == 4) {
            inetAddress = InetAddress.getByAddress(address);
        } else if (!request) {
            inetAddress = InetAddress.getByName(new String(address, StandardCharsets.UTF_8));
        }

        // Only one of command and status is filled and the other is -1, so a request's status and
        // a reply's command carry no meaning.
        return new SocksMessage(copy.toByteArray(), request ? commandOrStatus : -1, request ? -1 : commandOrStatus,
                inetAddress, port);
    }

    /**
     * Reservations are made under the lock in call order, so concurrent callers queue one after
     * another on one schedule rather than each getting the full rate.
     */
    public static final class RateLimiter {
        private final long bytesPerSecond;
        private long nextSlotNanos;

        public RateLimiter(long bytesPerSecond) {
            this.bytesPerSecond = bytesPerSecond;
        }

        /**
         * Parks in a loop because parkNanos may return early, recomputing the remaining time from
         * a fixed deadline; an interrupt ends the wait so shutdownNow does not leave threads
         * parked.
         */
        public void acquire(int bytes) {
            long delayNanos = reserveDelayNanos(bytes, System.nanoTime());
            long deadline = System.nanoTime() + delayNanos;
            while (delayNanos > 0) {
                LockSupport.parkNanos(delayNanos);
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                delayNanos = deadline - System.nanoTime();
            }
        }

        /**
         * At 1000 bytes per second, 500 bytes take 500,000,000 ns. If the previous slot ends 200
         * ms after now, the call returns a 200 ms delay and moves the next slot to 700 ms after
         * now.
         */
        public synchronized long reserveDelayNanos(int bytes, long nowNanos) {
            long start = Math.max(nowNanos, nextSlotNanos);
            // Rounded up and at least one nanosecond, so every call advances the schedule.
            long transmissionNanos = Math.max(1L, (long) Math.ceil((bytes * 1_000_000_000.0D) / bytesPerSecond));
            nextSlotNanos = start + transmissionNanos;
            return start - nowNanos;
        }
    }

    /**
     * Names threads with a rising number and makes them daemons, so leftover workers do not keep
     * the process alive.
     */
    public static final class ProxyThreadFactory implements ThreadFactory {
        private final AtomicInteger nextId = new AtomicInteger();

        private ProxyThreadFactory() {
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "limited-socks-" + nextId.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Pairs the raw bytes to forward with the fields parsed from them; address is null for a
     * request naming a domain.
     */
    public static final class SocksMessage {
        final byte[] raw;
        final int command;
        final int status;
        final InetAddress address;
        final int port;

        public SocksMessage(byte[] raw, int command, int status, InetAddress address, int port) {
            this.raw = raw;
            this.command = command;
            this.status = status;
            this.address = address;
            this.port = port;
        }
    }
}
