package dev.dev7.lib.v2ray.utils;

/**
 * States and broadcast names shared by V2rayController, V2rayVPNService and the app's receiver.
 */
public final class V2rayConstants {
    /** Action of the once-a-second statistics broadcast, sent only to this package. */
    public static final String V2RAY_SERVICE_STATICS_BROADCAST_INTENT = "V2RAY_SERVICE_STATICS_INTENT";
    /** A CONNECTION_STATES value. */
    public static final String SERVICE_CONNECTION_STATE_BROADCAST_EXTRA = "CONNECTION_STATE_EXTRA";
    /** Seconds since the tunnel came up, as a long. */
    public static final String SERVICE_DURATION_BROADCAST_EXTRA = "SERVICE_DURATION_EXTRA";
    /** Bytes per second, as longs. */
    public static final String SERVICE_UPLOAD_SPEED_BROADCAST_EXTRA = "UPLOAD_SPEED_EXTRA";
    public static final String SERVICE_DOWNLOAD_SPEED_BROADCAST_EXTRA = "DOWNLOAD_SPEED_EXTRA";

    private V2rayConstants() {
    }

    public enum CONNECTION_STATES {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }

    public enum CORE_STATES {
        RUNNING,
        IDLE,
        STOPPED
    }
}
