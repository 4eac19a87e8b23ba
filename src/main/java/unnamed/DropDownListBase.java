package unnamed;

import android.content.Context;
import android.widget.ListView;

/**
 * List view of a drop-down popup.
 */
public class DropDownListBase extends ListView {

    /** useNormalItems comes from the menu list and has no effect in this base. */
    public DropDownListBase(Context context, boolean useNormalItems) {
        super(context, null, android.R.attr.dropDownListViewStyle);
    }
}
