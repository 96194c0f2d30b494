/*
 * Robolectric tests of the activation flow, each choosing a device MAC and model through Tv.device
 * before starting the app. They cover the trial-expired screen, a registered device going straight
 * to FullscreenActivity, and unpaid and paid purchases. The AFTMM model is the one the Amazon test
 * uses and gets the dollar price; the other model gets the euro price.
 */
package eu.qualevel.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.b.a.a.a.c;

import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    // the MAC is shown, the screen view sent, and Restart fetches the config again
    @Test
    public void trialExpiredShowsMacAndRestarts() {
        Tv.device("00:1a:79:00:00:03", "Stand-in TV");
        Tv tv = new Tv().start();
        Activity expired = tv.current();
        assertEquals(TrialExpiredActivity.class, expired.getClass());
        assertEquals("00:1a:79:00:00:03", ((TextView) tv.view(R.id.macAddress)).getText().toString());
        assertEquals("Trial Expired", ((App) expired.getApplication()).getTracker().getSentHits().get(0).get("&cd"));
        // Removing the stored status means the assertion after Restart can only pass if the config
        // was fetched and stored again.
        String status = Prefs.get("deviceStatus");
        Prefs.remove("deviceStatus");
        tv.view(R.id.restartButton).performClick();
        tv.settle();
        // A different instance of the same screen shows that Restart started it anew.
        assertNotSame(expired, tv.current());
        assertEquals(TrialExpiredActivity.class, tv.current().getClass());
        assertEquals(status, Prefs.get("deviceStatus"));
    }

    // a MAC the billing server knows goes straight to live TV
    @Test
    public void registeredMacSkipsActivation() {
        Tv.device("00:1a:79:00:00:01", "Stand-in TV");
        Activity billing = Robolectric.setupActivity(InAppBillingActivity.class);
        assertEquals(FullscreenActivity.class.getName(), shadowOf(billing).getNextStartedActivity().getComponent().getClassName());
    }

    // the price shows on Activate; an unpaid purchase shows the store's error
    @Test
    public void unpaidPurchaseShowsError() {
        Tv tv = activation("Stand-in TV");
        assertEquals("Activate 4.99 EUR", activate(tv));
        assertEquals("Billing Error: 1", tv.latestToast());
        tv = activation("AFTMM");
        assertEquals("Activate $4.99", activate(tv));
        assertEquals("Purchase error: Failed!", tv.latestToast());
        // A failed purchase leaves the device unregistered.
        assertEquals("unregistered", Prefs.get("deviceStatus"));
    }

    // a paid purchase is checked out, activates the device and restarts into live TV
    @Test
    public void paidGooglePurchaseActivates() {
        c.setPaid(true);
        try {
            paidPurchase("Stand-in TV");
        } finally {
            c.setPaid(false);
        }
    }

    // the same through Amazon, sending the user id and marketplace, fulfilled after checkout
    @Test
    @Config(qualifiers = "fr-rFR")
    public void paidAmazonPurchaseActivates() throws JSONException {
        PurchasingService.setPaid(true);
        try {
            paidPurchase("AFTMM");
        } finally {
            // Undone in finally so that a failed assertion does not leave later tests buying.
            PurchasingService.setPaid(false);
        }
        JSONObject sent = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ATV")) {
            // Keeps the last purchaseData line logged under the Logger tag; 13 is the length of
            // "purchaseData " with its space.
            sent = item.msg.startsWith("purchaseData ") ? new JSONObject(item.msg.substring(13)) : sent;
        }
        assertEquals("amzn1.account.STANDIN", sent.getString("userId"));
        assertEquals("US", sent.getString("country"));
        List<String> fulfilled = PurchasingService.getFulfilled();
        // The newest fulfilled token must be this purchase's token, so fulfilment followed this
        // checkout.
        assertEquals(sent.getString("purchaseToken"), fulfilled.get(fulfilled.size() - 1));
    }

    // a fresh MAC each run, since the server keeps a checked-out MAC registered
    private void paidPurchase(String model) {
        Random random = new Random();
        // Three random bytes give 16777216 possible MACs, so a run rarely reuses one.
        Tv.device(String.format("02:00:00:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256)), model);
        Tv tv = new Tv().start();
        activate(tv);
        assertEquals("active", Prefs.get("deviceStatus"));
        assertEquals(FullscreenActivity.class, tv.current().getClass());
    }

    private Tv activation(String model) {
        // One fixed MAC serves both unpaid purchases, and since they fail it stays unregistered.
        Tv.device("00:1a:79:00:00:0b", model);
        return new Tv().start();
    }

    private String activate(Tv tv) {
        // Read before the click, while the activation screen still shows the price.
        String price = ((TextView) tv.view(R.id.activateButton)).getText().toString();
        tv.view(R.id.activateButton).performClick();
        tv.settle();
        return price;
    }
}
