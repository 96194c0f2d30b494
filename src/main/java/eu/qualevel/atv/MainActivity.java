/*
 * Decides at launch which screen to show. When the "firstRun" preference is empty, ConfigFetchTask
 * posts the device info, reads the user's settings into fields and downloads each playlist URL in
 * turn. It then hands the combined result to UploadTask. UploadTask's completion, or a user with
 * no playlists, leads to applyUserSettings, which stores the settings in Prefs and routes by user
 * name; a failed request leads to handleConnectionFailure instead. On later launches the
 * "lastState" preference picks the screen to reopen.
 */
package eu.qualevel.atv;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;

import com.google.android.gms.analytics.Tracker;

import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.DeviceInfo;
import eu.qualevel.atv.common.HttpHelper;
import eu.qualevel.atv.common.Logger;
import eu.qualevel.atv.common.PlaylistFetcher;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Maps each playlist URL to its downloaded text; fetchPlaylist fills it and UploadTask sends
     * it as one object.
     */
    private JSONObject plistJson;
    /**
     * Size of urlArray, the bound that ends the recursion in fetchPlaylist.
     */
    private int urlCount;

    // Google Services
    private Tracker tracker;

    /**
     * The fields after the two base URLs are set from the user-data response in fetchUserData and
     * read by fetchPlaylist and applyUserSettings; they stay null when no response arrives.
     */
    private String
            scriptsUrl = "https://api.tvservice.example/scripts/",
            commonUrl = "https://api.tvservice.example/common/",
            userName,
            serialNumber,
            privateMode,
            extUrl,
            gpToken,
            vkToken,
            deviceStatus,
            newVersion,
            secret
    ;

    private ArrayList<String> urlArray;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // apply policy to allow network calls on main thread
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.main);
        tracker = ((App) getApplication()).getTracker();
        Logger.log("App source " + App.appSource);
        // An empty "firstRun" means a fresh install or a reset by NoListActivity or
        // TrialExpiredActivity, so the settings are fetched again. Otherwise "archive" opens
        // ArchiveActivity and any other or empty state opens FullscreenActivity.
        if (Prefs.get("firstRun").isEmpty()) {
            new ConfigFetchTask().execute();
        } else {
            if (!Prefs.get("lastState").isEmpty()) {
                if (Prefs.get("lastState").equals("archive")) {
                    startActivity(new Intent(this, ArchiveActivity.class));
                } else {
                    startActivity(new Intent(this, FullscreenActivity.class));
                }
            } else {
                startActivity(new Intent(this, FullscreenActivity.class));
            }
        }
        // Set on every launch, right after the fetch is started, so later launches skip the fetch
        // until another screen removes the flag.
        Prefs.put("firstRun", "on");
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
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("onDestroy " + getClass().getSimpleName());
    }

    /**
     * Fetching user data in background
     */
    private class ConfigFetchTask extends AsyncTask {

        protected void onPreExecute() {
            Logger.log("Downloading! Please wait...!");
        }

        /**
         * The whole chain runs from here: the user-data post, every playlist download and the
         * start of UploadTask all happen inside fetchUserData. The returned MAC and serial text is
         * only logged.
         */
        protected Object doInBackground(final Object[] args) {
            Logger.log("Backgrounding! Please wait...!");
            fetchUserData(DeviceInfo.get());
            return DeviceInfo.get().optString("mac") + "\n" + DeviceInfo.get().optString("serial");
        }

        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            Logger.log("result " + result);
        }
    }

    /**
     * optString returns an empty string for absent keys, so every field is non-null once a
     * response arrives. Playlists are fetched only when extUrl is set and the user is neither
     * "demo" nor "nolist"; that path ends in UploadTask, which calls applyUserSettings itself.
     */
    private void fetchUserData(JSONObject deviceInfo) {
        String userDataUrl = commonUrl + "go_android_local.php?ver=" + App.appVersion;
        JSONObject userData;
        Logger.log("App version " + App.appVersion);
        userData = HttpHelper.toJsonObject(HttpHelper.post(userDataUrl, deviceInfo));
        // the response carries tokens and the secret, so only its presence is logged
        Logger.log("userData " + (userData == null ? "null" : "received"));
        if (userData != null) {
            userName = userData.optString("user");
            serialNumber = userData.optString("serial");
            privateMode = userData.optString("private");
            extUrl = userData.optString("extUrl");
            gpToken = userData.optString("gpToken");
            vkToken = userData.optString("vkToken");
            deviceStatus = userData.optString("status");
            newVersion = userData.optString("newVersion");
            secret = userData.optString("secret");
            if (!extUrl.isEmpty() && !userName.equals("demo") && !userName.equals("nolist")) {
                urlArray = HttpHelper.parseUrlList(extUrl);
                Logger.log("urlArray " + urlArray);
                urlCount = urlArray.size();
                Logger.log("urlCount " + urlCount);
                // Starts an empty map before fetchPlaylist(0) adds one entry per URL.
                this.plistJson = new JSONObject();
                fetchPlaylist(0);
            } else {
                applyUserSettings();
            }
        } else {
            handleConnectionFailure();
        }
    }

    /**
     * Downloads urlArray[counter], then recurses with counter + 1, one call per URL, until counter
     * reaches urlCount and the payload is built. An empty download becomes a placeholder that
     * names the failing entry, e.g. counter 0 gives "URL Nr. 1" and "playlist Nr. 1". Entries are
     * keyed by URL, so a URL listed twice keeps only its last download.
     */
    private void fetchPlaylist(int counter) {
        String plistContent;
        if (counter < urlCount) {
            Logger.log("fetchPlist " + counter);
            plistContent = PlaylistFetcher.fetch(urlArray.get(counter));
            if (plistContent.isEmpty()) {
                plistContent = "group,URL Nr. " + (counter + 1) + " Error!\next,Check playlist Nr. "
                        + (counter + 1) + " URL!,Check_your_playlist_URL\n";
            }
            try {
                this.plistJson.put(urlArray.get(counter), plistContent);
            } catch (JSONException e) {
                Logger.log(e);
            }
            fetchPlaylist(counter + 1);
        } else {
            // The private mode travels under the key "keep", next to the user, the serial and the
            // map of playlist texts.
            JSONObject combinedJson = new JSONObject();
            try {
                combinedJson.put("user", userName);
                combinedJson.put("serial", serialNumber);
                combinedJson.put("keep", this.privateMode);
                combinedJson.put("plistJson", plistJson);
            } catch (JSONException e) {
                Logger.log(e);
            }

            Logger.log("JSON Post process upload: ");
            new UploadTask(combinedJson).execute();
        }

    }

    /**
     * Posts the payload without reading the response, then calls applyUserSettings from
     * onPostExecute on the main thread.
     */
    private class UploadTask extends AsyncTask {

        JSONObject payload;

        public UploadTask(JSONObject payload) {
            this.payload=payload;
        }

        protected void onPreExecute() {
            Logger.log("Downloading! Please wait...!");
        }

        protected Object doInBackground(final Object[] args) {
            Logger.log("UploadingTask Backgrounding! Please wait...!");
            HttpHelper.post(scriptsUrl + "process_upload.php", payload);
            return DeviceInfo.get().optString("mac") + "\n" + DeviceInfo.get().optString("serial");
        }

        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            Logger.log("result " + result);
            MainActivity.this.applyUserSettings();
        }
    }

    /**
     * privateMode "1" or "2" is stored as "privateList"; "2" also sets "chListUpdate" to "1", and
     * any other value clears both. The later extUrl check stores extUrl only when it is non-empty,
     * whatever the mode.
     */
    private void applyUserSettings() {

        Prefs.put("myUzer", userName);
        Prefs.put("gpToken", gpToken);
        Prefs.put("vkToken", vkToken);
        Prefs.put("deviceStatus", deviceStatus);
        Prefs.put("newVersion", newVersion);
        Prefs.put("secret", secret);

        if (privateMode.equals("1")) {
            Prefs.put("privateList", privateMode);
            Prefs.remove("chListUpdate");
        } else if (privateMode.equals("2")) {
            Prefs.put("privateList", privateMode);
            Prefs.put("chListUpdate", "1");
            if (extUrl.isEmpty()) {
                Prefs.remove("extUrl");
            }
        } else {
            Prefs.remove("privateList");
            Prefs.remove("chListUpdate");
        }

        if (!extUrl.isEmpty()) {
            Prefs.put("extUrl", extUrl);
        } else {
            Prefs.remove("extUrl");
        }

        Logger.log("myUzer " + userName);

        // "default" loses its stored list data and goes to purchase: Amazon IAP when the model
        // contains "AFT", in-app billing otherwise. "demo" and "nolist" go to NoListActivity, and
        // "default-apk" goes to TrialExpiredActivity after the same clearing. Every other name
        // goes to FullscreenActivity.
        if (userName.equals("default")) {

            Prefs.remove("extUrl");
            Prefs.remove("chData");
            Prefs.remove("favList");

            if(DeviceInfo.get().optString("model").contains("AFT")) {
                Logger.log("Device model is " + DeviceInfo.get().optString("model"));
                startActivity(new Intent(this, AmazonIAPActivity.class));
            } else {
                startActivity(new Intent(this, InAppBillingActivity.class));
            }
        } else if (userName.equals("demo") || userName.equals("nolist")) {
            Prefs.remove("extUrl");
            startActivity(new Intent(this, NoListActivity.class));
        } else if (userName.equals("default-apk")) {
            Prefs.remove("extUrl");
            Prefs.remove("chData");
            Prefs.remove("favList");
            startActivity(new Intent(this, TrialExpiredActivity.class));
        } else {
            startActivity(new Intent(this, FullscreenActivity.class));
        }
    }

    /**
     * Without a stored user or channel data there is nothing to play. The user is then marked
     * "nolist" with group 0 and channel 1, and NoListActivity opens. Otherwise FullscreenActivity
     * plays from the cached data.
     */
    private void handleConnectionFailure() {
        Logger.log("Connection Failed");
        if (Prefs.get("myUzer").isEmpty() || Prefs.get("chData").isEmpty()) {
            Prefs.put("myUzer", "nolist");
            Prefs.put("currentGroup", "0");
            Prefs.put("currentChannel", "1");
            startActivity(new Intent(this, NoListActivity.class));
        } else {
            startActivity(new Intent(this, FullscreenActivity.class));
        }
    }

}
