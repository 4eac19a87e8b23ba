package unnamed;

/**
 * Holds a task that is still to run; TaskRunnable2 kind 6 runs it and then clears it.
 */
public final class RunnableHolder {
    public Runnable pending;
}
