package unnamed;

/**
 * Iteration state that holds nothing; one shared instance.
 */
public final class EmptyContext {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }
}
