/*
 * Holds the fill and stroke paints, the path and matrix stacks, the optional paint styles and the
 * attribute set that make up one rendering state. The no-argument constructor builds a default
 * state. The copy constructor builds new Paint, PaintStyle, stack and attribute objects from the
 * source's instead of reusing its references.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Paint and style state used while rendering SVG content.
 */
public final class RenderState {
    public boolean hasFillFlag;
    public boolean hasStrokeFlag;
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final PathStack pathStack;
    public final MatrixStack matrixStack;
    public final RenderAttributes attributes;
    public PaintStyle fillStyle;
    public PaintStyle strokeStyle;
    public boolean hasStyle;

    public RenderState() {
        fillPaint = new Paint();
        // Both paints get antialiasing plus linear and subpixel text, with hinting turned off, so
        // that glyphs keep their exact outlines when scaled.
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        fillPaint.setHinting(Paint.HINTING_OFF);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTypeface(Typeface.DEFAULT);
        strokePaint = new Paint();
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        strokePaint.setHinting(Paint.HINTING_OFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTypeface(Typeface.DEFAULT);
        pathStack = new PathStack();
        matrixStack = new MatrixStack(6);
        attributes = RenderAttributes.defaults();
    }

    public RenderState(RenderState other) {
        hasFillFlag = other.hasFillFlag;
        hasStrokeFlag = other.hasStrokeFlag;
        fillPaint = new Paint(other.fillPaint);
        strokePaint = new Paint(other.strokePaint);
        // The styles are copied only when the source has them; otherwise they stay null here too.
        if (other.fillStyle != null) {
            fillStyle = new PaintStyle(other.fillStyle);
        }
        if (other.strokeStyle != null) {
            strokeStyle = new PaintStyle(other.strokeStyle);
        }
        hasStyle = other.hasStyle;
        pathStack = new PathStack(other.pathStack);
        matrixStack = new MatrixStack(other.matrixStack);
        RenderAttributes attributesCopy;
        try {
            // If clone throws, the error is logged and default attributes are used, so a copied
            // state never has a null attributes field.
            attributesCopy = (RenderAttributes) other.attributes.clone();
        } catch (CloneNotSupportedException e) {
            Log.e("SVGAndroidRenderer", "Unexpected clone error", e);
            attributesCopy = RenderAttributes.defaults();
        }
        attributes = attributesCopy;
    }
}
