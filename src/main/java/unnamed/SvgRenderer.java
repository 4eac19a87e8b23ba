package unnamed;

import android.graphics.Paint;

/**
 * Renders SVG content; state holds the paints in use.
 */
public final class SvgRenderer {
    public RenderState state = new RenderState();

    /** Returns the width of text drawn with paint. */
    public static float measureText(Paint paint, String text) {
        return paint.measureText(text);
    }
}
