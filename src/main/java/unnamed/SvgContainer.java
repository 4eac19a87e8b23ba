package unnamed;

/**
 * SVG node that holds child nodes.
 */
public interface SvgContainer {
}
