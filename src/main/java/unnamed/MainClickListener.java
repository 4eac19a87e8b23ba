/*
 * Handles clicks on the main screen's buttons, with the index chosen at construction picking one
 * of six actions. It launches the server picker or the support screen, toggles the V2ray
 * connection, shares, refreshes the IP, or opens the services page in a browser. All the work is
 * delegated to MainActivity or to V2rayController.
 */
package unnamed;

import Ixlebex.work.ui.MainActivity;
import Ixlebex.work.ui.ServersActivity;
import Ixlebex.work.ui.SupportActivity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

/**
 * Click handler for the main screen buttons; {@code index} selects the action.
 */
public final class MainClickListener implements View.OnClickListener {

    public final int index;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Index values outside 0–5 fall through to default, which opens the same page as case 5.
        switch (index) {

            case 0:
                // open the server list in premium mode
                activity.serverPickerLauncher.launch(
                        new Intent(activity, ServersActivity.class)
                                .putExtra("server_mode", "premium")
                );
                break;
            case 1: {
                // connect, or stop the running connection
                V2rayConstants.CONNECTION_STATES currentState = V2rayController.getConnectionState();
                // Any state other than DISCONNECTED counts as active, including a connection that
                // is still being set up.
                if (currentState == V2rayConstants.CONNECTION_STATES.DISCONNECTED) {
                    activity.onConnectClicked();
                } else {
                    // The flag is set before stopV2ray is called, so it is already true by the
                    // time the stop takes effect.
                    activity.connectCancelled = true;
                    V2rayController.stopV2ray(activity);
                }
                break;
            }
            case 2:
                // open SupportActivity
                activity.startActivity(new Intent(activity, SupportActivity.class));
                break;
            // Cases 3 and 4 hand off entirely to MainActivity.
            case 3:
                activity.showShareDialog();
                break;
            case 4:
                activity.refreshIp();
                break;
            case 5:
                // open the services page in the browser
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vpn-service.example/services")));
                break;
            default:
                // open the services page in the browser
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vpn-service.example/services")));
                break;
        }
    }
}
