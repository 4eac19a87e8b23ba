/*
 * Supplies a fixed list of the primary and secondary item singletons through the ItemProvider
 * interface.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ItemListSource implements ItemProvider {
    public static final ArrayList DEFAULT_ITEMS = CollectionUtils.arrayListOf(PrimaryItem.INSTANCE, SecondaryItem.INSTANCE);

    /**
     * Every instance holds the same static list, so a change made through getItems is seen by all
     * instances.
     */
    public final ArrayList items = ItemListSource.DEFAULT_ITEMS;

    @Override
    public final List getItems() {
        return this.items;
    }
}
