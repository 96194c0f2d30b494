/*
 * Tests of which screen MainActivity opens for each kind of device. The device is set through
 * Tv.device, and the outcome is read from the current activity and Prefs. A missing network is
 * simulated by pointing the default ProxySelector at a local address, and the selector is restored
 * afterwards.
 */
package eu.qualevel.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.HttpHelper;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What MainActivity opens on a first and a later start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static final String ALICE = "00:1a:79:00:00:01";

    // config, playlists (the failed one as a placeholder group), upload, config saved, live TV
    @Test
    public void regularUserFirstStartUploadsPlaylistsAndPlays() {
        Tv.device(ALICE, "Stand-in TV");
        Tv tv = new Tv().start();
        assertTrue(tv.current() instanceof FullscreenActivity);
        assertEquals("alice", Prefs.get("myUzer"));
        // Both playlist URLs are saved even though the second one fails to load.
        assertEquals(2, HttpHelper.parseUrlList(Prefs.get("extUrl")).size());
        // chData's first element is the group array, with the channels following it, so the last
        // group is the failed playlist's placeholder.
        JSONArray groups = HttpHelper.toJsonArray(Prefs.get("chData")).optJSONArray(0);
        assertEquals("URL Nr. 2 Error!", groups.optJSONObject(groups.length() - 1).optString("name"));
        assertEquals("News One", ((TextView) tv.view(R.id.channelName)).getText().toString());
    }

    // each other kind of user, and no answer with and without a cached list
    @Test
    public void otherOutcomesOpenTheirScreens() {
        assertEquals(NoListActivity.class, firstScreen("00:1a:79:00:00:02", "Stand-in TV"));
        assertEquals(TrialExpiredActivity.class, firstScreen("00:1a:79:00:00:03", "Stand-in TV"));
        assertEquals(InAppBillingActivity.class, firstScreen("00:1a:79:00:00:0f", "Stand-in TV"));
        // Same user as the line before, but the model alone decides which purchase screen opens.
        assertEquals(AmazonIAPActivity.class, firstScreen("00:1a:79:00:00:0f", "AFTMM"));
        ProxySelector network = ProxySelector.getDefault();
        // Restored in finally so later tests in the same JVM reach the network again.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
        try {
            assertEquals(NoListActivity.class, firstScreen(ALICE, "Stand-in TV"));
            // With no answer from the server, the user is stored as "nolist".
            assertEquals("nolist", Prefs.get("myUzer"));
            // Restoring the user and a cached list and removing firstRun makes the next start a
            // later one, which must play from the cache without the network.
            Prefs.put("myUzer", "alice");
            Prefs.put("chData", "[[{\"name\":\"Cached\",\"pos\":0}],{\"chName\":\"Cached One\",\"chNr\":\"ext\","
                    + "\"chUrl\":\"http://streams.example/live/news1.m3u8\",\"gr\":\"Cached\",\"par\":\"\",\"pos\":1}]");
            Prefs.remove("firstRun");
            Tv tv = new Tv().start();
            assertEquals(FullscreenActivity.class, tv.current().getClass());
            assertEquals("Cached One", ((TextView) tv.view(R.id.channelName)).getText().toString());
        } finally {
            ProxySelector.setDefault(network);
        }
    }

    private Class<?> firstScreen(String mac, String model) {
        // Clearing the whole "prefs" file makes every call a first start, so one outcome does not
        // leak into the next.
        App.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit();
        Tv.device(mac, model);
        return new Tv().start().current().getClass();
    }

    // a later start reopens live TV, or the archive when that was the last screen
    @Test
    public void laterStartReopensLastScreen() {
        Tv.device(ALICE, "Stand-in TV");
        Tv tv = new Tv().start();
        // The changed user must survive the restart, showing that a later start keeps the stored
        // user rather than rewriting it.
        Prefs.put("myUzer", "changed");
        assertEquals(FullscreenActivity.class, tv.restart().current().getClass());
        assertEquals("changed", Prefs.get("myUzer"));
        Prefs.put("lastState", "archive");
        Prefs.put("arcChannel", "1");
        // The offset is in seconds since the epoch, 3600 before now.
        Prefs.put("arcOffset", Long.toString(System.currentTimeMillis() / 1000L - 3600));
        assertEquals(ArchiveActivity.class, tv.restart().current().getClass());
    }
}
