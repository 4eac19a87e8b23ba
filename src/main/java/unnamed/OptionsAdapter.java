package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

/**
 * Drop-down choices of the country transfer dialog (countries or servers, shown by their
 * toString). Every choice stays listed whatever text the field holds, because the field shows the
 * current pick, not a search.
 */
public final class OptionsAdapter extends ArrayAdapter<Object> {
    public OptionsAdapter(Context context, List<?> options) {
        super(context, android.R.layout.simple_list_item_1);
        addAll(options);
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
