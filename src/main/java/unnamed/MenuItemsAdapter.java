/*
 * Adapts a MenuModel's item list to a list widget. Each call reads menu.items directly, so the
 * count and the items follow the model at the moment the widget asks, and an item's id is simply
 * its position.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;

/**
 * Lists the items of menu, each shown by a ListMenuItemView.
 */
public final class MenuItemsAdapter extends BaseAdapter {
    public final MenuModel menu;

    public MenuItemsAdapter(MenuModel menu) {
        this.menu = menu;
    }

    @Override
    public int getCount() {
        return menu.items.size();
    }

    @Override
    public MenuItemModel getItem(int position) {
        return menu.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is already a ListMenuItemView; any other view is
        // replaced by a new one.
        ListMenuItemView view = convertView instanceof ListMenuItemView
                ? (ListMenuItemView) convertView : new ListMenuItemView(parent.getContext());
        view.initialize(getItem(position));
        return view;
    }
}
