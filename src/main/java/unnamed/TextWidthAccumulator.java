/*
 * Text visitor that adds the measured width of each text run, using the renderer's current fill
 * paint, to a total that starts at 0.
 */
package unnamed;

public final class TextWidthAccumulator extends TextVisitorBase {
    public final SvgRenderer textOwner;
    public float width;

    public TextWidthAccumulator(SvgRenderer textOwner) {
        super(0);
        this.textOwner = textOwner;
        this.width = 0.0f;
    }

    @Override
    public final void addText(String text) {
        this.width += SvgRenderer.measureText(textOwner.state.fillPaint, text);
    }
}
