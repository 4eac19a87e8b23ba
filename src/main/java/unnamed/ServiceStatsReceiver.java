/*
 * Turns each statistics broadcast into text on MainActivity's binding and then passes the
 * connection state to the activity. A missing extra reads as zero, so the screen shows 00:00:00
 * and zero speeds instead of keeping old values.
 */
package unnamed;

import Ixlebex.work.ui.MainActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.util.Locale;

/**
 * Receives the tunnel's once-a-second statistics: shows duration and speeds on the main screen and
 * passes the state on to MainActivity.
 */
public final class ServiceStatsReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public ServiceStatsReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long seconds = intent.getLongExtra(V2rayConstants.SERVICE_DURATION_BROADCAST_EXTRA, 0L);
        // Hours do not wrap at 24: 3725 seconds gives 01:02:05, and 90000 seconds gives 25:00:00.
        activity.binding.durationText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600L, seconds / 60L % 60L, seconds % 60L));
        // formatFileSize chooses the unit from the activity's locale; "/s" is appended as a
        // literal.
        activity.binding.uploadText.setText(Formatter.formatFileSize(activity,
                intent.getLongExtra(V2rayConstants.SERVICE_UPLOAD_SPEED_BROADCAST_EXTRA, 0L)) + "/s");
        activity.binding.downloadText.setText(Formatter.formatFileSize(activity,
                intent.getLongExtra(V2rayConstants.SERVICE_DOWNLOAD_SPEED_BROADCAST_EXTRA, 0L)) + "/s");
        V2rayConstants.CONNECTION_STATES state = (V2rayConstants.CONNECTION_STATES)
                intent.getSerializableExtra(V2rayConstants.SERVICE_CONNECTION_STATE_BROADCAST_EXTRA);
        // A broadcast without a state still updates the figures but tells the activity nothing.
        if (state != null) {
            activity.onConnectionStateChanged(state);
        }
    }
}
