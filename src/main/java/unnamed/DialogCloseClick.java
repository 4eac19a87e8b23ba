package unnamed;

import android.view.View;

/**
 * Closes a dialog: kind 0 is the share dialog's close button, 1 its "later" button, 2 the close
 * button of the device-time dialog. All three only dismiss.
 */
public final class DialogCloseClick implements View.OnClickListener {
    public final MessageDialog dialog;

    public DialogCloseClick(MessageDialog dialog, int kind) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
