/*
 * Runs the same activation flow as the Amazon screen, but drives the purchase through a client of
 * type c. After the same check_mac.php check, initBillingClient sends the user to
 * TrialExpiredActivity when c.a(this) is false. Otherwise it builds the client with the stored
 * gpToken and this activity as its c.b_2 listener. Callback b looks up d(sku) and appends its
 * field o to the button label. Callback a(String, i) posts the purchase to checkout.php, and a
 * reply containing "success" leads to c(sku), deviceStatus "active" and MainActivity.
 */
package eu.qualevel.atv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.a.c;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.DeviceInfo;
import eu.qualevel.atv.common.HttpHelper;
import eu.qualevel.atv.common.Logger;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingActivity extends Activity implements c.b_2 {
	private String baseUrl = "https://api.billing-host.example/billing/android/";
	private c billingClient;
	private Button activateButton;
	private TextView macLabel;
	private TextView activationLabel;
	private String macAddress;
	private String sku = "atlas_paid";
	private boolean registered = false;
	private boolean billingConnected = false;

	private Tracker tracker;
	private String country;

	private String[] responseMessages = { "Success", "Purchase canceled", "Network connection is down", "Billing API version is not supported for the type requested",
			"Item is not available for purchase", "Invalid arguments provided", "Fatal error", "Item is already owned", "Item is not owned" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iab);

		tracker = ((App) this.getApplication()).getTracker();

		Prefs.remove("firstRun");

		activationLabel = findViewById(R.id.activationText);
		macLabel = findViewById(R.id.macAddress);
		activateButton = findViewById(R.id.activateButton);

		activateButton.getBackground().setColorFilter(0xFFBB0026, PorterDuff.Mode.MULTIPLY);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyProduct();
			}
		});

		loadMacAddress();
		checkRegistration();
		if (!registered) {
			// The client is created only for unregistered devices, so billingClient stays null
			// after a successful registration check.
			initBillingClient();
		}
	}

	public void loadMacAddress() {
		macAddress = DeviceInfo.get().optString("mac");
		country = this.getResources().getConfiguration().locale.getCountry();
		macLabel.setText(macAddress);
	}

	public void checkRegistration() {

		JSONObject data = new JSONObject();
		try {
			data.put("mac", macAddress);
		} catch (JSONException e) {
			Logger.log(e);
		}

		String macResult = HttpHelper.post(baseUrl + "check_mac.php", data).trim();
		Logger.log("macResult " + macResult + "+");

		if (!macResult.equals("unregistered")) {
			Logger.log("MAC is registered!");
			registered = true;
			Intent i = new Intent(InAppBillingActivity.this, FullscreenActivity.class);
			startActivity(i);
			finishAffinity();
		}
	}

	public void initBillingClient() {
		if (!c.a(this)) {
			showToast("In-app billing service is unavailable");
			Intent i = new Intent(InAppBillingActivity.this, TrialExpiredActivity.class);
			startActivity(i);
			finishAffinity();
		} else {
			String gpToken = Prefs.get("gpToken");
			// This activity is passed as the listener whose overridden methods a and b follow.
			billingClient = new c(this, gpToken, this);
		}

	}

	@Override
	public void a(String productId, com.b.a.a.a.i details) {
		verifyPurchase(details);
	}

	@Override
	public void b() {
		billingConnected = true;
		onBillingConnected();
		// A null result leads to TrialExpiredActivity just like an unavailable service; otherwise
		// field o is appended to "Activate " on the button.
		com.b.a.a.a.h infoDetails = billingClient.d(sku);

		if (infoDetails == null) {
			showToast("In-app billing service is unavailable");
			Intent i = new Intent(InAppBillingActivity.this, TrialExpiredActivity.class);
			startActivity(i);
			finishAffinity();
		} else {
			activateButton.setText("Activate " + infoDetails.o);
		}
	}

	@Override
	public void a(int errorCode, Throwable error) {
		// Only the numeric code is shown; the Throwable is not used.
		showToast("Billing Error: " + Integer.toString(errorCode));
	}

	@Override
	public void a() {
	}

	public void verifyPurchase(com.b.a.a.a.i details) {
		// The fields of details are sent as purchaseTime (d), productId (a), orderId (b) and
		// purchaseToken (c); unlike the Amazon screen, no userId is included.
		Logger.log("TransactionDetails " + macAddress + " " + details.a + " " + details.b + " " + details.c + " " + details.d);

		JSONObject data = new JSONObject();
		try {
			data.put("purchaseTime", details.d);
			data.put("productId", details.a);
			data.put("orderId", details.b);
			data.put("purchaseToken", details.c);
			data.put("gpToken", Prefs.get("gpToken"));
			data.put("mac", macAddress);
			data.put("country", country);
		} catch (JSONException e) {
			Logger.log(e);
		}

		String processResult = HttpHelper.post(baseUrl + "checkout.php", data).trim();
		showLeftToast(processResult);
		Logger.log("processResult " + processResult);

		// Same case-insensitive "success" test as the Amazon screen; consumption via c(sku)
		// happens only after the server accepts the purchase.
		if (processResult.toLowerCase().contains("success")) {
			consumeProduct();
			Prefs.put("deviceStatus", "active");
			Intent i = new Intent(InAppBillingActivity.this, MainActivity.class);
			startActivity(i);
			finishAffinity();
		}

	}

	public void onBillingConnected() {
	}

	public void buyProduct() {
		// Uses the current sku; billingClient exists only on the unregistered path where c.a(this)
		// was true.
		billingClient.a(this, sku);
	}

	public void consumeProduct() {
		billingClient.c(sku);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When billingClient.a returns false, the result goes to the default Activity handling.
		if (!billingClient.a(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showToast(final String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void showLeftToast(final String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.LEFT | Gravity.BOTTOM, 240, 120);
		toast.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.log("onStart " + this.getClass().getSimpleName());
		Logger.log("Setting screen name: " + getClass().getSimpleName());
		// The screen-view hit is named "Google IAP", distinct from the "Amazon IAP" name the other
		// screen sends.
		tracker.setScreenName("Google IAP");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.log("onResume " + this.getClass().getSimpleName());
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Logger.log("onRestart " + this.getClass().getSimpleName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log("onDestroy " + this.getClass().getSimpleName());
		// billingClient is null when the device was already registered or c.a(this) was false, so
		// c() is called only on a client that was created.
		if (billingClient != null) {
			billingClient.c();
		}
	}

	@Override
	public void onBackPressed() {
		// Closes this task's activities with the same affinity before the default Back handling
		// runs.
		finishAffinity();
		super.onBackPressed();
		Logger.log("onBackPressed " + this.getClass().getSimpleName());
	}
}
