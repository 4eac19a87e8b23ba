package unnamed;

/**
 * Told when the pointer enters or leaves an item of a menu list.
 */
public interface MenuHoverListener {
    void onItemHoverEnter(MenuModel menu, MenuItemModel item);

    void onItemHoverExit(MenuModel menu, MenuItemModel item);
}
