/*
 * A static helper that passes the modal flag straight to PopupWindow.setTouchModal.
 */
package unnamed;

import android.widget.PopupWindow;

public abstract class PopupWindowHelper {
    public static void setModal(PopupWindow popup, boolean modal) {
        popup.setTouchModal(modal);
    }
}
