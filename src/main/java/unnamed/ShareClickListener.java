/*
 * Handles the share dialog's button: on a click it disables and relabels the button, then queues
 * the APK copy on a shared single worker thread.
 */
package unnamed;

import Ixlebex.work.R;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The share dialog's action: disables its button and copies the APK off the main thread
 * (TaskRunnable kind 3).
 */
public final class ShareClickListener implements View.OnClickListener {
    /**
     * Static and single-threaded, so copies started from any dialog run one after another, never
     * at the same time.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final MessageDialog dialog;
    public final Activity activity;
    public final Button button;

    public ShareClickListener(MessageDialog dialog, Activity activity, Button button) {
        this.dialog = dialog;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // Disabled first, so repeated taps cannot queue more copies while this one is pending.
        button.setEnabled(false);
        button.setText(R.string.share_app_preparing);
        executor.execute(new TaskRunnable(activity, 3, new ShareListener(button, dialog, activity)));
    }
}
