package unnamed;

/**
 * One entry of a menu; it opens subMenu when it has one.
 */
public final class MenuItemModel {
    public CharSequence title;
    public MenuModel subMenu;

    public boolean hasSubMenu() {
        return subMenu != null;
    }
}
