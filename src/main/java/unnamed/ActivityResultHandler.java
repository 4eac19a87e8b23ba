/*
 * Routes one kind of activity result back into the main screen, chosen by the request code fixed
 * at construction: 0 handles the subscription picker, 1 the notification permission prompt, and
 * any other code the VPN consent screen. The picker path either tears down a server whose
 * subscription was removed or applies a newly picked one and connects. Both permission paths
 * continue a pending connect only while the activity's connectRequested flag is still set. A
 * denial clears that flag and shows a toast, so a later connect starts the flow again.
 */
package unnamed;

import Ixlebex.work.R;
import Ixlebex.work.ui.MainActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.widget.Toast;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

public final class ActivityResultHandler implements ActivityResultListener {
    public final MainActivity activity;
    public final int requestCode;

    public ActivityResultHandler(MainActivity activity, int requestCode) {
        this.requestCode = requestCode;
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) {
        // Code 0 and the default branch expect a LaunchResult and code 1 expects a Boolean; the
        // wrong type fails the cast.
        switch (requestCode) {
            case 0:         // subscription picker result
                LaunchResult launchResult = (LaunchResult) result;
                if (launchResult.resultCode == Activity.RESULT_OK && launchResult.data != null) {
                    if (launchResult.data.getBooleanExtra("subscription_removed", false)) {
                        // There is nothing to tear down when the active server is a free one or
                        // the remaining subscriptions still hold the current config.
                        if (activity.isFree || activity.subscriptions.containsConfig(activity.currentConfig)) {
                            break;
                        }
                        // The tunnel is stopped before the server fields are cleared, so it does
                        // not keep running on a config the screen no longer shows.
                        if (V2rayController.getConnectionState() != V2rayConstants.CONNECTION_STATES.DISCONNECTED) {
                            V2rayController.stopV2ray(activity);
                        }
                        activity.currentConfig = null;
                        activity.serverLabel = "Acme Connect";
                        activity.countryCode = "";
                        // The persisted active-server preferences are wiped along with the
                        // in-memory fields.
                        activity.getSharedPreferences("midas_active_server", Context.MODE_PRIVATE)
                                .edit().clear().apply();
                        activity.binding.serviceText.setText(R.string.import_service);
                        activity.updateServerView();
                    } else {
                        String selectedConfig = launchResult.data.getStringExtra("selected_config");
                        // A missing or empty selection leaves the current server untouched. A
                        // valid one is applied and then connected right away.
                        if (selectedConfig != null && !selectedConfig.isEmpty()) {
                            activity.applyServer(selectedConfig,
                                    launchResult.data.getStringExtra("selected_label"),
                                    launchResult.data.getBooleanExtra("selected_is_free", false),
                                    launchResult.data.getStringExtra("selected_country_code"));
                            activity.onConnectClicked();
                        }
                    }
                }
                break;
            case 1:         // notification permission result
                boolean granted = (boolean) result;
                if (activity.connectRequested) {
                    if (granted) {
                        // prepare returns an Intent only while VPN consent is still needed. A null
                        // result means consent already exists, so the tunnel starts at once.
                        Intent vpn = VpnService.prepare(activity);
                        if (vpn != null) {
                            activity.vpnPermissionLauncher.launch(vpn);
                        } else {
                            activity.startVpn();
                        }
                    } else {
                        activity.connectRequested = false;
                        Toast.makeText(activity, R.string.notification_permission_required, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:        // VPN permission result
                launchResult = (LaunchResult) result;
                if (activity.connectRequested) {
                    if (launchResult.resultCode == Activity.RESULT_OK) {
                        activity.startVpn();
                    } else {
                        activity.connectRequested = false;
                        Toast.makeText(activity, R.string.vpn_permission_required, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }
}
