package unnamed;

/**
 * Shared state of the trace sections that the font loader opens and closes.
 */
public abstract class TraceHelper {
    public static int flag;
}
