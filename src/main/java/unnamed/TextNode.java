/*
 * A text child that holds a raw string; toString wraps it in quotes, and getParent always returns
 * null.
 */
package unnamed;

public final class TextNode extends SvgObject implements TextChild {

    public String text;

    @Override
    public final String toString() {
        return "TextChild: '" + this.text + "'";
    }

    @Override
    public final SvgContainer getParent() {
        return null;
    }
}
