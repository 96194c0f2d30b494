/*
 * Robolectric tests of archive playback for channel 1. openArchive moves one row up from the
 * running programme in its list and opens that past programme, remembering it and the programme
 * after it. Assertions read the private streamUri and player fields by reflection and compare the
 * stream URL's utc position with programme starts, allowing for the seconds played meanwhile. All
 * times are Unix seconds.
 */
package eu.qualevel.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import eu.qualevel.atv.common.HttpHelper;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    private Tv tv;
    // the programme chosen in the list and the one after it, as the list holds them
    private JSONObject chosen, next;
    private int row;

    // News One's programme list, one row up from the running programme, enter
    private void openArchive() {
        Tv.device("00:1a:79:00:00:01", "Stand-in TV");
        // ENTER opens the channel list, PROG_GREEN its programme list, and DPAD_UP selects the
        // programme before the running one, so chosen lies in the past and next is the running
        // programme.
        tv = new Tv().start().press("ENTER").press("PROG_GREEN").press("DPAD_UP");
        ListView list = tv.view(R.id.arcList);
        row = list.getSelectedItemPosition();
        // List items are JSON objects whose text parses back into start, stop and epg.
        chosen = HttpHelper.toJsonObject(list.getItemAtPosition(row).toString());
        next = HttpHelper.toJsonObject(list.getItemAtPosition(row + 1).toString());
        tv.press("ENTER");
    }

    // the stream URL the player was given, or the player (no view shows them)
    private static Object field(Activity archive, String name) throws Exception {
        Field field = ArchiveActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(archive);
    }

    private Uri streamUri() throws Exception {
        return (Uri) field(tv.current(), "streamUri");
    }

    // the URL asks for the expected position plus the few seconds played since
    private void assertPlaysFrom(long expected) throws Exception {
        long utc = Long.parseLong(streamUri().getQueryParameter("utc"));
        // With expected 1000, any utc from 1000 to 1005 passes.
        assertTrue(utc + " from " + expected, utc >= expected && utc <= expected + 5);
    }

    private String text(int id) {
        return ((TextView) tv.view(id)).getText().toString();
    }

    // a past programme plays from its start with utc and lutc and shows its EPG; pause and
    // resume; a start meanwhile reopens the archive; back returns to live TV, as the next start does
    @Test
    public void pastProgrammePlaysFromItsStart() throws Exception {
        openArchive();
        long start = chosen.optLong("start"), stop = chosen.optLong("stop");
        Uri uri = streamUri();
        // Element 0 of chData is the group array, so element 1 is the first channel.
        JSONObject channel = HttpHelper.toJsonArray(Prefs.get("chData")).optJSONObject(1);
        assertEquals(channel.optString("chUrl") + "?utc=" + start + "&lutc=" + uri.getQueryParameter("lutc"), uri.toString());
        // lutc is the current time in seconds, checked to within a minute.
        assertTrue(Math.abs(Long.parseLong(uri.getQueryParameter("lutc")) - System.currentTimeMillis() / 1000) < 60);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        assertEquals(clock.format(start * 1000) + " - " + clock.format(stop * 1000), text(R.id.channelTime1));
        assertEquals(chosen.optString("epg"), text(R.id.channelEPG1));
        // Length in whole minutes after a plus sign: a programme of 3599 seconds shows "+59".
        assertEquals("+" + (stop - start) / 60, text(R.id.channelLeft1));
        JSONObject day = HttpHelper.toJsonObject(HttpHelper.post("http://epg.tvservice.example/common/scripts/get_archive_update.php",
                new JSONObject().put("channel", channel.optString("chNr")).put("day", start)));
        tv.press("ENTER").press("ENTER").press("ENTER");
        // After the three ENTERs the screen holds the description, taken from the day's desc array
        // at the same row as the list, with <br /> shown as line breaks.
        assertTrue(tv.screen().contains(day.optJSONArray("desc").optString(row).replace("<br />", "\n")));

        tv.press("A");
        assertEquals("Paused", text(R.id.bitrateValue));
        tv.press("U");
        assertEquals("Resumed", text(R.id.bitrateValue));
        assertTrue(new Tv().start().current() instanceof ArchiveActivity);
        // back closes the description, then the bar, then the archive
        tv.press("BACK").press("BACK").press("BACK");
        assertTrue(tv.current() instanceof FullscreenActivity);
        assertTrue(new Tv().start().current() instanceof FullscreenActivity);
    }

    // a burst of seeks reloads the stream once, after its last press; ±1 and ±5 minutes, never
    // before the programme start; played to its end, the next programme takes over
    @Test
    public void seeksAndRolloverMoveThePosition() throws Exception {
        openArchive();
        long start = chosen.optLong("start");
        // Two +1 minute steps: 0.7 s later the stream is still at start, and by 1 s it has
        // reloaded once, at start + 120.
        tv.press("DPAD_RIGHT").press("DPAD_RIGHT").waitSeconds(0.7);
        assertEquals(String.valueOf(start), streamUri().getQueryParameter("utc"));
        tv.waitSeconds(0.3);
        assertPlaysFrom(start + 120);
        // W goes back 5 minutes, from about start + 120 to before the start, so the position is
        // held at start.
        tv.press("W").waitSeconds(1);
        assertPlaysFrom(start);
        // F (+5) and DPAD_LEFT (-1) net 4 minutes, so start + 240.
        tv.press("F").press("DPAD_LEFT").waitSeconds(1);
        assertPlaysFrom(start + 240);

        // Waiting the programme's length carries the position about 240 s past its stop. W's 300 s
        // back would reach before the next programme's start, so finding it at that start shows
        // the next programme took over.
        tv.waitSeconds(chosen.optLong("stop") - start);
        tv.press("W").waitSeconds(1);
        assertPlaysFrom(next.optLong("start"));
        assertEquals(next.optString("epg"), text(R.id.channelEPG1));
        assertEquals("+" + (next.optLong("stop") - next.optLong("start")) / 60, text(R.id.channelLeft1));

        // back (the bar, then the archive) before the burst's reload: no player is built afterwards
        Activity archive = tv.current();
        // The step right starts a burst whose reload is due within a second; both BACKs come
        // before that.
        tv.press("DPAD_RIGHT").press("BACK").press("BACK").waitSeconds(1);
        assertTrue(tv.current() instanceof FullscreenActivity);
        assertNull(field(archive, "player"));
    }

    // a stored start that no programme of the EPG has: the clock still counts the seconds played
    @Test
    public void startOutsideTheEpgKeepsCounting() throws Exception {
        openArchive();
        // 30 s past a programme start, so no EPG entry matches: 10 s played plus one +60 step give
        // start + 70.
        long start = chosen.optLong("start") + 30;
        Prefs.put("arcOffset", String.valueOf(start));
        tv.restart().waitSeconds(10);
        tv.press("DPAD_RIGHT").waitSeconds(1);
        assertPlaysFrom(start + 70);
    }

    // holding down while the archive still loads turns the volume down before there is a player
    @Test
    public void volumeHeldWhileLoading() throws Exception {
        openArchive();
        CountDownLatch loading = new CountDownLatch(1);
        // Blocks the serial executor that AsyncTask.execute uses, so work the archive queues there
        // waits and the archive stays loading.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                loading.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            Activity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
            long now = SystemClock.uptimeMillis();
            // A repeat count of 1 makes this a held key rather than a first press.
            archive.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 1));
        } finally {
            // In finally so the executor is freed for later tests even if setup throws.
            loading.countDown();
        }
        assertEquals("95", Prefs.get("currentVolume"));
    }
}
