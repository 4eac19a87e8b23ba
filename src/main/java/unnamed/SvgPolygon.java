/*
 * A SvgShape subclass whose only addition is reporting "polygon" as its element tag name.
 */
package unnamed;

public final class SvgPolygon extends SvgShape {

    @Override
    public final String getTagName() {
        return "polygon";
    }
}
