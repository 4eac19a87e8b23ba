package unnamed;

/**
 * An action that is posted now and done later; SingleTargetTask kind 7 performs it.
 */
public abstract class DeferredAction {
    /** The work that was deferred. */
    protected abstract void run();

    public static void perform(DeferredAction action) {
        action.run();
    }
}
