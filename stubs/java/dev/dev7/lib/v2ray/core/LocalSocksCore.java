// Stand-in for the native V2Ray core (not to be had here): a plain local SOCKS5 relay, so traffic
// through the tunnel's SOCKS port really flows.
package dev.dev7.lib.v2ray.core;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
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
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves the core's local SOCKS5 inbound on 127.0.0.1 and connects directly where each client asks
 * (TCP CONNECT and UDP ASSOCIATE, no authentication), counting the bytes it relays. The outbound
 * config is not dialled: it is only checked to be a link the core could read.
 */
public final class LocalSocksCore implements Closeable {
    private static final String LOOPBACK = "127.0.0.1";
    private final String config;
    private final AtomicLong uploadedBytes = new AtomicLong();
    private final AtomicLong downloadedBytes = new AtomicLong();
    private final Set<Closeable> openResources = ConcurrentHashMap.newKeySet();
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "core-socks");
        thread.setDaemon(true);
        return thread;
    });
    private ServerSocket serverSocket;

    public LocalSocksCore(String config) {
        this.config = config;
    }

    /**
     * Opens the SOCKS inbound on a free loopback port and returns that port.
     */
    public synchronized int start() throws IOException {
        if (config == null || !config.contains("://")) {
            throw new IOException("Unreadable outbound config");
        }
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK));
        openResources.add(serverSocket);
        ServerSocket server = serverSocket;
        workers.execute(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    openResources.add(client);
                    workers.execute(() -> serve(client));
                }
            } catch (IOException closed) {
                // close() ends the loop.
            }
        });
        return serverSocket.getLocalPort();
    }

    /** Bytes relayed towards the targets since the previous call. */
    public long takeUploadedBytes() {
        return uploadedBytes.getAndSet(0L);
    }

    /** Bytes relayed back to the clients since the previous call. */
    public long takeDownloadedBytes() {
        return downloadedBytes.getAndSet(0L);
    }

    @Override
    public void close() {
        for (Closeable resource : openResources.toArray(new Closeable[0])) {
            closeQuietly(resource);
        }
        workers.shutdownNow();
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Greeting: VER NMETHODS METHODS; "no authentication" is always chosen.
            if (in.readUnsignedByte() != 5) {
                return;
            }
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[]{5, 0});
            // Request: VER CMD RSV, then the address.
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            InetSocketAddress target = readAddress(in);
            if (command == 1) {
                connect(client, out, target);
            } else if (command == 3) {
                associate(client, out);
            } else {
                out.write(encode(5, 7, 0, null));
            }
        } catch (IOException ignored) {
            // A client that closes or sends garbage is dropped.
        } finally {
            closeQuietly(client);
        }
    }

    private void connect(Socket client, OutputStream out, InetSocketAddress target) throws IOException {
        Socket upstream = new Socket();
        openResources.add(upstream);
        try {
            upstream.connect(target, 10_000);
        } catch (IOException e) {
            // 4: host unreachable (the name did not resolve), 5: connection refused.
            out.write(encode(5, target.isUnresolved() ? 4 : 5, 0, null));
            closeQuietly(upstream);
            return;
        }
        out.write(encode(5, 0, 0, (InetSocketAddress) upstream.getLocalSocketAddress()));
        out.flush();
        workers.execute(() -> pump(upstream, client, downloadedBytes));
        pump(client, upstream, uploadedBytes);
    }

    private void pump(Socket source, Socket target, AtomicLong counter) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = source.getInputStream();
            OutputStream out = target.getOutputStream();
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                out.flush();
                counter.addAndGet(read);
            }
        } catch (IOException ignored) {
            // Either side closing ends the relay.
        } finally {
            closeQuietly(source);
            closeQuietly(target);
        }
    }

    private void associate(Socket control, OutputStream out) throws IOException {
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        openResources.add(udp);
        out.write(encode(5, 0, 0, (InetSocketAddress) udp.getLocalSocketAddress()));
        out.flush();
        workers.execute(() -> relayDatagrams(udp));
        try {
            // The association lasts while the control connection stays open.
            InputStream in = control.getInputStream();
            while (in.read() >= 0) {
                // Discarded.
            }
        } finally {
            closeQuietly(udp);
        }
    }

    private void relayDatagrams(DatagramSocket udp) {
        byte[] buffer = new byte[65535];
        SocketAddress clientAddress = null;
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                // The first sender is the client; every other sender is a target answering.
                if (clientAddress == null) {
                    clientAddress = packet.getSocketAddress();
                }
                if (clientAddress.equals(packet.getSocketAddress())) {
                    // RSV RSV FRAG, address, data. Fragments are not supported and are dropped.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 0, packet.getLength()));
                    in.readUnsignedShort();
                    if (in.readUnsignedByte() != 0) {
                        continue;
                    }
                    InetSocketAddress target = readAddress(in);
                    int header = packet.getLength() - in.available();
                    if (!target.isUnresolved()) {
                        udp.send(new DatagramPacket(buffer, header, packet.getLength() - header, target));
                        uploadedBytes.addAndGet(packet.getLength() - header);
                    }
                } else {
                    byte[] head = encode(0, 0, 0, (InetSocketAddress) packet.getSocketAddress());
                    byte[] reply = new byte[head.length + packet.getLength()];
                    System.arraycopy(head, 0, reply, 0, head.length);
                    System.arraycopy(buffer, 0, reply, head.length, packet.getLength());
                    udp.send(new DatagramPacket(reply, reply.length, clientAddress));
                    downloadedBytes.addAndGet(packet.getLength());
                }
            }
        } catch (IOException closed) {
            // Closing the socket ends the association.
        }
    }

    // ATYP ADDR PORT; a name is resolved here and stays unresolved if it cannot be.
    private static InetSocketAddress readAddress(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        if (type == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            return new InetSocketAddress(new String(name, StandardCharsets.UTF_8), in.readUnsignedShort());
        }
        if (type != 1 && type != 4) {
            throw new IOException("Unsupported address type");
        }
        byte[] address = new byte[type == 1 ? 4 : 16];
        in.readFully(address);
        return new InetSocketAddress(InetAddress.getByAddress(address), in.readUnsignedShort());
    }

    // Three leading bytes, then ATYP ADDR PORT; a null address is sent as 0.0.0.0:0.
    private static byte[] encode(int first, int second, int third, InetSocketAddress address) {
        byte[] ip = address == null ? new byte[4] : address.getAddress().getAddress();
        int port = address == null ? 0 : address.getPort();
        byte[] message = new byte[6 + ip.length];
        message[0] = (byte) first;
        message[1] = (byte) second;
        message[2] = (byte) third;
        message[3] = (byte) (ip.length == 4 ? 1 : 4);
        System.arraycopy(ip, 0, message, 4, ip.length);
        message[4 + ip.length] = (byte) (port >>> 8);
        message[5 + ip.length] = (byte) port;
        return message;
    }

    private void closeQuietly(Closeable resource) {
        openResources.remove(resource);
        try {
            resource.close();
        } catch (IOException ignored) {
        }
    }
}
