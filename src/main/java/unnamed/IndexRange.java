package unnamed;

/**
 * Progression from first towards end by step. last is the final value actually reached, so for a
 * positive step it is end less the remainder of (end - first) by step; empty ranges keep end.
 */
public final class IndexRange {
    public final int last;

    public IndexRange(int first, int end, int step) {
        if (step > 0 ? first >= end : first <= end) {
            last = end;
        } else {
            int span = step > 0 ? end - first : first - end;
            int gap = span % Math.abs(step);
            last = step > 0 ? end - gap : end + gap;
        }
    }
}
