package unnamed;

/**
 * Something that can be resumed with a result, such as a suspended value source.
 */
public interface ResumeTarget {
    EmptyContext getIterationState();

    /** Resumes with result: a value, or a Throwable for a failure. */
    void yieldValue(Object result);
}
