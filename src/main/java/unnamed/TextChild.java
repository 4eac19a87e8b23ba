package unnamed;

/**
 * Node that may appear inside an SVG text element.
 */
public interface TextChild {
    SvgContainer getParent();
}
