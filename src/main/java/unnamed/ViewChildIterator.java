/*
 * Walks a ViewGroup's direct children by position, rereading the child count on every hasNext call
 * so that changes are seen.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

/** Iterates over the direct children of a view group; supports removal. */
public final class ViewChildIterator implements Iterator
{
    public int index;
    public final ViewGroup parent;

    public ViewChildIterator(ViewGroup parent)
    {
        this.parent = parent;
    }

    @Override
    public final boolean hasNext()
    {
        return this.index < this.parent.getChildCount();
    }

    @Override
    public final Object next()
    {
        // The cursor advances before the lookup, so a missing child still moves past that
        // position.
        int current = this.index++;
        View child = this.parent.getChildAt(current);
        if (child == null)
        {
            throw new IndexOutOfBoundsException();
        }
        return child;
    }

    @Override
    public final void remove()
    {
        // Steps the cursor back so that, after the last returned child is deleted, next() yields
        // the one that shifted into its place.
        int previous = --this.index;
        this.parent.removeViewAt(previous);
    }
}
