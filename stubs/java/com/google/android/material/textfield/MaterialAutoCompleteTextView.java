// Stand-in for Material Components' MaterialAutoCompleteTextView (not served by the registries
// here): the framework AutoCompleteTextView, used as an exposed drop-down that shows all of its
// choices when touched.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class MaterialAutoCompleteTextView extends AutoCompleteTextView {
    public MaterialAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every choice is offered before anything is typed.
        setThreshold(0);
    }
}
