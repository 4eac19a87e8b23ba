/*
 * Iterates the integers from start to end inclusive by step and returns each one as a boxed
 * Object. The range is empty when the step is positive and start > end, or when the step is not
 * positive and start < end.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    final public int step;
    final public int end;
    public boolean hasMore;
    public int nextValue;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean nonEmpty = true;
        if (step > 0 ? start > end : start < end) {
            nonEmpty = false;
        }
        this.hasMore = nonEmpty;
        this.nextValue = !nonEmpty ? end : start;
    }

    @Override
    final public boolean hasNext() {
        return this.hasMore;
    }

    @Override
    final public Object next() {
        int value = this.nextValue;
        // Reaching end returns it once and clears hasMore; start 1, end 5, step 2 returns 1, 3, 5.
        // An empty range parks nextValue at end, so calling next() lands here and throws.
        if (value == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.nextValue += this.step;
        }
        return value;
    }

    @Override
    final public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
