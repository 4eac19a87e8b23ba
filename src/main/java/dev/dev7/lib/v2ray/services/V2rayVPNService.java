/*
 * Runs the VPN tunnel for one outbound config at a time. onStartCommand first tears down any
 * earlier tunnel, then starts LocalSocksCore. When both limits are positive it puts a
 * BandwidthLimitedSocksProxy in front of the core. It then establishes the tun and hands its
 * descriptor on from a separate thread. Finally it posts a one-second tick that records traffic in
 * LocalVpnMetrics and broadcasts it. connectionState is static and volatile so that
 * V2rayController can read and preset it from outside. Inside the service every state change goes
 * through setState, which broadcasts it. release() undoes what a start built, and it is shared by
 * stop(), a new start and onDestroy.
 */
package dev.dev7.lib.v2ray.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import dev.dev7.lib.v2ray.core.BandwidthLimitedSocksProxy;
import dev.dev7.lib.v2ray.core.LocalSocksCore;
import dev.dev7.lib.v2ray.interfaces.StateListener;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import unnamed.TaskRunnable;

/**
 * The tunnel: runs the core with one outbound config, paces a free server's traffic through
 * BandwidthLimitedSocksProxy, establishes the tun, and broadcasts its state and traffic once a
 * second.
 */
public final class V2rayVPNService extends VpnService implements StateListener {
    /**
     * Intent extra keys that V2rayController fills when it starts or stops the service.
     */
    public static final String EXTRA_COMMAND = "V2RAY_SERVICE_COMMAND";
    public static final String EXTRA_REMARK = "V2RAY_REMARK";
    public static final String EXTRA_CONFIG = "V2RAY_CONFIG";
    public static final String EXTRA_BLOCKED_APPS = "V2RAY_BLOCKED_APPS";
    public static final String EXTRA_UPLOAD_BITS = "V2RAY_UPLOAD_BITS";
    public static final String EXTRA_DOWNLOAD_BITS = "V2RAY_DOWNLOAD_BITS";
    public static final String EXTRA_ICON = "V2RAY_ICON";
    public static final String EXTRA_APP_NAME = "V2RAY_APP_NAME";
    /**
     * A missing or unknown command value is treated like COMMAND_STOP.
     */
    public static final int COMMAND_START = 1;
    public static final int COMMAND_STOP = 2;
    private static final String TAG = "V2rayVPNService";
    private static final String CHANNEL_ID = "v2ray_service";
    /**
     * The same id is used by showNotification to post and by release to cancel.
     */
    private static final int NOTIFICATION_ID = 1;
    // TaskRunnable's kind that hands the tun descriptor on (its default branch).
    private static final int SEND_DESCRIPTOR_KIND = 13;

    /** The state V2rayController reports; DISCONNECTED while no tunnel runs. */
    public static volatile V2rayConstants.CONNECTION_STATES connectionState =
            V2rayConstants.CONNECTION_STATES.DISCONNECTED;

    /** The SOCKS port tun2socks is pointed at: the proxy's for a limited server, else the core's. */
    public int socksPort;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance, so removeCallbacks in release matches the one that was
     * posted; a fresh method reference would not match.
     */
    private final Runnable statisticsTick = this::tick;
    /**
     * IDLE until the first core starts, RUNNING after core.start(), STOPPED once release closes
     * the core.
     */
    private V2rayConstants.CORE_STATES coreState = V2rayConstants.CORE_STATES.IDLE;
    private LocalSocksCore core;
    private BandwidthLimitedSocksProxy proxy;
    private ParcelFileDescriptor tunInterface;
    private LocalVpnMetrics metrics;
    /**
     * Taken from elapsedRealtime, so a change of the wall clock does not bend the reported
     * duration.
     */
    private long connectedAtMillis;
    /**
     * Bytes counted in the last tick, which stands for bytes per second because ticks run one
     * second apart; release sets both to 0.
     */
    private long uploadSpeed;
    private long downloadSpeed;

    @Override
    public void onCreate() {
        super.onCreate();
        // release() flushes metrics on every start and stop, so it must exist before any command;
        // onCreate runs before onStartCommand.
        metrics = new LocalVpnMetrics(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system carries no config, so it stops like an explicit stop command.
        if (intent == null || intent.getIntExtra(EXTRA_COMMAND, COMMAND_STOP) != COMMAND_START) {
            stop();
            return START_NOT_STICKY;
        }
        // A new server while one runs: the old tunnel goes without reporting DISCONNECTED.
        release();
        // CONNECTING is broadcast before the slow steps, so listeners see progress.
        setState(V2rayConstants.CONNECTION_STATES.CONNECTING);
        String remark = intent.getStringExtra(EXTRA_REMARK);
        try {
            core = new LocalSocksCore(intent.getStringExtra(EXTRA_CONFIG));
            // socksPort first holds the core's port; it is overwritten below only when a proxy is
            // put in front.
            socksPort = core.start();
            coreState = V2rayConstants.CORE_STATES.RUNNING;
            long uploadBits = intent.getLongExtra(EXTRA_UPLOAD_BITS, 0L);
            long downloadBits = intent.getLongExtra(EXTRA_DOWNLOAD_BITS, 0L);
            // Pacing needs both limits. For example, uploadBits 1000000 with downloadBits 0 starts
            // no proxy, and the traffic runs unpaced in both directions.
            if (uploadBits > 0L && downloadBits > 0L) {
                proxy = new BandwidthLimitedSocksProxy(socksPort, uploadBits, downloadBits);
                socksPort = proxy.start();
            }
            establishTun(remark, intent.getStringArrayListExtra(EXTRA_BLOCKED_APPS));
        } catch (IOException | RuntimeException e) {
            // Any failure along the way tears down whatever already started (a running core, a
            // proxy) and reports DISCONNECTED through stop().
            Log.w(TAG, "Unable to start the tunnel", e);
            stop();
            return START_NOT_STICKY;
        }
        // Set only after a successful start, so the duration counts from the tunnel being up.
        connectedAtMillis = SystemClock.elapsedRealtime();
        showNotification(intent.getIntExtra(EXTRA_ICON, 0), intent.getStringExtra(EXTRA_APP_NAME), remark);
        setState(V2rayConstants.CONNECTION_STATES.CONNECTED);
        // The first tick comes one second after CONNECTED.
        handler.postDelayed(statisticsTick, 1000L);
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // The system revokes the VPN, for example when another VPN app takes over, and the tunnel
        // then shuts down fully.
        stop();
    }

    @Override
    public void onDestroy() {
        // After stop() the state is already DISCONNECTED, so this guard avoids a second teardown
        // and a duplicate broadcast.
        if (connectionState != V2rayConstants.CONNECTION_STATES.DISCONNECTED) {
            release();
            setState(V2rayConstants.CONNECTION_STATES.DISCONNECTED);
        }
        super.onDestroy();
    }

    @Override
    public V2rayConstants.CORE_STATES getCoreState() {
        return coreState;
    }

    @Override
    public V2rayConstants.CONNECTION_STATES getConnectionState() {
        return connectionState;
    }

    @Override
    public long getUploadSpeed() {
        return uploadSpeed;
    }

    @Override
    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    @Override
    public void onTrafficSample(long uploadDeltaBytes, long downloadDeltaBytes) {
        metrics.record(uploadDeltaBytes, downloadDeltaBytes);
    }

    /**
     * Sends the tun descriptor to tun2socks over its local socket, retrying while tun2socks is
     * still coming up.
     */
    public static void sendTunDescriptor(String socketPath, FileDescriptor tunDescriptor) {
        // The sleep comes before each try and doubles each time: 50, 100, 200, 400, 800 and 1600
        // ms, about 3.2 s in all. After the sixth failure it returns without an error.
        for (int attempt = 0; attempt < 6; attempt++) {
            try {
                Thread.sleep(50L << attempt);
                LocalSocket socket = new LocalSocket();
                try {
                    socket.connect(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
                    // The descriptor travels as ancillary data, which is only sent along with
                    // written bytes, so the one-byte write carries it.
                    socket.setFileDescriptorsForSend(new FileDescriptor[]{tunDescriptor});
                    socket.getOutputStream().write(42);
                    return;
                } finally {
                    // The socket is closed on success and on failure alike; the receiver keeps its
                    // own copy of the descriptor once it has been sent.
                    socket.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "tun2socks not reachable yet", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up on any further tries.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void establishTun(String remark, ArrayList<String> blockedApps) throws IOException {
        Builder builder = new Builder()
                .setSession(remark == null ? "" : remark)
                .setMtu(1500)
                .addAddress(InetAddress.getByName("10.10.14.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("1.1.1.1"));
        if (blockedApps != null) {
            for (String packageName : blockedApps) {
                try {
                    // The listed apps bypass the tunnel and use the network directly.
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // An uninstalled app needs no exclusion.
                }
            }
        }
        tunInterface = builder.establish();
        // establish() gives null when the system lends no interface (no VPN device on this host);
        // the core's SOCKS port then still serves, and there is no descriptor to hand on.
        if (tunInterface != null) {
            // Runs on its own thread because handing on the descriptor can wait seconds for
            // tun2socks, which must not block onStartCommand. The socket path lies under the app's
            // files directory.
            new Thread(new TaskRunnable(new File(getFilesDir(), "sock_path").getAbsolutePath(),
                    SEND_DESCRIPTOR_KIND, tunInterface.getFileDescriptor())).start();
        }
    }

    private void tick() {
        // The core's counters are taken every tick; with a proxy, the proxy's counts then replace
        // them.
        long uploaded = core.takeUploadedBytes();
        long downloaded = core.takeDownloadedBytes();
        // With a limited server the user's traffic is what the proxy passed on.
        if (proxy != null) {
            uploaded = proxy.takeUploadedBytes();
            downloaded = proxy.takeDownloadedBytes();
        }
        uploadSpeed = uploaded;
        downloadSpeed = downloaded;
        onTrafficSample(uploaded, downloaded);
        broadcast();
        // Re-posting keeps the chain going. It ends only when release() removes the pending tick,
        // which happens before the core is closed and set to null.
        handler.postDelayed(statisticsTick, 1000L);
    }

    private void setState(V2rayConstants.CONNECTION_STATES state) {
        connectionState = state;
        broadcast();
    }

    private void broadcast() {
        // For example, connected 125400 ms ago gives 125 s. Any state other than CONNECTED reports
        // 0.
        long seconds = connectionState == V2rayConstants.CONNECTION_STATES.CONNECTED
                ? (SystemClock.elapsedRealtime() - connectedAtMillis) / 1000L : 0L;
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(V2rayConstants.V2RAY_SERVICE_STATICS_BROADCAST_INTENT)
                .setPackage(getPackageName())
                .putExtra(V2rayConstants.SERVICE_CONNECTION_STATE_BROADCAST_EXTRA, connectionState)
                .putExtra(V2rayConstants.SERVICE_DURATION_BROADCAST_EXTRA, seconds)
                .putExtra(V2rayConstants.SERVICE_UPLOAD_SPEED_BROADCAST_EXTRA, uploadSpeed)
                .putExtra(V2rayConstants.SERVICE_DOWNLOAD_SPEED_BROADCAST_EXTRA, downloadSpeed));
    }

    private void showNotification(int icon, String appName, String remark) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        Notification.Builder builder;
        // Notification channels exist from API 26 on, and creating the same channel id again only
        // updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user cannot swipe it away while the tunnel runs.
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(icon)
                .setContentTitle(appName)
                .setContentText(remark)
                .setOngoing(true)
                .build());
    }

    private void stop() {
        release();
        setState(V2rayConstants.CONNECTION_STATES.DISCONNECTED);
        stopSelf();
    }

    // Stops the statistics, the proxy, the core and the tun, and writes the pending totals.
    private void release() {
        // Removed first, so a pending tick cannot run against a core or proxy that is already
        // closed and set to null.
        handler.removeCallbacks(statisticsTick);
        if (proxy != null) {
            proxy.close();
            proxy = null;
        }
        if (core != null) {
            core.close();
            core = null;
            coreState = V2rayConstants.CORE_STATES.STOPPED;
        }
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (IOException ignored) {
            }
            tunInterface = null;
        }
        // Writes the recorded totals on every teardown, including one where the start failed.
        metrics.flush();
        uploadSpeed = 0L;
        downloadSpeed = 0L;
        // Removes the ongoing notification together with the tunnel.
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }
}
