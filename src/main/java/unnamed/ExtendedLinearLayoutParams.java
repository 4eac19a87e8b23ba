/*
 * LinearLayout.LayoutParams subclass that declares no fields or overrides; each constructor passes
 * its arguments to the matching superclass form.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExtendedLinearLayoutParams extends LinearLayout.LayoutParams {

    public ExtendedLinearLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public ExtendedLinearLayoutParams(int width, int height) {
        super(width, height);
    }

    public ExtendedLinearLayoutParams(ViewGroup.LayoutParams viewGroupLayoutParamsSource) {
        super(viewGroupLayoutParamsSource);
    }

    /**
     * Copies the width, height and margins from the given params.
     */
    public ExtendedLinearLayoutParams(ViewGroup.MarginLayoutParams marginsSource) {
        super(marginsSource);
    }

}
