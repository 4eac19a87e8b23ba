/*
 * Drop-down list for menus that turns pointer hover into enter and exit callbacks for each menu
 * item and adds keyboard navigation. The direction key toward a submenu opens the selected item's
 * submenu, and the opposite key closes the menu. Both paths unwrap a HeaderViewListAdapter when
 * one is present, because header rows shift list positions and the menu model lives on the wrapped
 * adapter. The hover listener is optional and set afterwards; without one, hover events go
 * straight to the base class.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;

public final class MenuListView extends DropDownListBase {
    public final int closeKeyCode;
    public MenuItemModel lastHovered;
    public MenuHoverListener hoverListener;
    public final int submenuKeyCode;

    /**
     * The key codes are fixed at construction from the layout direction, so a later direction
     * change does not swap them on this view.
     */
    public MenuListView(Context ctx, boolean useNormalItems) {
        super(ctx, useNormalItems);
        // Swap the open/close keys for right-to-left layouts
        if (ctx.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            this.submenuKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            this.closeKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else {
            this.submenuKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            this.closeKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        }
    }

    @Override
    public final boolean onHoverEvent(MotionEvent ev) {
        int firstItemPosition;
        MenuItemsAdapter menuAdapter;
        if (this.hoverListener != null) {
            ListAdapter adapter = getAdapter();
            MenuItemModel hoveredItem = null;
            // Header rows come before the menu items, so their count is subtracted from list
            // positions below.
            if (adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) adapter;
                menuAdapter = (MenuItemsAdapter) headerAdapter.getWrappedAdapter();
                firstItemPosition = headerAdapter.getHeadersCount();
            } else {
                menuAdapter = (MenuItemsAdapter) adapter;
                firstItemPosition = 0;
            }
            // On hover exit hoveredItem stays null, so the last hovered item receives an exit
            // call.
            if (ev.getAction() != MotionEvent.ACTION_HOVER_EXIT) {
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != -1) {
                    // With one header, list position 3 maps to item 2. A position on a header or
                    // past the last item gives no item.
                    int itemPosition = position - firstItemPosition;
                    if (itemPosition >= 0 && itemPosition < menuAdapter.getCount()) {
                        hoveredItem = menuAdapter.getItem(itemPosition);
                    }
                }
            }
            MenuItemModel oldHoveredItem = this.lastHovered;
            // Exit for the old item is sent before enter for the new one, and both are sent only
            // when the hovered item actually changes.
            if (oldHoveredItem != hoveredItem) {
                MenuModel itemMenu = menuAdapter.menu;
                if (oldHoveredItem != null) {
                    this.hoverListener.onItemHoverExit(itemMenu, oldHoveredItem);
                }
                this.lastHovered = hoveredItem;
                if (hoveredItem != null) {
                    this.hoverListener.onItemHoverEnter(itemMenu, hoveredItem);
                }
            }
        }
        // The event is still passed to the base class, whatever the listener did.
        return super.onHoverEvent(ev);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        MenuItemsAdapter listAdapter;
        ListMenuItemView item = (ListMenuItemView) getSelectedView();
        // The submenu key is consumed whenever an item is selected, even when the item is disabled
        // or has no submenu, in which case nothing is clicked.
        if (item != null && keyCode == this.submenuKeyCode) {
            if (item.isEnabled() && item.getItemData().hasSubMenu()) {
                performItemClick(item, getSelectedItemPosition(), getSelectedItemId());
            }
            return true;
        } else if (item == null || keyCode != this.closeKeyCode) {
            return super.onKeyDown(keyCode, event);
        } else {
            // The close key clears the selection, calls close(false) on the menu model and
            // consumes the key.
            setSelection(-1);
            ListAdapter adapter = getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                listAdapter = (MenuItemsAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            } else {
                listAdapter = (MenuItemsAdapter) adapter;
            }
            listAdapter.menu.close(false);
            return true;
        }
    }

    public void setHoverListener(MenuHoverListener hoverListener) {
        this.hoverListener = hoverListener;
    }
}
