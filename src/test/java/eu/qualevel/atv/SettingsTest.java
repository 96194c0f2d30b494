/*
 * Robolectric tests of the settings screen, which is opened either directly as NoListActivity or
 * through the Tv driver. They check labels, tints and visibility, and what the screen writes to
 * Prefs. Shared state lives in Prefs, so each test sets the keys it relies on before the activity
 * is created.
 */
package eu.qualevel.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.TextView;

import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // up and down step the buffer size by 250 within 0..10000, kept in Prefs
    @Test
    public void bufferSizeStepsAndIsKept() {
        NoListActivity settings = Robolectric.setupActivity(NoListActivity.class);
        // Up then down: 2500 + 250 = 2750 is shown as "2750 ms", and stepping back to 2500 shows
        // "Default" rather than a number, so the starting value is the default.
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_UP, null);
        TextView label = settings.findViewById(R.id.bufferSizeValue);
        assertEquals("2750 ms", label.getText().toString());
        // Prefs keeps the buffer size as a plain number string, without the unit the label adds.
        assertEquals("2750", Prefs.get("bufferSize"));
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertEquals("Default", label.getText().toString());
    }

    // a demo user sees the trial status, the playlist status and the new-version note;
    // Restart fetches the config again
    @Test
    public void demoStatusAndRestart() {
        Tv.device("00:1a:79:00:00:02", "Stand-in TV");
        // start runs the launcher and settles, so the config fetch for this device has finished
        // and the settings screen is current.
        Tv tv = new Tv().start();
        Activity settings = tv.current();
        // contains rather than equals, since the screen text also carries the activity header and
        // other labels.
        assertTrue(tv.screen().contains("New app version 2.0 is available\nMAC address\n00:1a:79:00:00:02\nTrial period\nNo playlist is loaded\n"));
        assertEquals(new PorterDuffColorFilter(0xFFC49014, PorterDuff.Mode.MULTIPLY), tv.view(R.id.deviceStatus).getBackground().getColorFilter());
        // Removing newVersion first lets the last assertion prove that Restart fetched the config
        // again and rewrote it.
        Prefs.remove("newVersion");
        tv.view(R.id.restartButton).performClick();
        // The click only starts the work; settle waits for the fetch and for the activities it
        // opens.
        tv.settle();
        // A different activity instance shows the screen was rebuilt, not merely refreshed.
        assertNotSame(settings, tv.current());
        assertEquals("2.0", Prefs.get("newVersion"));
    }

    // "active" is tinted, other states and the playlist status hidden, "1" a note without number
    @Test
    public void otherStatuses() {
        // These are set before setupActivity because the screen reads them when it is created; the
        // second half recreates the activity for the same reason.
        Prefs.put("myUzer", "alice");
        Prefs.put("deviceStatus", "active");
        Prefs.put("newVersion", "1");
        NoListActivity settings = Robolectric.setupActivity(NoListActivity.class);
        TextView status = settings.findViewById(R.id.deviceStatus);
        assertEquals("TV activated", status.getText().toString());
        assertEquals(new PorterDuffColorFilter(0xFF315600, PorterDuff.Mode.MULTIPLY), status.getBackground().getColorFilter());
        assertEquals(View.GONE, settings.findViewById(R.id.plistStatus).getVisibility());
        assertEquals("New app version is available", ((TextView) settings.findViewById(R.id.versionStatus)).getText().toString());
        Prefs.put("deviceStatus", "expired");
        Prefs.put("newVersion", "0");
        settings = Robolectric.setupActivity(NoListActivity.class);
        assertEquals(View.GONE, settings.findViewById(R.id.deviceStatus).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.versionStatus).getVisibility());
    }

    // the L/R mode and buffer size set in settings reach live TV's channel list and player
    @Test
    public void settingsReachLiveTv() throws JSONException {
        Tv.device("00:1a:79:00:00:01", "Stand-in TV");
        // The first key chain changes the settings, and the second leaves them and opens live TV;
        // the expected 2750 is one 250 step above the default.
        Tv tv = new Tv().start().press("PROG_BLUE").press("DPAD_RIGHT").press("DPAD_UP");
        tv.press("BACK").press("ENTER").press("DPAD_RIGHT");
        // The first group's name comes from the saved channel data, so the check follows whatever
        // the server returned, and it must come right after the activity header.
        String firstGroup = new JSONArray(Prefs.get("chData")).getJSONArray(0).getJSONObject(0).getString("name");
        assertTrue(tv.screen().startsWith("== FullscreenActivity\n" + firstGroup + "\n"));
        // bufferSize is read by reflection since it is not public.
        assertEquals(2750, (int) ReflectionHelpers.getField(tv.current(), "bufferSize"));
    }
}
