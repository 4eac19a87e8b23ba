// Stand-in for Material Components' TextInputLayout (not served by the registries here): a
// vertical LinearLayout that shows a hint label above the edit text it holds, an optional
// counter, placeholder and error line. Only the members this app calls exist, under the short
// names its code uses.
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.LineCountWatcher;

public class TextInputLayout extends LinearLayout {
    /** The edit text held by this layout, null until one is added. */
    public EditText d;
    /** Whether the counter is shown. */
    public boolean k;
    /** Whether the placeholder is shown in an empty field. */
    public boolean s;
    /** The minimum height the edit text had when it was added. */
    public int t0;
    /** True while saved state is restored; label changes then skip their animation. */
    public boolean A0;

    private final TextView hintView;
    private final TextView placeholderView;
    private final TextView counterView;
    private final TextView errorView;
    private CharSequence hint;
    private int counterMaxLength = -1;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray values = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
        hint = values.getText(0);
        values.recycle();
        hintView = addLine();
        placeholderView = addLine();
        counterView = addLine();
        errorView = addLine();
    }

    private TextView addLine() {
        TextView view = new TextView(getContext());
        view.setVisibility(GONE);
        super.addView(view, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** An edit text goes right below the hint label and is watched for edits. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText && d == null) {
            d = (EditText) child;
            t0 = d.getMinimumHeight();
            super.addView(child, 1, params);
            d.addTextChangedListener(new LineCountWatcher(this, d));
            d.setOnFocusChangeListener((view, focused) -> {
                u(true, false);
                v(d.getText());
            });
            u(false, false);
            return;
        }
        super.addView(child, index, params);
    }

    public EditText getEditText() {
        return d;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        u(false, true);
    }

    public CharSequence getHint() {
        return hint;
    }

    public void setError(CharSequence error) {
        errorView.setText(error);
        errorView.setVisibility(error == null || error.length() == 0 ? GONE : VISIBLE);
    }

    public CharSequence getError() {
        return errorView.getVisibility() == VISIBLE ? errorView.getText() : null;
    }

    public void setCounterMaxLength(int maxLength) {
        counterMaxLength = maxLength;
        k = true;
        n(d == null ? null : d.getText());
    }

    public void setPlaceholderText(CharSequence text) {
        placeholderView.setText(text);
        s = text != null && text.length() > 0;
        v(d == null ? null : d.getText());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (d != null) {
            d.setEnabled(enabled);
        }
    }

    /**
     * Updates the label: above a field that has text or focus it shows the hint; an empty,
     * unfocused field shows the hint inside the edit text instead. animate and force are taken
     * as given; this stand-in does not animate.
     */
    public void u(boolean animate, boolean force) {
        if (d == null) {
            hintView.setText(hint);
            hintView.setVisibility(hint == null ? GONE : VISIBLE);
            return;
        }
        boolean collapsed = d.getText().length() > 0 || d.hasFocus();
        hintView.setText(hint);
        hintView.setVisibility(collapsed && hint != null ? VISIBLE : GONE);
        d.setHint(collapsed ? null : hint);
    }

    /** Shows the text length, and the maximum when one is set. */
    public void n(Editable text) {
        int length = text == null ? 0 : text.length();
        counterView.setVisibility(k ? VISIBLE : GONE);
        counterView.setText(counterMaxLength > 0 ? length + "/" + counterMaxLength : String.valueOf(length));
    }

    /** Shows the placeholder only in an empty field that has focus. */
    public void v(Editable text) {
        boolean show = s && (text == null || text.length() == 0) && d != null && d.hasFocus();
        placeholderView.setVisibility(show ? VISIBLE : GONE);
    }
}
