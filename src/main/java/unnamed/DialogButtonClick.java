package unnamed;

import Ixlebex.work.ui.MainActivity;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * Buttons of the device-time dialog: kind 0 checks the time again, kind 1 opens the date settings.
 * Either way the next successful check shows device_time_ready.
 */
public final class DialogButtonClick implements View.OnClickListener {
    public final MainActivity activity;
    public final MessageDialog dialog;
    public final int kind;

    public DialogButtonClick(MainActivity activity, MessageDialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        activity.needsRefresh = true;
        if (kind == 0) {
            activity.fetchSubscriptions();
        } else {
            // onResume runs the check again when the user comes back from the settings.
            activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        }
    }
}
