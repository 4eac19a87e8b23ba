package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collection helpers.
 */
public abstract class CollectionUtils {

    /** Returns a new mutable list holding elements in order. */
    public static ArrayList arrayListOf(Object... elements) {
        return new ArrayList(Arrays.asList(elements));
    }
}
