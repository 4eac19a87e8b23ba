/*
 * Exposes the core and connection states and current upload and download speeds; traffic samples
 * are ignored unless onTrafficSample is overridden.
 */
package dev.dev7.lib.v2ray.interfaces;

import dev.dev7.lib.v2ray.utils.V2rayConstants;

public interface StateListener {
    V2rayConstants.CORE_STATES getCoreState();

    V2rayConstants.CONNECTION_STATES getConnectionState();

    long getUploadSpeed();

    long getDownloadSpeed();

    default void onTrafficSample(long uploadDeltaBytes, long downloadDeltaBytes) {
    }
}
