/*
 * Holds process-wide state set once in onCreate: the static context that Prefs and DeviceInfo
 * reach through, the app version and installer, and one shared HTTP data source factory.
 * setUserAgent and resetUserAgent change that factory's default headers, so every stream source
 * built from it afterwards sends them.
 */
package eu.qualevel.atv.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.gms.analytics.Tracker;

/**
 * Application: keeps the app context, its version and installer, the analytics tracker and the
 * HTTP data source factory whose user agent a channel may change.
 */
public class App extends Application {

    /**
     * Null until onCreate runs, so the static helpers that read it work only once the Application
     * has started.
     */
    public static Context context;
    public static String appVersion = "";
    public static String appSource = "";
    public static boolean forcePause = false;
    public static boolean visibleBehindDisabled = false;

    private Tracker tracker;
    private DefaultHttpDataSourceFactory httpDataSourceFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(e);
        }
        // The platform gives null here when no installer is recorded, so appSource can end up null
        // despite its "" start.
        appSource = getPackageManager().getInstallerPackageName(getPackageName());
        // Built after appVersion is read so that the default agent carries it, e.g.
        // "QualevelATV/1.2 (Linux; Android 9)".
        httpDataSourceFactory = new DefaultHttpDataSourceFactory("QualevelATV/" + appVersion + " (Linux; Android " + Build.VERSION.RELEASE + ")", null);
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    // A channel's own user agent, sent with every stream request until reset
    public void setUserAgent(String userAgent) {
        httpDataSourceFactory.getDefaultRequestProperties().put("User-Agent", userAgent);
    }

    public void resetUserAgent() {
        httpDataSourceFactory.getDefaultRequestProperties().remove("User-Agent");
    }

    /**
     * The meter is not used and the same factory is always returned, which is why a header change
     * reaches every later stream.
     */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return httpDataSourceFactory;
    }
}
