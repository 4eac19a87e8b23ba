package unnamed;

/**
 * Fill or stroke style of a render state. The copy constructor gives an independent instance.
 */
public final class PaintStyle {
    public PaintStyle() {
    }

    public PaintStyle(PaintStyle other) {
    }
}
