package unnamed;

import java.util.WeakHashMap;

/**
 * View helpers shared by the widgets.
 */
public abstract class ViewSupport {
    /** Per-view values, dropped together with their views. */
    public static final WeakHashMap tagMap = new WeakHashMap();
}
