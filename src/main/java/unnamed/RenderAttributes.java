package unnamed;

/**
 * Rendering attributes carried by a render state; copied with clone.
 */
public final class RenderAttributes implements Cloneable {

    /** Returns a new attribute set holding the defaults. */
    public static RenderAttributes defaults() {
        return new RenderAttributes();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
