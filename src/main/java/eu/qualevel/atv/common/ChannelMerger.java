/*
 * Merges the saved favourites into a channel list whose element 0 is the group array and whose
 * other elements are channels; a group's pos counts the channels before it. A Favourites group
 * left by an earlier merge is recognised by its new flag and removed together with the channels
 * after its pos, so merging an already merged list again does not duplicate the favourites.
 */
package eu.qualevel.atv.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends the saved favourites to the channel list, as addToFavourites builds them: a
 * "Favourites" group after the others and the favourite channels after the last channel.
 */
public class ChannelMerger {

    public static JSONArray merge(JSONArray chData, JSONArray favList) {
        if (chData == null) {
            return null;
        }
        JSONArray groups = chData.optJSONArray(0);
        // A saved list (the sort saves it) may hold favourites already: they give way to favList
        if (groups != null && groups.length() > 0 && groups.optJSONObject(groups.length() - 1).optBoolean("new")) {
            int channelCount = groups.optJSONObject(groups.length() - 1).optInt("pos");
            groups.remove(groups.length() - 1);
            while (chData.length() > channelCount + 1) {
                chData.remove(chData.length() - 1);
            }
        }
        if (favList == null || favList.length() == 0) {
            return chData;
        }
        try {
            if (groups == null) {
                groups = new JSONArray().put(new JSONObject().put("name", "Channels").put("pos", 0));
                chData.put(0, groups);
            }
            // With two channels chData has length 3, so Favourites gets pos 2 and the two
            // favourites get pos 3 and 4, their own indexes.
            groups.put(new JSONObject().put("name", "Favourites").put("pos", chData.length() - 1).put("new", true));
            for (int i = 0; i < favList.length(); i++) {
                JSONObject favourite = favList.optJSONObject(i);
                favourite.put("pos", chData.length());
                chData.put(favourite);
            }
        } catch (JSONException e) {
            Logger.log(e);
        }
        return chData;
    }
}
