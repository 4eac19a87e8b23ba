/*
 * Collects upload and download byte deltas and a sample count in memory, and adds them to lifetime
 * totals in private SharedPreferences on every tenth recorded sample or on an explicit flush. An
 * enabled flag, true by default, gates both recording and writing. Turning it off through
 * setCollectionEnabled also erases the stored totals. snapshot reads only the stored totals, so
 * samples still pending in an instance are not included. Instance methods are synchronized, so
 * record and flush never interleave on one object.
 */
package dev.dev7.lib.v2ray.services;

import android.content.Context;
import android.content.SharedPreferences;

/** Local-only traffic aggregation. */
public final class LocalVpnMetrics {
    public static final String PREFERENCES = "midas_telemetry_local";
    public static final String KEY_ENABLED = "analytics_enabled";
    public static final String KEY_DOWNLOAD_BYTES = "lifetime_download_bytes";
    public static final String KEY_UPLOAD_BYTES = "lifetime_upload_bytes";
    public static final String KEY_CONNECTED_SECONDS = "lifetime_connected_seconds";
    private static final int FLUSH_INTERVAL_SECONDS = 10;
    private final SharedPreferences preferences;
    private long pendingUpload;
    private long pendingDownload;
    private long pendingSeconds;

    public LocalVpnMetrics(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized void record(long uploadDelta, long downloadDelta) {
        if (!preferences.getBoolean(KEY_ENABLED, true)) return;
        pendingUpload = safeAdd(pendingUpload, uploadDelta);
        pendingDownload = safeAdd(pendingDownload, downloadDelta);
        // Each call adds exactly one second, whatever the deltas, so stored connected time equals
        // the number of recorded samples.
        pendingSeconds += 1L;
        // Example: on the tenth enabled call pendingSeconds reaches 10, so the totals are written
        // and all three counters are reset to zero.
        if (pendingSeconds >= FLUSH_INTERVAL_SECONDS) flush();
    }

    public synchronized void flush() {
        // With nothing pending there is nothing to add, so no preferences write is started.
        if (pendingSeconds == 0 && pendingUpload == 0 && pendingDownload == 0) return;
        // If collection was turned off after these samples were recorded, they are discarded
        // instead of being written into totals that were just erased.
        if (!preferences.getBoolean(KEY_ENABLED, true)) {
            pendingUpload = 0;
            pendingDownload = 0;
            pendingSeconds = 0;
            return;
        }
        // Each total is read, increased with the saturating add and written back in one editor;
        // apply commits it asynchronously.
        preferences.edit()
                .putLong(KEY_UPLOAD_BYTES,
                        safeAdd(preferences.getLong(KEY_UPLOAD_BYTES, 0L), pendingUpload))
                .putLong(KEY_DOWNLOAD_BYTES,
                        safeAdd(preferences.getLong(KEY_DOWNLOAD_BYTES, 0L), pendingDownload))
                .putLong(KEY_CONNECTED_SECONDS,
                        safeAdd(preferences.getLong(KEY_CONNECTED_SECONDS, 0L), pendingSeconds))
                .apply();
        pendingUpload = 0;
        pendingDownload = 0;
        pendingSeconds = 0;
    }

    public static void setCollectionEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, enabled);
        // Removing the totals means a later re-enable starts again from zero, because every read
        // defaults to 0.
        if (!enabled) {
            editor.remove(KEY_DOWNLOAD_BYTES)
                    .remove(KEY_UPLOAD_BYTES)
                    .remove(KEY_CONNECTED_SECONDS);
        }
        editor.apply();
    }

    public static Snapshot snapshot(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return new Snapshot(
                preferences.getLong(KEY_DOWNLOAD_BYTES, 0L),
                preferences.getLong(KEY_UPLOAD_BYTES, 0L),
                preferences.getLong(KEY_CONNECTED_SECONDS, 0L));
    }

    // Saturating add; non-positive increments are ignored.
    private static long safeAdd(long base, long increment) {
        // Example: safeAdd(5, -3) returns 5, and safeAdd(Long.MAX_VALUE - 1, 5) returns
        // Long.MAX_VALUE instead of wrapping to a negative value.
        if (increment <= 0) return base;
        if (base > Long.MAX_VALUE - increment) return Long.MAX_VALUE;
        return base + increment;
    }

    /**
     * Immutable copy of the three stored totals; the constructor takes download, upload, then
     * seconds.
     */
    public static final class Snapshot {
        public final long downloadBytes;
        public final long uploadBytes;
        public final long connectedSeconds;

        public Snapshot(long downloadBytes, long uploadBytes, long connectedSeconds) {
            this.downloadBytes = downloadBytes;
            this.uploadBytes = uploadBytes;
            this.connectedSeconds = connectedSeconds;
        }
    }
}
