package unnamed;

/**
 * Holds a task that is still to run; SingleTargetTask kind 6 runs it and then clears it.
 */
public final class RunnableHolder {
    public Runnable pending;
}
