/*
 * Checks four pieces as plain JUnit tests: AxisFilter's flag groups, IntRangeIterator's inclusive
 * stepping, TextUtil.indexOfDot, and how SequenceIterator resumes a ResumeTarget through its
 * states until that target ends or fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

/** Rules of the merged library pieces that run without Android. */
public class LibraryRulesTest {

    /**
     * Builds a filter with xAnchor 10 and yAnchor 20, so each assertion below reads as a
     * comparison against those two numbers.
     */
    private static boolean axis(int flags, int x, int y) {
        AxisFilter filter = new AxisFilter();
        filter.flags = flags;
        filter.xAnchor = 10;
        filter.yAnchor = 20;
        filter.x = x;
        filter.y = y;
        return filter.matches();
    }

    @Test
    public void axisFilterTestsEachGroupAgainstItsAnchor() {
        assertTrue(axis(0, -5, 99));
        // flags 3: x >= xAnchor
        assertTrue(axis(3, 10, 0));
        assertFalse(axis(3, 9, 0));
        // bits 4-6: x against yAnchor
        assertTrue(axis(4 << 4, 19, 0));
        // Group code 4 passes x 19 and fails x 20 against yAnchor 20, the boundary value itself.
        assertFalse(axis(4 << 4, 20, 0));
        // bits 8-10: y against xAnchor
        assertTrue(axis(2 << 8, 0, 10));
        assertFalse(axis(2 << 8, 10, 11));
        // bits 12-14: y against yAnchor; every set group must pass
        assertTrue(axis(1 << 12, 0, 21));
        assertFalse(axis(1 << 12, 0, 20));
        // With both groups set, x 10 meets x >= 10, but y 5 fails the y test that passes only
        // above 20, so the filter fails; y 25 passes both groups.
        assertFalse(axis(3 | (1 << 12), 10, 5));
        assertTrue(axis(3 | (1 << 12), 10, 25));
    }

    private static List<Object> drain(IntRangeIterator iterator) {
        List<Object> values = new ArrayList<>();
        while (iterator.hasNext()) {
            values.add(iterator.next());
        }
        return values;
    }

    @Test
    public void intRangeIteratorWalksInclusiveRangeByStep() {
        // Step 3 from 1 lands exactly on 7, so the end is included; step -2 counts down from 5 to
        // 1.
        assertEquals(Arrays.asList(1, 4, 7), drain(new IntRangeIterator(1, 7, 3)));
        assertEquals(Arrays.asList(5, 3, 1), drain(new IntRangeIterator(5, 1, -2)));
        assertEquals(Collections.singletonList(4), drain(new IntRangeIterator(4, 4, 1)));
        // Start 3 lies past end 2 for a positive step, so nothing is yielded and next throws
        // instead of returning a value.
        IntRangeIterator empty = new IntRangeIterator(3, 2, 1);
        assertFalse(empty.hasNext());
        try {
            empty.next();
            fail();
        } catch (NoSuchElementException expected) {
        }
        assertFalse(new IntRangeIterator(2, 3, -1).hasNext());
    }

    @Test
    public void indexOfDotFindsFirstDotAtOrAfterStart() {
        assertEquals(1, TextUtil.indexOfDot("a.b.c", 0));
        assertEquals(3, TextUtil.indexOfDot("a.b.c", 2));
        assertEquals(-1, TextUtil.indexOfDot("abc", 0));
        // Other sequences: scanned char by char, negative start counts as 0.
        assertEquals(1, TextUtil.indexOfDot(new StringBuilder("a.b"), 0));
        assertEquals(1, TextUtil.indexOfDot(new StringBuilder("a.b"), -4));
        assertEquals(-1, TextUtil.indexOfDot(new StringBuilder("a.b"), 2));
        assertEquals(4, TextUtil.indexOfDot(new StringBuilder("ab.c."), 3));
    }

    /** Yields "a", then all of "b", "c", then an empty part, then ends with end. */
    private static final class Script implements ResumeTarget {
        final SequenceIterator iterator = new SequenceIterator();
        final Object end;
        int step;

        Script(Object end) {
            this.end = end;
            iterator.source = this;
        }

        @Override
        public EmptyContext getIterationState() {
            return EmptyContext.INSTANCE;
        }

        @Override
        public void yieldValue(Object result) {
            // The iterator is in state 5 whenever it resumes its source.
            assertEquals(5, iterator.state);
            switch (step++) {
                case 0:
                    iterator.state = 3;
                    iterator.value = "a";
                    break;
                case 1:
                    iterator.state = 1;
                    iterator.current = Arrays.asList("b", "c").iterator();
                    break;
                case 2:
                    iterator.state = 1;
                    iterator.current = Collections.emptyIterator();
                    break;
                default:
                    // From the fourth resumption on, the end value goes to the iterator's own
                    // yieldValue: ResultCode.FOUR finishes it, and an exception fails it.
                    iterator.yieldValue(end);
                    return;
            }
            // Reattaches the script as the source after each step, so the next hasNext can resume
            // it again.
            iterator.source = this;
        }
    }

    @Test
    public void sequenceIteratorResumesSourceThroughItsStates() {
        Script script = new Script(ResultCode.FOUR);
        SequenceIterator iterator = script.iterator;
        // The first hasNext resumes step 0, which leaves state 3 with "a" ready.
        assertTrue(iterator.hasNext());
        assertEquals(3, iterator.state);
        assertEquals("a", iterator.next());
        assertEquals("b", iterator.next());
        assertEquals(1, iterator.state);
        assertEquals("c", iterator.next());
        // After "c", the drained iterator sends control back to the source: step 2's empty
        // iterator yields nothing, so step 3 ends the iterator in state 4 and hasNext is false.
        assertFalse(iterator.hasNext());
        assertEquals(4, iterator.state);
        try {
            iterator.next();
            fail();
        } catch (NoSuchElementException expected) {
        }

        // A failure ends the source: it is rethrown, and the iterator stays failed.
        Script failing = new Script(new IllegalArgumentException("boom"));
        // Skipping to step 3 makes the very first resumption deliver the exception.
        failing.step = 3;
        try {
            failing.iterator.hasNext();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Once the iterator has failed, later calls throw IllegalStateException rather than
            // rethrowing the cause.
            failing.iterator.hasNext();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Iterator has failed.", expected.getMessage());
        }
    }
}
