package unnamed;

/**
 * Base of the visitors that receive the text pieces of an SVG text element one at a time.
 */
public abstract class TextVisitorBase {

    /** kind is given by subclasses; this base does not need it. */
    public TextVisitorBase(int kind) {
    }

    public abstract void addText(String text);

    /**
     * Rethrows result when it is a failure (a Throwable); returns for any other result. Checked
     * exceptions are wrapped in a RuntimeException.
     */
    public static void throwIfFailure(Object result) {
        if (result instanceof RuntimeException) {
            throw (RuntimeException) result;
        }
        if (result instanceof Error) {
            throw (Error) result;
        }
        if (result instanceof Throwable) {
            throw new RuntimeException((Throwable) result);
        }
    }
}
