package unnamed;

/**
 * Told when a menu closes, and asked whether it takes over a submenu being opened.
 */
public interface MenuCallback {
    /** Called when menu closes; allMenus is true when every open menu closes with it. */
    void onAction(MenuModel menu, boolean allMenus);

    /** Returns true when this callback handles opening the given submenu. */
    boolean accepts(MenuModel menu);
}
