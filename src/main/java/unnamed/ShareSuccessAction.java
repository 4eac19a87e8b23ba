package unnamed;

import Ixlebex.work.R;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Offers the copied APK through the system chooser and closes the share dialog.
 */
public final class ShareSuccessAction implements Runnable {
    public final Uri uri;
    public final Activity activity;
    public final ShareListener listener;

    public ShareSuccessAction(Uri uri, Activity activity, ShareListener listener, int kind) {
        this.uri = uri;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Like the failure path, a result arriving after the dialog was closed is dropped.
        if (!listener.dialog.isShowing()) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_app_title)));
        listener.dialog.dismiss();
    }
}
