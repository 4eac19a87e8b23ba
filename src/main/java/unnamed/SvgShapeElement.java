package unnamed;

/**
 * SVG element that draws a shape.
 */
public abstract class SvgShapeElement extends SvgObject {
}
