/*
 * Shows the device's MAC address, account status and update notice when no playlist is available,
 * and lets the remote tune two playback settings. onCreate reads every value from Prefs. The D-pad
 * keys change the buffer size and the left/right mode and write each change straight back to
 * Prefs. The restart button relaunches MainActivity, which fetches the account settings again
 * because "firstRun" is removed on creation.
 */
package eu.qualevel.atv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.qualevel.atv.common.DeviceInfo;
import eu.qualevel.atv.common.Logger;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

public class NoListActivity extends Activity {

    private TextView macAddressView,
            deviceStatusView,
            plistStatusView,
            versionStatusView,
            lrButtonsValueView,
            bufferSizeView;

    private Button restartButton;

    // mode of the left/right buttons in the menu: "scroll" or "groups"
    private String lrButtonsMode = "scroll";
    /**
     * Playback buffer in milliseconds, kept in 250 ms steps within 0 to 10000, with 2500 as the
     * default.
     */
    private int bufferSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nolist);
        // Makes the next start of MainActivity run the user-data fetch instead of reopening the
        // last screen.
        Prefs.remove("firstRun");
        this.versionStatusView = findViewById(R.id.versionStatus);
        this.macAddressView = findViewById(R.id.macAddress);
        this.deviceStatusView = findViewById(R.id.deviceStatus);
        this.plistStatusView = findViewById(R.id.plistStatus);
        this.bufferSizeView = findViewById(R.id.bufferSizeValue);
        this.lrButtonsValueView = findViewById(R.id.lrButtonsValue);
        this.restartButton = findViewById(R.id.restartButton);
        this.restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartApp();
            }
        });
        restartButton.getBackground().setColorFilter(0xFFBB0026, PorterDuff.Mode.MULTIPLY);

        String macAddress = DeviceInfo.get().optString("mac");
        macAddressView.setText(macAddress);

        // The playlist status line changes only once a device status is stored. It shows for
        // "nolist" and "demo" users and hides for everyone else.
        if (!Prefs.get("deviceStatus").isEmpty()) {
            if (Prefs.get("myUzer").equals("nolist") || Prefs.get("myUzer").equals("demo")) {
                plistStatusView.setVisibility(View.VISIBLE);
            } else {
                plistStatusView.setVisibility(View.GONE);
            }
        }
        // "active" and "trial" each get their own text and tint; any other or missing status hides
        // the view.
        if (!Prefs.get("deviceStatus").isEmpty()) {
            if (Prefs.get("deviceStatus").equals("active")) {
                deviceStatusView.setText(R.string.tv_activated);
                deviceStatusView.getBackground().setColorFilter(0xFF315600, PorterDuff.Mode.MULTIPLY);
            } else if (Prefs.get("deviceStatus").equals("trial")) {
                deviceStatusView.setText(R.string.trial_period);
                deviceStatusView.getBackground().setColorFilter(0xFFC49014, PorterDuff.Mode.MULTIPLY);
            } else {
                deviceStatusView.setVisibility(View.GONE);
            }
        } else {
            deviceStatusView.setVisibility(View.GONE);
        }
        // "0" means no update and leaves the view as laid out. "1" shows a generic notice, and any
        // other value is shown as the version number.
        if (!Prefs.get("newVersion").isEmpty()) {
            String newVersion = Prefs.get("newVersion");
            if (!newVersion.equals("0")) {
                versionStatusView.setVisibility(View.VISIBLE);
                if (!newVersion.equals("1")) {
                    versionStatusView.setText("New app version " + newVersion + " is available");
                } else {
                    versionStatusView.setText("New app version is available");
                }
            }
        }

        // The stored value must be a decimal integer, as adjustBufferSize writes it. With nothing
        // stored, the field takes 2500 and the label keeps its layout text.
        if (!Prefs.get("bufferSize").isEmpty()) {
            bufferSize = Integer.parseInt(Prefs.get("bufferSize"));
            updateBufferSizeLabel();
        } else {
            bufferSize = 2500;
        }

        // Only "groups" changes the label here; any other stored value keeps the layout's text.
        if (!Prefs.get("lrButtonsInMenu").isEmpty()) {
            lrButtonsMode = Prefs.get("lrButtonsInMenu");
            if (lrButtonsMode.equals("groups")) {
                lrButtonsValueView.setText("Change Groups");
            }
            Logger.log("lrButtonsInMenu " + lrButtonsMode);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log("onStart " + getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("onResume " + getClass().getSimpleName());
        // fullscreen layout with hidden status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.log("onRestart " + getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("onDestroy " + getClass().getSimpleName());
    }

    /**
     * Up and down change the buffer by 250 ms, and left and right both flip the mode. These keys
     * report the event as handled, while all other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_UP:
                adjustBufferSize(250);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                adjustBufferSize(-250);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                toggleLrButtonsMode();
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Several remote and keyboard keys act as back on release and hand the event to Activity's own
     * back handling, not to this class's override.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_L:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_PROG_BLUE:
                super.onBackPressed();
                break;

            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Nothing is written to the bundle; every value shown is reread from Prefs in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Adds delta, clamps to 0..10000, then updates the label and saves. For example, 2500 - 250
     * gives 2250, shown as "2250 ms", and 10000 + 250 stays at 10000.
     */
    private void adjustBufferSize(Integer delta) {
        bufferSize += delta;
        if (bufferSize <= 0) {
            bufferSize = 0;
        }
        if (bufferSize >= 10000) {
            bufferSize = 10000;
        }

        updateBufferSizeLabel();
        Prefs.put("bufferSize", Integer.toString(bufferSize));
        Logger.log("setBufferSize");
    }

    private void updateBufferSizeLabel() {

        // Exactly 2500 reads as "Default"; any other value is shown in milliseconds.
        if (bufferSize == 2500) {
            bufferSizeView.setText("Default");
        } else {
            bufferSizeView.setText(bufferSize + " ms");
        }
    }

    /**
     * Any value other than "scroll" switches to "scroll", so an unexpected stored value is reset
     * on the first press.
     */
    private void toggleLrButtonsMode() {
        if (!lrButtonsMode.equals("scroll")) {
            lrButtonsMode = "scroll";
            lrButtonsValueView.setText("Quick Scroll");
        } else {
            lrButtonsMode = "groups";
            lrButtonsValueView.setText("Change Groups");
        }

        Prefs.put("lrButtonsInMenu", lrButtonsMode);
    }

    private void restartApp() {
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity(); // close this activity and those below it in the task
    }
}
