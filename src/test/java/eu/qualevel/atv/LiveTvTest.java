/*
 * Robolectric tests of live TV. Each starts the app afresh on the same device through the @Before
 * method and drives it with key presses through Tv. Expected EPG texts are fetched from the same
 * EPG scripts, so the assertions compare against the server's current answer instead of fixed
 * text. Channels used include 1 News One, 4 Euro Mix, 5 Sport Arena and 11 Night Club behind a
 * PIN. What is kept across starts is checked with tv.restart and by reading Prefs.
 */
package eu.qualevel.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.HttpHelper;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live TV as alice, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {

    /**
     * Base URL of the EPG scripts; epg appends the script name.
     */
    static final String EPG = "http://epg.tvservice.example/common/scripts/";

    private Tv tv;

    @Before
    public void start() {
        Tv.device(StartTest.ALICE, "Stand-in TV");
        tv = new Tv().start();
    }

    private String text(int id) {
        return ((TextView) tv.view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return tv.view(id).isShown();
    }

    private ListView list(int id) {
        return tv.view(id);
    }

    /**
     * Reads names from the adapter rather than the views, so rows outside the visible area count
     * too.
     */
    private List<String> channelNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(R.id.chanList).getCount(); i++) {
            names.add(((JSONObject) list(R.id.chanList).getAdapter().getItem(i)).optString("chName"));
        }
        return names;
    }

    private void keys(String... keys) {
        for (String key : keys) {
            tv.press(key);
        }
    }

    private void tune(String number) {
        // split("") breaks "11" into "1" and "1", with no leading empty string, so each digit is
        // pressed in turn.
        keys(number.split(""));
        // The two seconds let the typed number take effect before the caller asserts.
        tv.waitSeconds(2);
    }

    static JSONObject epg(String script, String channel) throws Exception {
        // Adds ?channel=<name>; the result is null when the script does not answer with a JSON
        // object.
        return HttpHelper.toJsonObject(HttpHelper.fetch(EPG + script, new JSONObject().put("channel", channel)));
    }

    // channel 1 plays, its now/next EPG, progress and minutes left on the info bar; the
    // channel is restored on the next start
    @Test
    public void liveTvPlaysFirstChannelWithItsEpg() throws Exception {
        JSONObject now = epg("get_single_local.php", "news1");
        assertEquals("1", text(R.id.channelNumber));
        assertEquals("News One", text(R.id.channelName));
        assertEquals("Live", text(R.id.bitrateValue));
        assertEquals(now.optString("epg1"), text(R.id.channelEPG1));
        assertEquals(now.optString("epg2"), text(R.id.channelEPG2));
        // Minutes from now to start2, the next programme's start, rounded up: 150 s left gives 3.
        long left = (long) Math.ceil((now.optLong("start2") - System.currentTimeMillis() / 1000.0) / 60);
        int shownLeft = Integer.parseInt(text(R.id.channelLeft1).substring(1));
        // A minute can tick over between the two readings, hence the tolerance of 1.
        assertTrue(Math.abs(left - shownLeft) <= 1);
        int fullLength = (now.optInt("start2") - now.optInt("start1")) / 60;
        // Elapsed share in percent: a 60-minute programme with 15 minutes left gives 45 / 60 * 100
        // = 75.
        assertEquals(Math.round((float) (fullLength - shownLeft) / fullLength * 100),
                ((ProgressBar) tv.view(R.id.progressBar)).getProgress());
        tune("5");
        // The restart shows that the last channel was stored and is tuned on start.
        tv.restart();
        assertEquals("Sport Arena", text(R.id.channelName));
    }

    // steps wrap inside the group, digits jump, 0 goes back, down shows the history
    @Test
    public void zappingStepsJumpsAndGoesBack() {
        tv.press("DPAD_RIGHT");
        assertEquals("World News HD", text(R.id.channelName));
        keys("CHANNEL_DOWN", "DPAD_LEFT");
        assertEquals("14", text(R.id.channelNumber));
        tune("5");
        assertEquals("Sport Arena", text(R.id.channelName));
        // 0 returns to the channel before the last jump, 14, not to channel 1.
        tv.press("0");
        assertEquals("14", text(R.id.channelNumber));
        tv.press("DPAD_DOWN");
        assertTrue(shown(R.id.historyList));
        assertEquals(3, list(R.id.historyList).getCount());
    }

    // a locked channel asks for the PIN and plays with the right one
    @Test
    public void lockedChannelPlaysWithRightPin() {
        tune("11");
        assertTrue(shown(R.id.parentWindow));
        // The prompt shows while the number still reads channel 1.
        assertEquals("1", text(R.id.channelNumber));
        // The right four digits close the prompt and tune channel 11.
        keys("1", "2", "3", "4");
        assertFalse(shown(R.id.parentWindow));
        assertEquals("Night Club", text(R.id.channelName));
    }

    // P in the list asks for a locked channel's PIN before sending it to another app
    @Test
    public void listAsksForPinBeforeExternalPlayer() {
        keys("ENTER", "MEDIA_NEXT", "DPAD_UP", "DPAD_UP", "DPAD_UP", "P");
        assertTrue(shown(R.id.parentWindow));
        // No intent went out, because the external player waits for the PIN.
        assertTrue(tv.external.isEmpty());
    }

    // Three wrong PINs lock: no more prompt, and stepping onto the channel goes to channel 1
    @Test
    public void threeWrongPinsLockTheChannel() {
        tune("11");
        for (int attempt = 0; attempt < 3; attempt++) {
            keys("9", "9", "9", "9");
        }
        // After the third wrong PIN the prompt closes, and tuning 11 again no longer opens it.
        assertFalse(shown(R.id.parentWindow));
        tune("11");
        assertFalse(shown(R.id.parentWindow));
        tune("10");
        tv.press("DPAD_RIGHT");
        // The step right from 10 is refused with a toast, and the name stays VK Concert.
        assertEquals("Channel locked!", tv.latestToast());
        assertEquals("VK Concert", text(R.id.channelName));
    }

    // the list shows the group's EPG, tunes the chosen row, and changes group
    @Test
    public void channelListTunesRowsAndChangesGroups() throws Exception {
        tv.press("ENTER");
        assertTrue(shown(R.id.chanMenuOuter));
        // The list opens on a group of 14 rows.
        assertEquals(14, list(R.id.chanList).getCount());
        assertEquals(epg("get_single_local.php", "news1").optString("epg1"),
                ((TextView) list(R.id.chanList).getAdapter().getView(0, null, list(R.id.chanList)).findViewById(R.id.eachMenuEPG)).getText().toString());
        keys("DPAD_DOWN", "ENTER");
        assertFalse(shown(R.id.chanMenuOuter));
        assertEquals("World News HD", text(R.id.channelName));
        // PROG_BLUE in the list opens the group list; the second group is Sports, and CHANNEL_DOWN
        // moves on to the group after it, Movies.
        keys("ENTER", "PROG_BLUE");
        assertTrue(shown(R.id.groupList));
        keys("DPAD_DOWN", "ENTER");
        assertEquals("Sports", text(R.id.groupName));
        assertEquals(List.of("Sport Arena", "Offline Sports"), channelNames());
        tv.press("CHANNEL_DOWN");
        assertEquals("Movies", text(R.id.groupName));
    }

    // red adds the selected channel to Favourites, kept across starts, removed there
    @Test
    public void favouriteIsAddedKeptAndRemoved() {
        keys("ENTER", "DPAD_DOWN", "PROG_RED");
        // favList is a JSON array in Prefs, and the added channel is its first element.
        assertEquals("World News HD", HttpHelper.toJsonArray(Prefs.get("favList")).optJSONObject(0).optString("chName"));
        tv.restart();
        // MEDIA_NEXT in the group list jumps to the last group, where ChannelMerger puts
        // Favourites.
        keys("ENTER", "PROG_BLUE", "MEDIA_NEXT", "ENTER");
        assertEquals("Favourites", text(R.id.groupName));
        assertEquals(List.of("World News HD"), channelNames());
        tv.press("PROG_RED");
        // Red inside Favourites removes the channel, leaving an empty array.
        assertEquals(0, HttpHelper.toJsonArray(Prefs.get("favList")).length());
    }

    // yellow cycles A-Z, Z-A and the original order, kept across starts
    @Test
    public void sortCyclesAndIsKept() {
        List<String> original = channelNamesInList();
        keys("PROG_YELLOW");
        List<String> sorted = new ArrayList<>(original);
        Collections.sort(sorted);
        // The first press sorts A-Z and survives the restart, the second reverses it, the third
        // restores the original order.
        assertEquals(sorted, channelNames());
        tv.restart();
        tv.press("ENTER");
        assertEquals(sorted, channelNames());
        tv.press("PROG_YELLOW");
        Collections.reverse(sorted);
        assertEquals(sorted, channelNames());
        tv.press("PROG_YELLOW");
        assertEquals(original, channelNames());
    }

    private List<String> channelNamesInList() {
        tv.press("ENTER");
        return channelNames();
    }

    // After an All-channels sort a group still holds its own channels, and steps wrap inside it
    @Test
    public void groupsKeepTheirChannelsAndStepsWrapInside() {
        keys("ENTER", "PROG_YELLOW", "PROG_BLUE", "DPAD_DOWN", "ENTER");
        // After the A-Z sort of all channels, Sports still holds only its own two channels, in
        // sorted order.
        assertEquals(List.of("Offline Sports", "Sport Arena"), channelNames());
        keys("DPAD_DOWN", "ENTER", "DPAD_RIGHT");
        // Row 2, Sport Arena, is tuned, and a step right wraps to the group's first channel,
        // Offline Sports.
        assertEquals("Offline Sports", text(R.id.channelName));
    }

    // Numbers past the end stop before the favourites; inside Favourites a number is a favourite's
    @Test
    public void numberJumpsPastTheEndAndInsideFavourites() {
        keys("ENTER", "DPAD_DOWN", "PROG_RED", "DPAD_DOWN", "PROG_RED", "BACK");
        tune("99");
        // 99 is past the end, so the last channel before the favourites is tuned.
        assertEquals("Check playlist Nr. 2 URL!", text(R.id.channelName));
        keys("ENTER", "PROG_BLUE", "MEDIA_NEXT", "ENTER", "ENTER");
        assertEquals("World News HD", text(R.id.channelName));
        tune("2");
        // Inside Favourites, 2 selects the second favourite, and the number shown is its place
        // there.
        assertEquals("Euro Mix", text(R.id.channelName));
        assertEquals("2", text(R.id.channelNumber));
    }

    // a long press in the list opens the tools menu, whose rows act on the selected channel
    @Test
    public void toolsMenuActsOnSelectedChannel() {
        keys("ENTER");
        tv.hold("ENTER");
        assertTrue(shown(R.id.menuTools));
        // Seven tool rows: the second adds the selected channel, News One, to favList, and the
        // sixth, five rows down, opens the group list.
        assertEquals(7, list(R.id.menuToolsList).getCount());
        keys("DPAD_DOWN", "ENTER");
        assertFalse(shown(R.id.menuTools));
        assertEquals("News One", HttpHelper.toJsonArray(Prefs.get("favList")).optJSONObject(0).optString("chName"));
        tv.hold("ENTER");
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        assertTrue(shown(R.id.groupList));
    }

    // EPG detail, today's programme list, previous and next day, a past programme to the
    // external player with utc and lutc, or to the archive
    @Test
    public void programmeListShowsDaysAndOpensPastProgramme() throws Exception {
        keys("ENTER", "INFO");
        // INFO shows the running programme's title as get_single_local reports it.
        assertEquals(epg("get_single_local.php", "news1").optString("epg1"), text(R.id.menu_channelInfoTitle));
        keys("BACK", "PROG_GREEN");
        JSONObject day = epg("get_prog_local.php", "news1");
        JSONArray starts = day.optJSONArray("start");
        // One row per programme start in the day's EPG.
        assertEquals(starts.length(), list(R.id.arcList).getCount());
        // a jump to the last programme fills its row
        tv.press("MEDIA_NEXT");
        assertEquals(day.optJSONArray("epg").optString(starts.length() - 1),
                ((TextView) list(R.id.arcList).getSelectedView().findViewById(R.id.eachArcEPG)).getText().toString());
        tv.press("PROG_YELLOW");
        assertTrue(shown(R.id.arcDate));
        tv.press("PROG_BLUE");
        assertFalse(shown(R.id.arcDate));
        // Up moves to the programme before the last one; its start is what P and ENTER must carry.
        tv.press("DPAD_UP");
        String start = ((JSONObject) list(R.id.arcList).getSelectedItem()).optString("start");
        tv.press("P");
        // The external intent plays the channel URL from this programme's start, with lutc as in
        // the archive.
        assertTrue(tv.external.get(0).getDataString().startsWith("http://streams.example/live/news1.m3u8?utc=" + start + "&lutc="));
        tv.press("ENTER");
        assertEquals(ArchiveActivity.class, tv.current().getClass());
        // ENTER stores the programme start and the channel number before opening the archive.
        assertEquals(start, Prefs.get("arcOffset"));
        assertEquals("1", Prefs.get("arcChannel"));
    }

    // the external player gets the channel with its title, a YouTube id, the group's "avi" files
    @Test
    public void externalPlayerGetsChannelYoutubeIdAndPlaylist() {
        // A long P sends the channel as an ACTION_VIEW intent carrying its title.
        tv.hold("P");
        Intent live = tv.external.get(0);
        assertEquals(Intent.ACTION_VIEW, live.getAction());
        assertEquals("http://streams.example/live/news1.m3u8", live.getDataString());
        assertEquals("News One", live.getStringExtra("title"));
        tune("8");
        tv.hold("P");
        // Channel 8 adds its YouTube id as VIDEO_ID.
        assertEquals("stubLive001", tv.external.get(1).getStringExtra("VIDEO_ID"));
        tune("12");
        tv.hold("P");
        Parcelable[] files = tv.external.get(2).getParcelableArrayExtra("video_list");
        // Channel 12 sends its group's two files, with their names in a parallel array.
        assertEquals(2, files.length);
        assertEquals("Trailer Two", tv.external.get(2).getStringArrayExtra("video_list.name")[1]);
    }

    // red lists the stream's audio and subtitle tracks; a choice is applied and kept per channel
    @Test
    public void audioAndSubtitleChoiceIsKeptPerChannel() {
        tune("4");
        tv.press("PROG_RED");
        assertTrue(shown(R.id.audioListOuter));
        assertEquals(6, list(R.id.audioList).getCount());
        keys("DPAD_DOWN", "ENTER");
        // The choice is kept under audio- plus the channel key as a type-group-track id (type 1,
        // group 1, track 0); subtitles turned off are kept as "3-off".
        assertEquals("1-1-0", Prefs.get("audio-euromix"));
        keys("DPAD_DOWN", "DPAD_DOWN", "ENTER");
        assertEquals("3-off", Prefs.get("subs-euromix"));
        keys("BACK");
        tune("1");
        // Channel 1 has no saved choice, so the static audioTrack is cleared, and returning to 4
        // restores it.
        assertNull(FullscreenActivity.audioTrack);
        tune("4");
        assertEquals("1-1-0", FullscreenActivity.audioTrack);
    }

    // volume, aspect, clock, pause and resume, tools panel, settings key, kept across starts
    @Test
    public void playerControlsAreAppliedAndKept() {
        tv.hold("DPAD_DOWN");
        // Holding down lowers the volume to 80 and stores it in Prefs.
        assertEquals("80", Prefs.get("currentVolume"));
        tv.waitSeconds(2);
        // Z sets the aspect, Y shows the clock and A pauses; P then resumes.
        keys("Z", "Y", "A");
        assertEquals("Fullscreen", text(R.id.aspectWindow));
        assertTrue(shown(R.id.fsClock));
        assertEquals("Paused", text(R.id.bitrateValue));
        tv.press("P");
        assertEquals("Resumed", text(R.id.bitrateValue));
        tv.hold("ENTER");
        assertTrue(shown(R.id.fsTools));
        keys("BACK", "PROG_BLUE");
        assertEquals(NoListActivity.class, tv.current().getClass());
        tv.restart();
        // After the restart the kept volume, aspect and clock are shown again.
        assertEquals(80, ((ProgressBar) tv.view(R.id.volProgVertical)).getProgress());
        assertEquals("Fullscreen", text(R.id.aspectWindow));
        assertTrue(shown(R.id.fsClock));
        tv.waitSeconds(5);
        keys("BACK", "BACK");
        // Two BACKs from live TV leave no activity in front.
        assertNull(tv.current());
    }

    // a stream that cannot be reached is retried, then "Connect failed!"
    @Test
    public void unreachableStreamRetriesThenFails() {
        tune("6");
        // Polls once a second for up to five seconds, stopping as soon as the failure text
        // appears.
        for (int retry = 0; retry < 5 && !text(R.id.bitrateValue).equals("Connect failed!"); retry++) {
            tv.waitSeconds(1);
        }
        assertEquals("Connect failed!", text(R.id.bitrateValue));
    }

    // a channel's agent is the User-Agent of its stream requests; none restores the default
    @Test
    public void channelUserAgentIsSentWithItsStream() {
        // The app keeps one factory, so this map, read once, reflects later header changes; the
        // meter argument is unused, hence null.
        Map<String, String> headers = ((DefaultHttpDataSourceFactory) ((App) tv.current().getApplication()).buildDataSourceFactory(null)).getDefaultRequestProperties();
        tune("5");
        assertEquals("StubBox/2.1", headers.get("User-Agent"));
        tv.press("DPAD_RIGHT");
        // The next channel sets no agent, so the header is gone again.
        assertNull(headers.get("User-Agent"));
    }
}
