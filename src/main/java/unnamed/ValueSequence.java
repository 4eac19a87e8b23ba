package unnamed;

import java.util.Iterator;

/**
 * Sequence of values read through a fresh iterator.
 */
public interface ValueSequence {
    Iterator iterator();
}
