/*
 * Provides the fixed seven-entry tools menu, with an icon and a label per row. The second entry's
 * label depends on whether the current channel is a favorite. The Sort entry's label is read from
 * the stored "chSortType" preference each time that row is bound. Icons are picked by position, so
 * the items array order and the switch in getView must stay in step.
 */
package eu.qualevel.atv.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

/**
 * TOOLS MENU ADAPTER
 * <p>
 * This is adapter for the tools menu
 */
public class ToolsMenuAdapter extends BaseAdapter {

    private String[] items;

    public ToolsMenuAdapter(boolean isFav) {
        // Order matters: positions 0 to 6 map to the icons in getView, and position 3 is the Sort
        // entry.
        this.items = new String[]{"Info", (!isFav) ? "Add Favourite" : "Remove Favourite", "EPG", "Sort", "All channels",
                "Groups", "External Player"};
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Valid positions are 0 to 6; any other index throws from the array access.
     */
    public String getItemText(int position) {
        return items[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ToolsViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_menu_tools, parent, false);

            holder = new ToolsViewHolder();
            holder.icon = convertView.findViewById(R.id.menuToolsPicon);
            holder.label = convertView.findViewById(R.id.menuToolsItem);

            convertView.setTag(holder);
        } else {
            holder = (ToolsViewHolder) convertView.getTag();
        }

        final String item = this.getItemText(position);

        // Position 1 picks the add or remove icon from its label text, so the label strings decide
        // that icon.
        switch (position) {
            case 0:
                holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_info));
                break;
            case 1:
                if (item.toLowerCase().contains("add")) {
                    holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_fav_add));
                } else {
                    holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_fav_remove));
                }
                break;
            case 2:
                holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_epg));
                break;
            case 3:
                holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_sort));
                break;
            case 4:
                holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_all_channels));
                break;
            case 5:
                holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_group));
                break;
            case 6:
                holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_ext_player2));
                break;
        }

        if (position==3) {
            // Stored sort type 0 shows "Sort A-Z", 1 shows "Sort Z-A" and 2 shows "Unsort"; an
            // empty stored value shows the plain "Sort" label.
            if (!Prefs.get("chSortType").isEmpty()) {
                int type = Integer.parseInt(Prefs.get("chSortType"));
                if (type==0) {
                    holder.label.setText("Sort A-Z");
                } else if (type==1) {
                    holder.label.setText("Sort Z-A");
                } else if (type==2) {
                    holder.label.setText("Unsort");
                }
            } else {
                holder.label.setText("Sort");
            }
        } else {
            // All other rows show their array text unchanged.
            holder.label.setText(item);
        }
        return convertView;
    }

    private static class ToolsViewHolder {
        ImageView icon;
        TextView label;
    }
}
