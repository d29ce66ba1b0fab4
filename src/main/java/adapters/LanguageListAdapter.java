/*
 * Shows an array of language names as row_language rows. getView reuses recycled rows and keeps a
 * ViewWrapper in each row's tag, so the title view is looked up only once per row.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldatra.R;

public class LanguageListAdapter extends ArrayAdapter<String>{
    private final Activity context;
    private String[] items;

    public LanguageListAdapter(Activity context, String[] items) {
        super(context, R.layout.row_language, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewWrapper wrapper = null;
        if (convertView == null) {
            // Inflated with no parent, so the layout's root layout_* attributes are not resolved
            // against the list.
            convertView = context.getLayoutInflater().inflate(R.layout.row_language, null);
            wrapper = new ViewWrapper(convertView);
            convertView.setTag(wrapper);
        } else {
            wrapper = (ViewWrapper)convertView.getTag();
        }
        wrapper.getTitle().setText(items[position]);
        return convertView;
    }
}
