package unnamed;

import android.widget.AutoCompleteTextView;
import android.widget.Checkable;

/**
 * The end icon of a drop-down field: it is checked while the field's popup shows (SingleTargetTask
 * kind 8 brings both in step).
 */
public final class DropdownIconDelegate {
    public final AutoCompleteTextView autoCompleteView;
    public final Checkable endIcon;
    /** Whether the popup showed when last checked. */
    public boolean popupShown;

    public DropdownIconDelegate(AutoCompleteTextView autoCompleteView, Checkable endIcon) {
        this.autoCompleteView = autoCompleteView;
        this.endIcon = endIcon;
    }

    public void setEndIconChecked(boolean checked) {
        endIcon.setChecked(checked);
    }
}
