/*
 * TextWatcher that acts only after each edit. It passes the editable to the input layout's methods
 * under that layout's flags, then tracks the edit text's line count.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public final class LineCountWatcher implements TextWatcher {
    public final TextInputLayout inputLayout;
    public final EditText editText;
    /**
     * Seeded from the edit text at construction, so the first edit is compared against the real
     * starting count.
     */
    public int lastLineCount;

    public LineCountWatcher(TextInputLayout inputLayout, EditText editText) {
        this.inputLayout = inputLayout;
        this.editText = editText;
        this.lastLineCount = editText.getLineCount();
    }

    @Override
    public final void beforeTextChanged(CharSequence ignored, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence ignored, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        inputLayout.u(!inputLayout.A0, false);
        if (inputLayout.k) {
            inputLayout.n(editable);
        }
        if (inputLayout.s) {
            inputLayout.v(editable);
        }

        int newLineCount = editText.getLineCount();
        // Only a change in line count matters. Growth just records the new count, while shrinking,
        // say from 4 lines to 2, first resets the minimum height to the layout's stored value if
        // the two differ.
        if (newLineCount != lastLineCount) {
            // Restore the minimum height once lines are removed
            if (newLineCount < lastLineCount) {
                if (editText.getMinimumHeight() != inputLayout.t0) {
                    editText.setMinimumHeight(inputLayout.t0);
                }
            }
            lastLineCount = newLineCount;
        }
    }
}
