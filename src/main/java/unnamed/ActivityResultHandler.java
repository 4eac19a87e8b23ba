package unnamed;

import Ixlebex.work.R;
import Ixlebex.work.ui.MainActivity;

import android.content.Intent;
import android.net.VpnService;
import android.widget.Toast;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

/**
 * One instance per launcher. requestCode selects the result kind: 0 is the subscription picker, 1
 * is notification permission, and any other value is VPN permission.
 */
public final class ActivityResultHandler implements ActivityResultListener {
    public final MainActivity activity;
    public final int requestCode;

    public ActivityResultHandler(MainActivity activity, int requestCode) {
        this.requestCode = requestCode;
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) {
        final int requestCode;
        final MainActivity host;
        requestCode = this.requestCode;
        host = activity;
        switch (requestCode) {
            case 0:         // subscription picker result
                // A cancelled picker or missing result data leaves the current server unchanged.
                LaunchResult r = (LaunchResult) result;
                if (r.resultCode == host.RESULT_OK && r.data != null) {
                    if (r.data.getBooleanExtra("subscription_removed", false)) {
                        // A removal matters only when the current server is not free and its
                        // config is no longer among the subscriptions.
                        if (host.isFree || host.subscriptions.containsConfig(host.currentConfig)) {
                            break;
                        }
                        // Stops the tunnel before the config is cleared, so it does not keep
                        // running with no server selected.
                        if (V2rayController.getConnectionState() != V2rayConstants.CONNECTION_STATES.DISCONNECTED) {
                            V2rayController.stopV2ray(host);
                        }
                        host.currentConfig = null;
                        host.serverLabel = "Acme Connect";
                        host.countryCode = "";
                        // Clears the stored active server so the removed one is not kept in
                        // preferences.
                        host.getSharedPreferences("midas_active_server", host.MODE_PRIVATE)
                   .edit().clear().apply();
                        host.binding.serviceText.setText(R.string.import_service);
                        host.updateServerView();
                    } else {
                        String id = r.data.getStringExtra("selected_config");
                        if (id != null && !id.isEmpty()) {
                            host.applyServer(id,
                                    r.data.getStringExtra("selected_label"),
                                    r.data.getBooleanExtra("selected_is_free", false),
                                    r.data.getStringExtra("selected_country_code"));
                            // Picking a server starts a connection straight away.
                            host.onConnectClicked();
                        }
                    }
                }
                break;
            case 1:         // notification permission result
                // Here the result is a Boolean. A null would throw on unboxing.
                boolean granted = (boolean) result;
                // Permission results that arrive without a pending connect request are ignored.
                if (host.connectRequested) {
                    if (granted) {
                        // prepare returns null when VPN consent is already given, so the VPN
                        // starts directly.
                        Intent vpn = VpnService.prepare(host);
                        if (vpn != null) {
                            host.vpnPermissionLauncher.launch(vpn);
                        } else {
                            host.startVpn();
                        }
                    } else {
                        host.connectRequested = false;
                        Toast.makeText(host, R.string.notification_permission_required, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:        // VPN permission result
                r = (LaunchResult) result;
                if (host.connectRequested) {
                    if (r.resultCode == host.RESULT_OK) {
                        host.startVpn();
                    } else {
                        host.connectRequested = false;
                        Toast.makeText(host, R.string.vpn_permission_required, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }
}
