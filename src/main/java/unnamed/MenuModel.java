package unnamed;

import java.util.ArrayList;

/**
 * Menu shown in a drop-down list: its items, and the callback told when it closes.
 */
public final class MenuModel {
    public final ArrayList<MenuItemModel> items = new ArrayList<>();
    public MenuCallback callback;

    /** Closes this menu by telling the callback; allMenus closes every open menu with it. */
    public void close(boolean allMenus) {
        if (callback != null) {
            callback.onAction(this, allMenus);
        }
    }
}
