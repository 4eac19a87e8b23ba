package unnamed;

import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Builds a MessageDialog showing the given layout, without a title and as wide as the screen.
 */
public abstract class DialogFactory {

    public static MessageDialog create(Context context, int layoutRes) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
