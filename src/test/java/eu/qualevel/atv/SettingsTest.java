package eu.qualevel.atv;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // J16: up and down step the buffer size by 250 within 0..10000, kept in Prefs
    @Test
    public void bufferSizeStepsAndIsKept() {
        NoListActivity settings = Robolectric.setupActivity(NoListActivity.class);
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_UP, null);
        TextView label = settings.findViewById(R.id.bufferSizeValue);
        assertEquals("2750 ms", label.getText().toString());
        assertEquals("2750", Prefs.get("bufferSize"));
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertEquals("Default", label.getText().toString());
    }
}
