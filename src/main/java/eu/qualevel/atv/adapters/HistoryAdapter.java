/*
 * Shows map entries as a plain text list, one row per entry, with the entry's value as the text
 * and its integer key as the row id. Row order follows the map's iteration order at construction
 * time.
 */
package eu.qualevel.atv.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.qualevel.video.R;

import java.util.ArrayList;
import java.util.Map;

public class HistoryAdapter extends BaseAdapter {

    private final ArrayList entries = new ArrayList();

    public HistoryAdapter(final Map<Integer, String> items) {
        // The entry set is copied into the list once, so entries added to the map later do not
        // appear as rows.
        this.entries.addAll(items.entrySet());
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        return this.getEntry(i);
    }

    public Map.Entry<Integer, String> getEntry(int position) {
        return (Map.Entry<Integer, String>) entries.get(position);
    }


    @Override
    public long getItemId(int i) {
        // The Integer key, converted through its string form, serves as the row id; e.g. key 7
        // gives id 7.
        return Long.parseLong(((Map.Entry<Integer, String>) entries.get(i)).getKey().toString());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_history, parent, false);
        }

        final Map.Entry<Integer, String> item = this.getEntry(position);

        ((TextView) view.findViewById(R.id.historyItem)).setText(item.getValue());

        return view;
    }
}
