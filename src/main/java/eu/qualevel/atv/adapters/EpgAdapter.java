/*
 * Shows one channel's programme guide as rows with start and end time, title, and a rewind icon
 * for programmes that can be replayed from the archive. The constructor decides once whether the
 * channel has archive access under the given rules and selected ids. getEntry assembles each row
 * from the parallel epg, start and stop arrays. getView formats the times and colors the programme
 * airing at the adapter's creation time. It repeats the archive check per row, adding the
 * condition that the programme has already started.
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

import eu.qualevel.atv.common.Logger;
import eu.qualevel.video.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgAdapter extends BaseAdapter implements ListAdapter {

    private final Activity activity;
    private JSONObject epgData;
    private JSONArray arcRules;
    private String epgTitle, channelId, selectedIds;
    private int startTime, stopTime;
    private Boolean arcFlag;
    /**
     * One shared object that getEntry overwrites on every call, so a returned entry only holds the
     * last index asked for; entries collects references to that same object.
     */
    private JSONObject entry = new JSONObject();
    private JSONArray entries = new JSONArray();
    /**
     * Captured once when the adapter is created; rows are compared against this moment, not
     * against the time they are drawn.
     */
    long nowSeconds = System.currentTimeMillis() / 1000L;


    public EpgAdapter(Activity activity, JSONObject epg, JSONArray archiveRules, String channel, String selectedArcIds) {
        assert activity != null;

        assert epg != null;
        assert archiveRules != null;
        assert channel != null;
        assert selectedArcIds != null;

        this.activity = activity;
        this.epgData = epg;
        this.arcRules = archiveRules;
        this.channelId = channel;
        this.selectedIds = selectedArcIds;

        // arcFlag becomes true as soon as any rule lists this channel id in quotes and selectedIds
        // contains one of that rule's check strings; the return ends the constructor at that
        // point.
        this.arcFlag = false;
        for (int i = 0; i < this.arcRules.length(); i++) {
            JSONArray check = arcRules.optJSONObject(i).optJSONArray("check");
            JSONArray channels = arcRules.optJSONObject(i).optJSONArray("channels");
            for (int k = 0; k < check.length(); k++) {
                if (channels.toString().contains("\"" + channelId + "\"") && selectedIds.contains(check.optString(k))) {
                    arcFlag = true;
                    return;
                } else {
                    arcFlag = false;
                }
            }
        }
    }


    @Override
    public int getCount() {
        // The epg array sets the row count; start and stop are read at the same indices.
        return epgData.optJSONArray("epg").length() == 0 ? 0 : epgData.optJSONArray("epg").length();
    }

    @Override
    public Object getItem(int index) {
        return getEntry(index);
    }

    public JSONObject getEntry(int index) {
        if (epgData.optJSONArray("epg").length() == 0) {
            return null;
        } else {
            try {
                // A missing start or stop value comes back as an empty string from optString,
                // which optInt in getView turns into 0.
                entry.put("epg", epgData.optJSONArray("epg").optString(index));
                entry.put("start", epgData.optJSONArray("start").optString(index));
                entry.put("stop", epgData.optJSONArray("stop").optString(index));
                entry.put("arc", arcFlag);

            } catch (JSONException e) {
                Logger.log(e);
            }
            entries.put(entry);
            return entry;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EpgViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.line_arc, parent, false);

            holder = new EpgViewHolder();
            holder.time = convertView.findViewById(R.id.eachArcTime);
            holder.title = convertView.findViewById(R.id.eachArcEPG);
            holder.rewind = convertView.findViewById(R.id.eachArcRewind);

            convertView.setTag(holder);
        } else {
            holder = (EpgViewHolder) convertView.getTag();
        }

        JSONObject item = this.getEntry(position);

        if (item != null) {

            // Stream title
            this.epgTitle = item.optString("epg");

            // Times
            this.startTime = item.optInt("start");
            this.stopTime = item.optInt("stop");

            // Time formatting
            long unixStart = (long) this.startTime * 1000;
            Date start = new Date(unixStart);
            String startTime = new java.text.SimpleDateFormat("HH:mm").format(start);
            long unixStop = (long) this.stopTime * 1000;
            Date stop = new Date(unixStop);
            String stopTime = new java.text.SimpleDateFormat("HH:mm").format(stop);

            holder.time.setText(startTime + " - " + stopTime);
            holder.title.setText(this.epgTitle);
            // The programme running at nowSeconds, with both ends inclusive, gets the selected
            // color; every other row gets yellow, so recycled rows always receive a color.
            if (nowSeconds >= this.startTime && nowSeconds <= this.stopTime) {
                holder.title.setTextColor(color(R.color.epgSelected));
            } else {
                holder.title.setTextColor(color(R.color.epgYellow));
            }

            // Uses the same rule match as the constructor, plus startTime <= nowSeconds, so
            // programmes that have not started get no rewind icon. The first match returns the row
            // straight away.
            for (int i = 0; i < this.arcRules.length(); i++) {
                JSONArray check = arcRules.optJSONObject(i).optJSONArray("check");
                JSONArray channels = arcRules.optJSONObject(i).optJSONArray("channels");
                for (int k = 0; k < check.length(); k++) {
                    if (channels.toString().contains("\"" + channelId + "\"") &&
                            this.startTime <= nowSeconds && selectedIds.contains(check.optString(k))) {
                        holder.rewind.setVisibility(View.VISIBLE);
                        return convertView;
                    } else {
                        holder.rewind.setVisibility(View.GONE);
                    }
                }
            }
        }
        return convertView;
    }


    // Get color from resources
    private int color(int id) {
        // Resolves a color resource id through the activity's resources.
        return activity.getResources().getColor(id);
    }

    private static class EpgViewHolder {
        TextView time;
        TextView title;
        ImageView rewind;
    }
}
