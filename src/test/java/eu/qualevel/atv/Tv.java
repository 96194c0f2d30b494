/*
 * A test driver that keeps its own stack of Robolectric activity controllers and moves them
 * through the lifecycle as a launcher and back stack would. Every key or wait ends in settle,
 * which idles the main looper and lets follow open started activities, collect external intents
 * and drop finished ones. It repeats until nothing changes for several rounds. screen flattens the
 * top activity's views into text lines, building list rows from their adapters, and in every shown
 * use device is called before start.
 */
package eu.qualevel.atv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Drives the app in Robolectric as a TV user would: starts the launcher activity, follows each
 * activity the app starts or finishes, sends keys and reads what the screen shows.
 */
public class Tv {

    /**
     * Intents aimed at other packages, in the order sent; callers keep their own index into this
     * list.
     */
    public final List<Intent> external = new ArrayList<>();
    /**
     * Controllers from bottom to top; the last entry is the current activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The stand-in device: its MAC and model as DeviceInfo reads them. */
    public static void device(String mac, String model) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf(wifi).setConnectionInfo(info);
        ShadowBuild.setModel(model);
        // The serial is built from the MAC without colons, so each MAC gives its own serial.
        ShadowBuild.setSerial("SN" + mac.replace(":", ""));
    }

    public Tv start() {
        open(new Intent(app, MainActivity.class));
        return settle();
    }

    /** The user leaves the app, the system ends it (no onDestroy), and the user launches it again. */
    public Tv restart() {
        // Top first, so each activity pauses before the one below it stops; the controllers are
        // dropped, and start then builds new instances.
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).pause().stop();
        }
        return start();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        if (!stack.isEmpty()) {
            // The old top is paused before the new one is created and stopped only after the new
            // one is set up, in the order Android uses.
            stack.get(stack.size() - 1).pause();
        }
        try {
            // Only explicit intents reach here: follow sends component-less ones out, and start
            // names MainActivity.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // Only the bottom activity counts as the task root, for code that checks isTaskRoot.
            shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
            stack.add(controller.setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (stack.size() > 1) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 2);
            below.stop();
            // An activity declared noHistory is finished once it is covered; the next follow pass
            // removes it from the stack.
            if (noHistory(below.get())) {
                below.get().finish();
            }
        }
    }

    private boolean noHistory(Activity activity) {
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return (info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Lets the app work until it waits for nothing but time. */
    public Tv settle() {
        // A wall-clock cap of 20 s keeps a never-quiet app from hanging the test; on time-out
        // settle returns without error.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Four quiet rounds of about 50 ms each, so roughly 200 ms with nothing new, count as
        // settled; one changed or busy round resets the count to 0.
        while (quiet < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = follow();
            // AsyncTask work runs on real threads, so an active or queued task means results may
            // still be posted to the main looper; the real sleep below gives those threads time.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = changed || busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /** Lets the given seconds of the app's clock pass. */
    public Tv waitSeconds(double seconds) {
        // idleFor advances the looper's clock and runs what falls due, so delayed posts fire
        // without real waiting; settle then handles what they caused. For example, 0.2 gives 200
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        return settle();
    }

    // Opens the activities the app started, sends the others' intents out, drops finished ones
    private boolean follow() {
        boolean changed = false;
        // Each intent the app started since the last call is taken once, and changed is set after
        // each one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
            // Intents with no component, or with another package's component, go to external
            // instead of onto the stack.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
            } else {
                external.add(intent);
            }
        }
        // The loop runs backwards so that removing an entry does not shift the ones not yet
        // checked.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                ActivityController<? extends Activity> finished = stack.remove(i);
                if (top) {
                    finished.pause();
                    if (!stack.isEmpty()) {
                        // Only when the top finished does the one below come back, restarted and
                        // resumed as when returning to it.
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
                finished.stop().destroy();
                changed = true;
            }
        }
        return changed;
    }

    /** A key by name as KeyEvent calls it without "KEYCODE_": ENTER, DPAD_LEFT, 5, BACK... */
    public Tv press(String key) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        long now = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        // The up event is stamped 100 ms after the down so it reads as a short press.
        dispatch(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, code, 0));
        // The extra 0.2 s of app clock lets delayed reactions to the key run before the caller
        // reads the screen.
        return waitSeconds(0.2);
    }

    /** A long press: the key repeats until it counts as held, then comes up. */
    public Tv hold(String key) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
        dispatch(down);
        // a view's own long press waits for its time-out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int repeat = 1; repeat <= 4; repeat++) {
            // Four repeats 50 ms apart, at 550 to 700 ms after the down; only the first carries
            // FLAG_LONG_PRESS, and the up follows at 800 ms.
            dispatch(KeyEvent.changeTimeRepeat(down, now + 500 + repeat * 50, repeat, repeat == 1 ? KeyEvent.FLAG_LONG_PRESS : 0));
        }
        dispatch(new KeyEvent(now, now + 800, KeyEvent.ACTION_UP, code, 0));
        return waitSeconds(0.2);
    }

    private void dispatch(KeyEvent event) {
        // With no activity left the key is dropped, so presses after the app has closed do
        // nothing.
        if (current() != null) {
            current().dispatchKeyEvent(event);
            // Settling after each event makes the down's effects, such as a new activity, current
            // before the up is sent, so the up goes to whatever is on top then.
            settle();
        }
    }

    /** The visible texts and list rows of the current screen, one a line. */
    public String screen() {
        // Starts with the activity's simple class name, the header that tests match as "==
        // FullscreenActivity".
        StringBuilder out = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
        describe(current().getWindow().getDecorView(), out, false);
        return out.toString();
    }

    public String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // A list row is not attached to the window, so only its own visibility counts
    private void describe(View view, StringBuilder out, boolean row) {
        // Window views use isShown, which also checks ancestors; an adapter row is not attached,
        // so only its own visibility is checked.
        if (row ? view.getVisibility() != View.VISIBLE : !view.isShown()) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            // Each row is built fresh with no convertView and described into its own buffer. Its
            // lines are joined with " | " on one line, and the selected row is marked " > ", so a
            // row with a name and a number prints as "   News One | 1".
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder text = new StringBuilder();
                describe(adapter.getView(i, null, list), text, true);
                out.append(i == list.getSelectedItemPosition() ? " > " : "   ").append(text.toString().trim().replace("\n", " | ")).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, row);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
    }

    public <T extends View> T view(int id) {
        return current().findViewById(id);
    }
}
