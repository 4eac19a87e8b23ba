/*
 * Model of an SVG use element: the referenced href plus position and size lengths, named "use".
 */
package unnamed;

public final class UseElement extends SvgGroupElement {
    public String href;
    public SvgLength x;
    public SvgLength y;
    public SvgLength width;
    public SvgLength height;

    @Override
    public final String getElementName() {
        return "use";
    }
}
