package unnamed;

import java.util.Comparator;

/**
 * Orders sequences by their selected key, largest first. With the length selector a longer
 * sequence comes before every prefix of it, so a regex alternation tries it first.
 */
public final class SelectorComparator implements Comparator<String> {
    private final SelectorFunction selector;

    public SelectorComparator(SelectorFunction selector) {
        this.selector = selector;
    }

    @Override
    public int compare(String first, String second) {
        return Integer.compare(selector.apply(second), selector.apply(first));
    }
}
