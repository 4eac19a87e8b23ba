package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;

import dev.dev7.lib.v2ray.services.V2rayVPNService;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.util.ArrayList;

/**
 * The app's entry to the tunnel: starts and stops V2rayVPNService and reports its state.
 */
public final class V2rayController {
    private static int notificationIcon;
    private static String applicationName;

    private V2rayController() {
    }

    /**
     * Keeps the icon and name that the service shows in its notification and VPN session.
     */
    public static void init(Context context, int iconResId, String appName) {
        notificationIcon = iconResId;
        applicationName = appName;
    }

    public static V2rayConstants.CONNECTION_STATES getConnectionState() {
        return V2rayVPNService.connectionState;
    }

    /**
     * Starts the tunnel with one outbound config. Limits of 0 leave the traffic unpaced; positive
     * limits (bits per second) are enforced by the service's bandwidth-limited proxy.
     */
    public static void startV2ray(Context context, String remark, String config, ArrayList<String> blockedApps,
            long uploadBits, long downloadBits) {
        // Reported at once, so a second tap before the service runs stops instead of starting again.
        V2rayVPNService.connectionState = V2rayConstants.CONNECTION_STATES.CONNECTING;
        context.startService(new Intent(context, V2rayVPNService.class)
                .putExtra(V2rayVPNService.EXTRA_COMMAND, V2rayVPNService.COMMAND_START)
                .putExtra(V2rayVPNService.EXTRA_REMARK, remark)
                .putExtra(V2rayVPNService.EXTRA_CONFIG, config)
                .putStringArrayListExtra(V2rayVPNService.EXTRA_BLOCKED_APPS, blockedApps)
                .putExtra(V2rayVPNService.EXTRA_UPLOAD_BITS, uploadBits)
                .putExtra(V2rayVPNService.EXTRA_DOWNLOAD_BITS, downloadBits)
                .putExtra(V2rayVPNService.EXTRA_ICON, notificationIcon)
                .putExtra(V2rayVPNService.EXTRA_APP_NAME, applicationName));
    }

    public static void stopV2ray(Context context) {
        context.startService(new Intent(context, V2rayVPNService.class)
                .putExtra(V2rayVPNService.EXTRA_COMMAND, V2rayVPNService.COMMAND_STOP));
    }
}
