package unnamed;

/**
 * Shape made of a list of points; each kind names its own tag.
 */
public abstract class SvgShape extends SvgShapeElement {
    public abstract String getTagName();
}
