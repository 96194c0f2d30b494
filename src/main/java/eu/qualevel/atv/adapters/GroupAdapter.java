/*
 * Lists channel groups from a JSON array. Each row shows the group's 1-based number, an icon, its
 * name and how many channels it holds. The channel count is derived from the "pos" boundary of
 * this group and the next one, with totalChannels closing the last group.
 */
package eu.qualevel.atv.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import eu.qualevel.video.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GROUP ADAPTER
 * <p>
 * This is adapter for the group list
 */
public class GroupAdapter extends BaseAdapter implements ListAdapter {

    private final Activity activity;
    /**
     * Total number of channels, used as the end boundary of the last group.
     */
    private final int totalChannels;
    private JSONArray groups;


    public GroupAdapter(Activity act, JSONArray gr, int total) {
        assert act != null;
        assert gr != null;

        this.activity = act;
        this.groups = gr;
        this.totalChannels = total;
    }


    @Override
    public int getCount() {
        return groups.length() == 0 ? 0 : groups.length();
    }

    @Override
    public Object getItem(int index) {
        return getGroup(index);
    }

    public JSONObject getGroup(int index) {
        if (groups.length() == 0) {
            return null;
        } else {
            return groups.optJSONObject(index);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GroupViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.line_group, parent, false);

            holder = new GroupViewHolder();
            holder.number = convertView.findViewById(R.id.eachGroupNo);
            holder.icon = convertView.findViewById(R.id.eachGroupPicon);
            holder.name = convertView.findViewById(R.id.eachGroupName);
            holder.size = convertView.findViewById(R.id.eachGroupSize);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // getGroup returns null only for an empty array, and then getCount is 0, so no row is
        // requested.
        JSONObject item = this.getGroup(position);
        String groupName = item.optString("name");
        String pos = item.optString("pos");
        Integer size;

        // Group size is the gap to the next group's pos, or to totalChannels for the last group.
        // Example: pos 10 with next pos 25 gives 15; with 40 channels, a last group at pos 25 also
        // gives 15.
        if (position + 1 != this.getCount()) {
            size = Integer.parseInt(this.getGroup(position + 1).optString("pos")) - Integer.parseInt(pos);
        } else {
            size = this.totalChannels - Integer.parseInt(pos);
        }

        // Row numbers start at 1 and come from the position, not from the group data.
        holder.number.setText(Integer.toString(position + 1));
        // Only a group named exactly "Favourites" gets the favorite icon; all others get the
        // generic group icon.
        if (groupName.equals("Favourites")) {
            holder.icon.setImageDrawable(activity.getDrawable(R.drawable.ic_fav_active));
        } else {
            holder.icon.setImageDrawable(activity.getDrawable(R.drawable.groups));
        }
        holder.name.setText(groupName);
        holder.size.setText(Integer.toString(size) + " Channels");

        return convertView;
    }

    private static class GroupViewHolder {
        TextView number;
        ImageView icon;
        TextView name;
        TextView size;
    }
}
