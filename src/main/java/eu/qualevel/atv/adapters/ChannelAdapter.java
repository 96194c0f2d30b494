/*
 * Builds the rows of the channel list from JSON channel data, showing number, logo, name, current
 * programme with a progress bar, and favorite and archive markers. sliceChannels cuts the full
 * channel array down to the selected group, both at construction and in refreshChannels. The
 * result is what getCount, getChannel and getView index into. EPG data can be swapped with
 * setEpgData and is read per row by channel number. Logos load through the supplied Picasso
 * instance into view holders cached on recycled row views.
 */
package eu.qualevel.atv.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import eu.qualevel.video.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CHANNEL ADAPTER
 * <p>
 * This is adapter for the channels list
 */
public class ChannelAdapter extends BaseAdapter implements ListAdapter {

    private final Activity activity;
    /**
     * groupIds and favoriteIds are searched as text for a chNr wrapped in double quotes, so
     * channel "1" does not match "12".
     */
    private String groupIds;
    private String favoriteIds;
    private Picasso imageLoader;
    /**
     * visibleChannels is the sliced list that rows index into. Each arcRules entry holds "check"
     * and "channels" arrays used for the archive marker. favoriteChannels entries are objects
     * compared by chUrl and chNr.
     */
    private JSONArray allChannels, groupChannels, visibleChannels, arcRules, favoriteChannels;
    private JSONObject epgData;
    private String iconBaseUrl = "http://img.channels.example/";


    public ChannelAdapter(Activity activity, JSONArray channels, JSONArray groups, String groupIds, String favoriteIds, JSONObject epg,
                          int selectedGroup, JSONArray archive, JSONArray favorite, Picasso imageLoader) {
        // These checks only run when Java assertions are enabled; they state the non-null
        // preconditions for these arguments.
        assert activity != null;
        assert channels != null;
        assert groups != null;
        assert groupIds != null;
        assert epg != null;

        this.activity = activity;
        this.allChannels = channels;
        this.groupChannels = groups;
        this.groupIds = groupIds;
        this.favoriteIds = favoriteIds;
        this.epgData = epg;
        this.arcRules = archive;
        this.favoriteChannels = favorite;
        this.visibleChannels = sliceChannels(channels, groups, selectedGroup, favorite);
        this.imageLoader = imageLoader;
    }

    /**
     * Re-slices with new data and a new group index and returns the visible list. The stored
     * allChannels, groupChannels and favoriteChannels fields are not replaced, so getView keeps
     * using the favoriteChannels given to the constructor.
     */
    public JSONArray refreshChannels(JSONArray allChannels, JSONArray groupChannels, int selectedGroup, JSONArray favoriteChannels) {

        this.visibleChannels = sliceChannels(allChannels, groupChannels, selectedGroup, favoriteChannels);

        return this.visibleChannels;
    }

    /**
     * Rows read the new EPG data the next time they are bound.
     */
    public void setEpgData(JSONObject epg) {
        this.epgData = epg;
    }

    @Override
    public int getCount() {
        return visibleChannels.length() == 0 ? 0 : visibleChannels.length();
    }

    @Override
    public Object getItem(int index) {
        return getChannel(index);
    }

    /**
     * Returns null when nothing is visible; an index past the end also yields null through
     * optJSONObject.
     */
    public JSONObject getChannel(int index) {
        if (visibleChannels.length() == 0) {
            return null;
        } else {
            return visibleChannels.optJSONObject(index);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChannelViewHolder holder;

        // Only a freshly inflated row does the view lookups; recycled rows get their holder back
        // from the tag.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.line_chan, parent, false);

            holder = new ChannelViewHolder();
            holder.number = convertView.findViewById(R.id.eachMenuNo);
            holder.favIcon = convertView.findViewById(R.id.eachMenuFav);
            holder.picon = convertView.findViewById(R.id.eachMenuPicon);
            holder.piconText = convertView.findViewById(R.id.eachMenuPiconText);
            holder.name = convertView.findViewById(R.id.eachMenuName);
            holder.favItem = convertView.findViewById(R.id.eachFavItem);
            holder.arcItem = convertView.findViewById(R.id.eachArcItem);
            holder.epg = convertView.findViewById(R.id.eachMenuEPG);
            holder.left = convertView.findViewById(R.id.eachMenuLeft);
            holder.progress = convertView.findViewById(R.id.eachMenuProgress);

            convertView.setTag(holder);
        } else {
            holder = (ChannelViewHolder) convertView.getTag();
        }

        JSONObject item = this.getChannel(position);

        if (item != null) {

            final String pos = item.optString("pos");
            final String chNr = item.optString("chNr");
            final String chUrl = item.optString("chUrl");
            final String logo = item.optString("logo");
            final String favPos = item.optString("favPos");

            String epg = "";
            String start = "";
            String stop = "";

            // Channels with chNr "ext" skip the EPG lookup. epg1 holds the programme title, start1
            // its start and start2 its end, each keyed by chNr, in seconds as used below.
            if (this.epgData != null && !chNr.equals("ext")) {
                epg = this.epgData.optJSONObject("epg1").optString(chNr);
                start = this.epgData.optJSONObject("start1").optString(chNr);
                stop = this.epgData.optJSONObject("start2").optString(chNr);
            }
            // For "avi" channels the EPG line shows the last URL path segment without "watch?v=",
            // e.g. ".../watch?v=abc" gives "abc".
            if (chNr.equals("avi")) {
                String[] parts = chUrl.split("/");
                epg = parts[parts.length - 1].replace("watch?v=", "");
            }

            String left = "";
            Integer percent = 0;

            // The progress bar and remaining minutes appear only when a title was found and the
            // channel is not "avi". Example: start 1000, stop 4600 and now 2800 give remains
            // ceil(1800/60)=30, total 3600/60=60, percent round(30/60*100)=50 and left "+30".
            if (epg != null && !epg.isEmpty() && !chNr.equals("avi")) {
                long now = System.currentTimeMillis() / 1000;
                int remains = (int) Math.ceil((Long.parseLong(stop) - now) / 60f);
                int total = ((int) (Long.parseLong(stop) - Long.parseLong(start)) / 60);
                percent = Math.round(((float) (total - remains) / total) * 100);
                left = "+" + Integer.toString(remains);

                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress(percent);
            } else {
                holder.progress.setVisibility(View.GONE);
                // Progress is reset to 0 so a recycled row does not carry over a previous value.
                holder.progress.setProgress(percent);
                left = "";
            }

            // If channel set as favorite in groups use its favorite number
            if (!favPos.isEmpty()) {
                holder.number.setText(favPos);
            } else {
                holder.number.setText(pos);
            }

            // Hide favorite icon
            holder.favIcon.setVisibility(View.GONE);
            // Show channel numbers in groups
            holder.number.setVisibility(View.VISIBLE);

            // Logo choice runs in priority order. Favorite ids use the hi-res icon set, group ids
            // the small set, then comes the channel's own logo URL, and last a generic drawable
            // with the first two letters of the name. In the two icon sets, YouTube and VK links
            // share one icon per service instead of a per-channel file.
            if (this.favoriteIds.contains("\"" + chNr + "\"")) {
                // piconText is cleared because a recycled row may still show letters from a
                // channel without an image.
                holder.piconText.setText("");
                if (chUrl.contains("youtube.com") || chUrl.contains("youtu.be")) {
                    imageLoader.with(activity).load(iconBaseUrl + "icons_hi/small_hi/youtube.png").fit().into(holder.picon);
                } else if (chUrl.contains("vk.com") || chUrl.contains("vkontakte.com")) {
                    imageLoader.with(activity).load(iconBaseUrl + "icons_hi/small_hi/vk.png").fit().into(holder.picon);
                } else {
                    imageLoader.with(activity).load(iconBaseUrl + "icons_hi/small_hi/" + chNr + ".png").fit().into(holder.picon);
                }
            } else if (this.groupIds.contains("\"" + chNr + "\"")) {
                holder.piconText.setText("");
                if (chUrl.contains("youtube.com") || chUrl.contains("youtu.be")) {
                    imageLoader.with(activity).load(iconBaseUrl + "icons/small/youtube.png").fit().into(holder.picon);
                } else if (chUrl.contains("vk.com") || chUrl.contains("vkontakte.com")) {
                    imageLoader.with(activity).load(iconBaseUrl + "icons/small/vk.png").fit().into(holder.picon);
                } else {
                    imageLoader.with(activity).load(iconBaseUrl + "icons/small/" + chNr + ".png").fit().into(holder.picon);
                }
            } else if (logo != null && !logo.isEmpty()) {
                holder.piconText.setText("");
                // The placeholder is shown while the remote logo loads.
                imageLoader.with(activity).load(logo).placeholder(R.drawable.ch_tvg_logo).fit().into(holder.picon);
            } else {
                holder.picon.setImageDrawable(activity.getDrawable(R.drawable.ch_ext));
                try {
                    // Names shorter than two characters throw from substring, and the badge text
                    // is left empty.
                    holder.piconText.setText(item.optString("chName").substring(0, 2));
                } catch (StringIndexOutOfBoundsException e) {
                    holder.piconText.setText("");
                }
            }

            holder.name.setText(item.optString("chName"));

            // Show favorite icon for assigned favorites
            if (this.favoriteChannels.length() > 0 && favPos.isEmpty()) {
                for (int i = 0; i < this.favoriteChannels.length(); i++) {
                    if (this.favoriteChannels.optJSONObject(i).optString("chUrl").equals(chUrl) &&
                            this.favoriteChannels.optJSONObject(i).optString("chNr").equals(chNr)) {
                        holder.favItem.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        holder.favItem.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.favItem.setVisibility(View.GONE);
            }

            // The archive marker shows when a rule's channels list contains this quoted chNr and
            // the URL contains one of that rule's check strings. The labeled break leaves both
            // loops on the first hit.
            arcLoop:
            for (int i = 0; i < this.arcRules.length(); i++) {
                JSONArray check = arcRules.optJSONObject(i).optJSONArray("check");
                JSONArray channels = arcRules.optJSONObject(i).optJSONArray("channels");
                for (int k = 0; k < check.length(); k++) {
                    if (channels.toString().contains("\"" + chNr + "\"") && chUrl.contains(check.optString(k))) {
                        holder.arcItem.setVisibility(View.VISIBLE);
                        break arcLoop;
                    } else {
                        holder.arcItem.setVisibility(View.GONE);
                    }
                }
            }

            holder.epg.setText(epg);
            holder.left.setText(left);
        }
        return convertView;
    }

    // Cut channel from our list depending on group boundary
    private JSONArray sliceChannels(JSONArray all, JSONArray groups, int group, JSONArray fav) {
        // Group 0 takes every channel after index 0 that has no favPos. Group g takes indices from
        // groups[g-1].pos + 1 up to groups[g].pos inclusive, or up to the last index for the last
        // group. Example: group positions 0, 10 and 25 with 40 channels give group 2 indices 11 to
        // 25 and group 3 indices 26 to 39.
        int startFrom = 0;
        JSONArray visibleChannels = new JSONArray();
        // A null groups array counts as size 0; groups is only read when group is not 0.
        int size = (groups != null) ? groups.length() : 0;
        int end = 0;
        if (group == 0) {
            end = all.length() - 1;
        } else {
            startFrom = Integer.parseInt(groups.optJSONObject(group - 1).optString("pos"));
            if (group == size) {
                end = all.length() - 1;
            } else {
                end = Integer.parseInt(groups.optJSONObject(group).optString("pos"));
            }
        }
        // The +1 turns the previous group's boundary position into the first index of this group;
        // for group 0 it skips index 0.
        startFrom += 1;
        for (int i = startFrom; i < end + 1; i++) {
            String fav_pos = all.optJSONObject(i).optString("favPos");
            // In the all-channels view, entries with a favPos are left out; group views keep them.
            if (group == 0) {
                if (fav_pos.isEmpty()) {
                    visibleChannels.put(all.optJSONObject(i));
                }
            } else {
                visibleChannels.put(all.optJSONObject(i));
            }
        }
        return visibleChannels;
    }

    /**
     * Caches a row's child views so getView does not search the layout on each bind.
     */
    private static class ChannelViewHolder {
        TextView number;
        View favIcon;
        ImageView picon;
        TextView piconText;
        TextView name;
        View favItem;
        View arcItem;
        TextView epg;
        TextView left;
        ProgressBar progress;
    }
}
