/*
 * Model of an SVG rect element: position, size and the rx and ry corner radii as lengths, reported
 * under the name "rect".
 */
package unnamed;

public final class RectElement extends SvgShapeElement {
    public SvgLength x;
    public SvgLength y;
    public SvgLength width;
    public SvgLength height;
    public SvgLength rx;
    public SvgLength ry;

    @Override
    public final String getElementName() {
        return "rect";
    }
}
