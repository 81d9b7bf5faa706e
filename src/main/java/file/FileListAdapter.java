/*
 * Shows each FileEntry as a single TextView with its icon on the left of its name, and reuses rows
 * the list hands back. The raw list is kept public so that callers can look up an entry by its
 * clicked position without going through the adapter.
 */
package file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows FileEntry rows as their icon followed by their name.
 */
public class FileListAdapter extends ArrayAdapter<FileEntry> {

    /**
     * The list the rows are built from; the file browser indexes it with the clicked position.
     */
    public final ArrayList entries;

    public FileListAdapter(Context context, ArrayList entries) {
        super(context, 0, entries);
        this.entries = entries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row this adapter hands out is a TextView it made, so a recycled view can be cast
        // back to TextView.
        TextView row = convertView != null ? (TextView) convertView : new TextView(getContext());
        FileEntry entry = getItem(position);
        // Converts 12 dp to pixels for the padding and the gap beside the icon; for example, a
        // density of 2 gives 24 px.
        int padding = (int) (12 * getContext().getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        // The resource id goes on the left side; the zeros leave the top, right and bottom sides
        // without a drawable.
        row.setCompoundDrawablesWithIntrinsicBounds(entry.getIconId(), 0, 0, 0);
        row.setText(entry.getName());
        return row;
    }
}
