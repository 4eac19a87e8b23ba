package androidx.appcompat.view.menu;

import android.content.Context;
import android.widget.TextView;

import unnamed.MenuItemModel;

/**
 * Stand-in for AppCompat's ListMenuItemView (not served here): a text view that shows one menu
 * item's title and hands the item back through getItemData.
 */
public class ListMenuItemView extends TextView {
    private MenuItemModel itemData;

    public ListMenuItemView(Context context) {
        super(context);
    }

    /** Shows item in this view. */
    public void initialize(MenuItemModel item) {
        itemData = item;
        setText(item.title);
    }

    public MenuItemModel getItemData() {
        return itemData;
    }
}
