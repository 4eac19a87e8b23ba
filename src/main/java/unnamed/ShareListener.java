package unnamed;

import android.app.Activity;
import android.widget.Button;

/**
 * The share dialog's state that the share task reports back to.
 */
public final class ShareListener {
    public final Button button;
    public final MessageDialog dialog;
    public final Activity activity;

    public ShareListener(Button button, MessageDialog dialog, Activity activity) {
        this.button = button;
        this.dialog = dialog;
        this.activity = activity;
    }
}
