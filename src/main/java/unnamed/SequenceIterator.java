/*
 * Iterator fed by a resumable producer. hasNext resumes source whenever no value is ready, and
 * yieldValue ends the sequence by setting state 4. The state field follows a fixed protocol: 0
 * means not ready, 1 means draining current, 2 means current has a value, 3 means a single value
 * is waiting, 4 means done, and 5 means the source is running or has failed. Each resume must move
 * state away from 5.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SequenceIterator implements Iterator, ResumeTarget {
    public int state;
    public Object value;
    public Iterator current;
    public ResumeTarget source;

    @Override
    public final EmptyContext getIterationState() {
        return EmptyContext.INSTANCE;
    }

    @Override
    public final void yieldValue(Object result) {
        TextVisitorBase.throwIfFailure(result);
        this.state = 4;
    }

    @Override
    public final boolean hasNext() {
        while (true) {
            int state = this.state;
            // States 2 and 3 mean a value is already waiting, so repeated hasNext calls do not
            // resume the source again.
            if (state != 0) {
                if (state != 1) {
                    if (state == 2 || state == 3) {
                        return true;
                    }
                    if (state == 4) {
                        return false;
                    }
                    throw stateException();
                }
                if (current.hasNext()) {
                    this.state = 2;
                    return true;
                }
                // An exhausted sub-iterator is dropped and the source is resumed for more values.
                this.current = null;
            }
            // State 5 stays set while the source runs. A reentrant call, or a source that returns
            // without changing state, ends in "Iterator has failed.".
            this.state = 5;
            ResumeTarget source = this.source;
            this.source = null;
            source.yieldValue(ResultCode.FOUR);
        }
    }

    @Override
    public final Object next() {
        int state = this.state;
        if (state == 0 || state == 1) {
            if (hasNext()) {
                // After a true hasNext the state is 2 or 3, so the recursive call returns a value
                // directly.
                return next();
            }
            throw new NoSuchElementException();
        }
        if (state != 2) {
            if (state != 3) {
                throw stateException();
            }
            // Taking the single value resets the state to 0 and clears the field, so the iterator
            // keeps no reference to it.
            this.state = 0;
            Object value = this.value;
            this.value = null;
            return value;
        }
        this.state = 1;
        return current.next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final RuntimeException stateException() {
        int state = this.state;
        if (state == 4) {
            return new NoSuchElementException();
        }
        if (state != 5) {
            return new IllegalStateException("Unexpected state of the iterator: " + this.state);
        }
        return new IllegalStateException("Iterator has failed.");
    }
}
