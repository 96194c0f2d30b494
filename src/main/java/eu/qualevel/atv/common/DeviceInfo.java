/*
 * Collects the Wi-Fi MAC address, the serial and the model into one JSON object. It reads
 * App.context, so it needs the Application to have started, and a JSON error skips the keys after
 * the failing one.
 */
package eu.qualevel.atv.common;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's identity as sent to the config server.
 */
public class DeviceInfo {

    public static JSONObject get() {
        JSONObject info = new JSONObject();
        WifiManager wifiManager = (WifiManager) App.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            info.put("mac", wifiManager.getConnectionInfo().getMacAddress());
            info.put("serial", Build.SERIAL);
            info.put("model", Build.MODEL);
        } catch (JSONException e) {
            Logger.log(e);
        }
        return info;
    }
}
