/*
 * Tests of MediaUtils link resolution, run both end to end through the Tv driver and by direct
 * calls. The direct calls are checked against HttpHelper requests to the same services. Expected
 * values are fetched at run time, so the tests hold for whatever the services return instead of
 * fixed URLs.
 */
package eu.qualevel.atv.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import eu.qualevel.atv.Tv;
import eu.qualevel.video.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    private static final String LIVE = "https://www.youtube.com/watch?v=stubLive001";
    private static final String VK = "https://vk.com/video-1_2";

    // a YouTube live channel plays its HLS stream (the player reads a resolution from it), an
    // unknown one shows "Stream failed!", a VK channel goes to the external player resolved
    @Test
    public void webChannelsPlayResolved() {
        Tv.device("00:1a:79:00:00:01", "Stand-in TV");
        Tv tv = new Tv().start();
        // Channel 8, then two seconds of app clock for the player to load and report a size in the
        // form width x height.
        tv.press("8").waitSeconds(2);
        TextView status = tv.view(R.id.bitrateValue);
        // The actual text is passed as the message so a failure shows what the label held.
        assertTrue(status.getText().toString(), status.getText().toString().matches("\\d+x\\d+"));
        tv.press("9").waitSeconds(2);
        assertEquals("Stream failed!", status.getText().toString());
        // Pressing 1 and 0 enters channel 10, and P then sends it to the external player.
        tv.press("1").press("0").waitSeconds(2).press("P");
        Intent sent = tv.external.get(tv.external.size() - 1);
        // Resolving the same link directly gives the expected title at index 0 and URL at index 1,
        // to compare with the sent intent.
        String[] resolved = MediaUtils.resolveVkLink(VK);
        assertEquals(resolved[1], sent.getDataString());
        assertEquals(resolved[0], sent.getStringExtra("title"));
    }

    // the live page's HLS master; the variant of the asked height listed in it, the master when
    // it lists none; a "yt-fail" URL when the video is not live
    @Test
    public void youtubeResolvesToTheMasterOrTheAskedVariant() {
        String master = MediaUtils.resolveYoutubeUrl(LIVE, "");
        // The master playlist text is fetched so that the variant can be found in it.
        String variants = HttpHelper.fetch(master, new JSONObject());
        String variant = MediaUtils.resolveYoutubeUrl(LIVE, "1080");
        // The variant URL must be the line right after a resolution ending in x1080 in the master
        // text.
        assertTrue(variants, variants.contains("x1080\n" + variant + "\n"));
        // A height the master does not list falls back to the master URL.
        assertEquals(master, MediaUtils.resolveYoutubeUrl(LIVE, "123"));
        assertTrue(MediaUtils.resolveYoutubeUrl("https://www.youtube.com/watch?v=goneClip000", "").contains("yt-fail"));
    }

    // title and video URL from VK's video.get with the config's token; a bad token or an unknown
    // video falls back to {"VK", link}
    @Test
    public void vkResolvesWithTheConfigTokenElseFallsBack() throws Exception {
        // The token is taken from the config the server sends for this MAC, as the app would store
        // it.
        JSONObject config = HttpHelper.toJsonObject(HttpHelper.post("https://api.tvservice.example/common/go_android_local.php",
                new JSONObject().put("mac", "00:1a:79:00:00:01")));
        Prefs.put("vkToken", config.optString("vkToken"));
        // The same video.get call made directly gives the expected title and HLS URL.
        JSONObject item = HttpHelper.toJsonObject(HttpHelper.fetch("https://api.vk.com/method/video.get",
                new JSONObject().put("videos", "-1_2").put("access_token", config.optString("vkToken")).put("v", "5.131")))
                .optJSONObject("response").optJSONArray("items").optJSONObject(0);
        assertArrayEquals(new String[]{item.optString("title"), item.optJSONObject("files").optString("hls")}, MediaUtils.resolveVkLink(VK));
        // A video the service does not know falls back to "VK" and the unchanged link.
        assertArrayEquals(new String[]{"VK", "https://vk.com/video-1_99"}, MediaUtils.resolveVkLink("https://vk.com/video-1_99"));
        // A wrong token takes the same fallback as an unknown video.
        Prefs.put("vkToken", "wrong");
        assertArrayEquals(new String[]{"VK", VK}, MediaUtils.resolveVkLink(VK));
    }
}
