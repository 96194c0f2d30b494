/*
 * Shows the device's MAC address on the trial-expired screen, reports a screen view to Google
 * Analytics on each start, and offers a restart button. Both the button and onDestroy remove the
 * "firstRun" flag, so the next start of MainActivity fetches the account settings again instead of
 * reopening the last screen.
 */
package eu.qualevel.atv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.DeviceInfo;
import eu.qualevel.atv.common.Logger;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

public class TrialExpiredActivity extends Activity {

    private String macAddress;
    private TextView macAddressView;
    private Button restartButton;
    /**
     * Shared analytics tracker from App, used in onStart to report the "Trial Expired" screen.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expired);
        tracker = ((App) getApplication()).getTracker();

        macAddressView = findViewById(R.id.macAddress);

        restartButton = findViewById(R.id.restartButton);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.remove("firstRun");
                restartApp();
            }
        });
        restartButton.getBackground().setColorFilter(0xFFBB0026, PorterDuff.Mode.MULTIPLY);
        showMacAddress();
    }

    public void showMacAddress() {
        macAddress = DeviceInfo.get().optString("mac");
        macAddressView.setText(macAddress);
    }

    private void restartApp() {
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity(); // close this activity and those below it in the task
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log("onStart " + getClass().getSimpleName());

        Logger.log("Setting screen name: " + getClass().getSimpleName());
        // Reported in onStart, so returning to this screen from another app counts as another
        // view.
        tracker.setScreenName("Trial Expired");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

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
        // Leaving the screen by any route clears the flag, so even a plain exit makes the next
        // launch refetch the settings.
        Prefs.remove("firstRun");
    }

    /**
     * Back closes every activity in the task, not just this one, so the app exits instead of
     * returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
        super.onBackPressed();
    }

}
