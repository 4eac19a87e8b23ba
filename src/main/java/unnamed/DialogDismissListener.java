package unnamed;

import Ixlebex.work.ui.MainActivity;

import android.content.DialogInterface;

/**
 * Forgets a dismissed dialog: kind 0 clears shareDialog, kind 1 pendingDialog. A newer dialog
 * already stored there is kept.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final MessageDialog dialog;
    public final int kind;

    public DialogDismissListener(MainActivity activity, MessageDialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onDismiss(DialogInterface dismissed) {
        if (kind == 0 && activity.shareDialog == dialog) {
            activity.shareDialog = null;
        } else if (kind == 1 && activity.pendingDialog == dialog) {
            activity.pendingDialog = null;
        }
    }
}
