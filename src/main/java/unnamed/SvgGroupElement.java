package unnamed;

/**
 * SVG element that groups other elements.
 */
public abstract class SvgGroupElement extends SvgObject implements SvgContainer {
}
