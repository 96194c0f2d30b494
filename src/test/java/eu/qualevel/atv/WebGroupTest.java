/*
 * One flow through the Tv driver for a user whose playlist ends with web-video links. It opens the
 * channel list, sends two entries to the external player and sorts the last group. It then checks
 * the intents collected in Tv.external and the adapter's order.
 */
package eu.qualevel.atv;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import eu.qualevel.video.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sorting and the external player as bob, whose one playlist ends with a group of video-site links. */
@RunWith(RobolectricTestRunner.class)
public class WebGroupTest {

    // the external player from the list: a short https link's id, a link without an id as it is;
    // sorting in the last group
    @Test
    public void videoLinksGoOutAndTheLastGroupSorts() {
        Tv.device("00:1a:79:00:00:04", "Stand-in TV");
        // These keys lead to the last group in the channel list, and each press settles before the
        // next.
        Tv tv = new Tv().start().press("ENTER").press("PROG_BLUE").press("DPAD_DOWN").press("ENTER");
        tv.press("P");
        // For a link with an id, the first collected intent carries only that id, in the VIDEO_ID
        // extra.
        assertEquals("stubLive001", tv.external.get(0).getStringExtra("VIDEO_ID"));
        tv.press("DPAD_DOWN").press("P");
        // The second entry has no id, so its whole link travels as the intent data, at index 1 in
        // external.
        assertEquals("https://www.youtube.com/channel/harbour", tv.external.get(1).getDataString());
        tv.press("PROG_YELLOW");
        ListView list = tv.view(R.id.chanList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Adapter items are the channel JSON objects, so names are read from chName rather
            // than from row views.
            names.add(((JSONObject) list.getAdapter().getItem(i)).optString("chName"));
        }
        assertEquals(List.of("Cam Page", "Harbour Cam"), names);
    }
}
