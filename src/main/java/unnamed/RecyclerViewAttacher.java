/*
 * An abstract base that declares one attach(RecyclerView) operation for subclasses to implement.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewAttacher {
    public abstract void attach(RecyclerView rv);
}
