package unnamed;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's message dialog (layout dialog_message); DialogFactory builds it.
 */
public final class MessageDialog extends Dialog {
    public MessageDialog(Context context) {
        super(context);
    }
}
