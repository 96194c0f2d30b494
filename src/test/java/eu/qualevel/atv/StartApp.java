/*
 * An interactive loop over the Tv driver: each input line becomes a key press, a hold, a wait on
 * the app's clock or a restart. After each line it prints the screen, any new toast and any
 * intents sent to other apps. The loop ends at end of input or when no activity is left.
 */
package eu.qualevel.atv;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README), not a test: runs the app from its launcher activity, reads key
 * names from standard input ("ENTER", "DPAD_LEFT", "5", "hold ENTER", "wait 3", "restart") and prints the
 * screen after each. The device is chosen with -Dmac=... and -Dmodel=....
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Tv.device(System.getProperty("mac", "00:1a:79:00:00:01"), System.getProperty("model", "Stand-in TV"));
        Tv tv = new Tv().start();
        String toast = null;
        int sent = 0;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // line starts empty so the first pass prints the start screen before anything is read;
        // readLine returning null at end of input ends the loop.
        for (String line = ""; line != null; line = input.readLine()) {
            line = line.trim();
            if (line.startsWith("hold ")) {
                // substring(5) drops the "hold " prefix, and the trim allows extra spaces before
                // the key name.
                tv.hold(line.substring(5).trim());
            } else if (line.equals("restart")) {
                tv.restart();
            } else if (line.startsWith("wait ")) {
                tv.waitSeconds(Double.parseDouble(line.substring(5).trim()));
            } else if (!line.isEmpty()) {
                tv.press(line);
            }
            if (tv.current() == null) {
                System.out.println("== the app has closed");
                return;
            }
            System.out.print(tv.screen());
            // Only a toast text that differs from the last printed one is shown, since latestToast
            // keeps returning the same toast until another appears; two identical toasts in a row
            // print once.
            if (tv.latestToast() != null && !tv.latestToast().equals(toast)) {
                toast = tv.latestToast();
                System.out.println("toast: " + toast);
            }
            // sent counts intents already printed, so each external intent is printed exactly once
            // across the whole loop.
            for (; sent < tv.external.size(); sent++) {
                Intent intent = tv.external.get(sent);
                System.out.println("to another app: " + intent.getAction() + " " + intent.getData()
                        + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
            }
            System.out.println("> ");
        }
    }
}
