/*
 * A plain JUnit test of ChannelMerger.merge on hand-built channel JSON, whose first element is the
 * group array and whose later elements are channels with a pos.
 */
package eu.qualevel.atv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;

public class ChannelMergerTest {

    private static final String CHANNELS = "[[{\"name\":\"News\",\"pos\":0},{\"name\":\"Sports\",\"pos\":1}],"
            + "{\"chName\":\"One\",\"pos\":1},{\"chName\":\"Two\",\"pos\":2}]";
    private static final String FAVOURITES = "[{\"chName\":\"Two\",\"gr\":\"Favourites\",\"favPos\":1,\"pos\":9}]";

    // Favourites follow the channels, renumbered, under a new group; a saved merged list is not merged twice
    @Test
    public void favouritesFollowTheChannelsOnce() throws Exception {
        // A null channel list gives null.
        assertNull(ChannelMerger.merge(null, new JSONArray(FAVOURITES)));
        JSONArray merged = ChannelMerger.merge(new JSONArray(CHANNELS), new JSONArray(FAVOURITES));
        // Two channels plus one favourite make four elements: the group array and three channels.
        assertEquals(4, merged.length());
        // The favourite's pos 9 is renumbered to 3, next after channels 1 and 2.
        assertEquals(3, merged.optJSONObject(3).optInt("pos"));
        // The new group takes pos 2 after the two existing groups and is marked new.
        assertEquals("{\"name\":\"Favourites\",\"pos\":2,\"new\":true}", merged.optJSONArray(0).optJSONObject(2).toString());
        // Merging a reloaded result again with the same favourites leaves it unchanged.
        assertEquals(merged.toString(), ChannelMerger.merge(new JSONArray(merged.toString()), new JSONArray(FAVOURITES)).toString());
        // An empty favourites array removes the added group and channel, giving back the plain
        // list.
        assertEquals(new JSONArray(CHANNELS).toString(), ChannelMerger.merge(merged, new JSONArray()).toString());
    }
}
