package unnamed;

/**
 * Base of every node of an SVG document tree.
 */
public abstract class SvgObject {

    /** Returns the element's tag name; nodes that are no element, such as text, have none (""). */
    public String getElementName() {
        return "";
    }
}
