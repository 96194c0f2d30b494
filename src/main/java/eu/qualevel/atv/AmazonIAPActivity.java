/*
 * Sells a device activation through the Amazon in-app purchasing SDK and confirms it with the
 * billing server. onCreate reads the device MAC and asks check_mac.php whether the device is
 * known. If it is, the activity jumps to FullscreenActivity; if not, it registers as the
 * PurchasingListener. Each onResume requests user data, purchase updates and product data, and the
 * SDK answers later in the on*Response callbacks, which fill userId, country, sku and the button
 * price. A button click starts the purchase. A successful receipt is posted to checkout.php, then
 * fulfilled with Amazon, and the user is switched to MainActivity.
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

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.DeviceInfo;
import eu.qualevel.atv.common.HttpHelper;
import eu.qualevel.atv.common.Logger;
import eu.qualevel.atv.common.Prefs;
import eu.qualevel.video.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonIAPActivity extends Activity implements PurchasingListener {
	/**
	 * Prefix for both server calls; check_mac.php and checkout.php are appended to it.
	 */
	private String baseUrl = "https://api.billing-host.example/billing/android/";
	private Button activateButton;
	private TextView macLabel;
	private TextView activationLabel;
	private String macAddress;
	private final String appName = "vendorIAPConsumablesApp";
	/**
	 * Initial SKU sent to getProductData and purchase; onProductDataResponse replaces it with the
	 * SKU the store returns.
	 */
	private String sku = "atlas_paid";

	/**
	 * Filled by onUserDataResponse; it is null in the checkout payload if no successful user data
	 * response has arrived first.
	 */
	private String userId;

	private Tracker tracker;
	/**
	 * Starts as the locale's country code and is overwritten with the store marketplace when user
	 * data arrives, so checkout sends whichever was set last.
	 */
	private String country;

	/**
	 * Set by checkRegistration and read right after it in onCreate to decide whether the
	 * purchasing listener is registered.
	 */
	private boolean registered = false;
	private boolean sdkReady = false;

	private String[] responseMessages = { "Success", "Purchase canceled", "Network connection is down", "Billing API version is not supported for the type requested",
			"Item is not available for purchase", "Invalid arguments provided", "Fatal error", "Item is already owned", "Item is not owned" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iab);
		tracker = ((App) getApplication()).getTracker();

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

		// Order matters: checkRegistration posts macAddress, so the MAC must be loaded first, and
		// the listener is registered only when the server reports the device as unregistered.
		loadMacAddress();
		checkRegistration();
		if (!registered) {
			registerListener();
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

		// Posts {"mac": ...} and gets the reply as text; trimming keeps surrounding whitespace or
		// newlines from breaking the exact comparison below.
		String macResult = HttpHelper.post(baseUrl + "check_mac.php", data).trim();
		Logger.log("macResult " + macResult + "+");

		// Only the exact reply "unregistered" keeps the user here; any other reply counts as
		// registered and opens FullscreenActivity while finishing the task.
		if (!macResult.equals("unregistered")) {
			Logger.log("MAC is registered!");
			registered = true;
			Intent i = new Intent(AmazonIAPActivity.this, FullscreenActivity.class);
			startActivity(i);
			finishAffinity();
		}
	}

	public void registerListener() {
		// Amazon IAP: registers this activity as the purchasing listener.
		Logger.log("onCreate: registering PurchasingListener");

		// From here on, SDK responses are delivered to the on*Response methods of this instance.
		PurchasingService.registerListener(this.getApplicationContext(), this);

		Logger.log("IS_SANDBOX_MODE: " + PurchasingService.IS_SANDBOX_MODE);
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.log("onResume " + this.getClass().getSimpleName());

		// Repeated on every resume, so user data and the product price are requested again
		// whenever the user comes back to this screen.
		fetchUserData();
		refreshPurchasesAndSkus();
		// The system clears these hide-navigation and fullscreen flags when the user interacts, so
		// they are set again on every resume.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * requestId is the SDK's purchase request id and data is the receipt JSON from
	 * onPurchaseResponse.
	 */
	private void forwardPurchase(String requestId, JSONObject data) {
		verifyPurchase(requestId, data);
	}

	/**
	 * Shows an error with the given message.
	 *
	 * @param errorMessage
	 *            Message to show.
	 */
	public void showUserError(final String errorMessage) {
		showToast("User error: " + errorMessage);
	}

	public void showProductError(final String errorMessage) {
		showToast("Product error: " + errorMessage);
	}

	public void showPurchaseError(final String errorMessage) {
		showToast("Purchase error: " + errorMessage);
	}

	/**
	 * Maps receipt keys to the server's checkout fields: purchaseDate to purchaseTime, sku to
	 * productId, the request id to orderId and receiptId to purchaseToken, then adds the stored
	 * gpToken, MAC, store userId and country.
	 */
	public void verifyPurchase(String requestId, JSONObject data) {
		Logger.log(
				"TransactionDetails " + macAddress + " " + data.opt("sku") + " " + data.opt("receiptId") + " " + requestId + " " + data.opt("purchaseDate"));

		JSONObject purchaseData = new JSONObject();
		try {
			purchaseData.put("purchaseTime", data.opt("purchaseDate"));
			purchaseData.put("productId", data.opt("sku"));
			purchaseData.put("orderId", requestId);
			purchaseData.put("purchaseToken", data.opt("receiptId"));
			purchaseData.put("gpToken", Prefs.get("gpToken"));

			purchaseData.put("mac", macAddress);
			purchaseData.put("userId", userId);
			purchaseData.put("country", country);
		} catch (JSONException e) {
			Logger.log(e);
		}

		Logger.log("purchaseData " + purchaseData);

		// Whatever text the server returns is shown to the user as is.
		String processResult = HttpHelper.post(baseUrl + "checkout.php", purchaseData).trim();
		showLeftToast(processResult);
		Logger.log("processResult " + processResult);

		// Case-insensitive substring test: replies such as "Success" or "SUCCESS: done" both pass;
		// any other reply leaves the user here with only the toast.
		if (processResult.toLowerCase().contains("success")) {
			// Fulfillment is reported to the store only after the server has accepted the
			// purchase, and it is reported before the screen changes.
			consumeProduct(data.opt("receiptId").toString());
			Prefs.put("deviceStatus", "active");
			Intent i = new Intent(AmazonIAPActivity.this, MainActivity.class);
			startActivity(i);
			finishAffinity();
		}

	}

	/**
	 * Fetch the current user's data from the Amazon Appstore.
	 */
	public void fetchUserData() {
		Logger.log("onResume: call getUserData");
		PurchasingService.getUserData();
	}

	/**
	 * Send a request to Amazon IAP to get the user's current purchases if any. Also send a request to get the product
	 * data, which sets the SKU and the price shown on the button.
	 */
	public void refreshPurchasesAndSkus() {
		Logger.log("onResume: getPurchaseUpdates");
		// false asks only for updates since the last call rather than the full history; the
		// response handler logs just its status.
		PurchasingService.getPurchaseUpdates(false);

		Logger.log("Validating SKUs with Amazon");
		final Set<String> productSkus = new HashSet<String>();
		productSkus.add(this.sku);
		Logger.log("productSkus " + productSkus);
		// The answer arrives in onProductDataResponse, which sets sku and the button price.
		PurchasingService.getProductData(productSkus);
	}

	public void buyProduct() {
		Logger.log("buyProduct");

		try {
			// Call the purchase API with the chosen SKU.
			Logger.log("on buyProduct Click: requestId (" + PurchasingService.purchase(sku) + ")");
		} catch (Throwable oops) {
			// Only exceptions thrown by the call itself reach here; declined or failed purchases
			// are reported later through onPurchaseResponse.
			Logger.log("onBillingError " + oops.getMessage());
			showPurchaseError(oops.getMessage());
		}
	}

	/**
	 * Called with the receipt id from the purchase receipt, which notifyFulfillment takes to mark
	 * that consumable as delivered.
	 */
	public void consumeProduct(String requestId) {
		Logger.log("consumeProduct");
		PurchasingService.notifyFulfillment(requestId, FulfillmentResult.FULFILLED);
	}

	private void showToast(final String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void showLeftToast(final String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		// Places the toast at the bottom-left, offset 240 px right and 120 px up from that corner.
		toast.setGravity(Gravity.LEFT | Gravity.BOTTOM, 240, 120);
		toast.show();
	}

	// Handle SDK responses -----------------------------------------------------------------------

	@Override
	public void onUserDataResponse(UserDataResponse response) {

		Logger.log("onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: (" + response.getRequestStatus() + ")");
		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
			case SUCCESSFUL:
				Logger.log("onUserDataResponse: userId (" + response.getUserData().getUserId() + "), marketplace (" + response.getUserData().getMarketplace() + ") ");
				// userId and marketplace feed the next checkout payload; a failed lookup leaves
				// the earlier values in place.
				userId = response.getUserData().getUserId();
				country = response.getUserData().getMarketplace();
				break;

			case FAILED:
			case NOT_SUPPORTED:
				Logger.log("onUserDataResponse failed, status code is " + status);
				showUserError("No user ID available!");
				break;

		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
		Logger.log("onProductDataResponse: (" + status + ")");

		switch (status) {
			case SUCCESSFUL:

				// Only the one configured SKU was requested; if several products come back, the
				// last one iterated sets sku and the label.
				final Map<String, Product> products = productDataResponse.getProductData();
				for (final String key : products.keySet()) {
					final Product product = products.get(key);
					Logger.log(String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", product.getTitle(), product.getProductType(),
							product.getSku(), product.getPrice(), product.getDescription()));

					this.sku = product.getSku();
					// The store's price string is appended, so a price of 1.99 in dollars would
					// show as "Activate $1.99".
					activateButton.setText("Activate " + product.getPrice());
				}
				break;

			case FAILED:
				Logger.log("onProductDataResponse: failed, should retry request");
				showProductError("Unavailable!");
				break;
			case NOT_SUPPORTED:

				Logger.log("onProductDataResponse: not supported, should retry request");
				showProductError("Not supported!");
				break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		// This local userId shadows the field and is used only for the log line; the field keeps
		// the value from onUserDataResponse.
		final String requestId = purchaseResponse.getRequestId().toString();
		final String userId = purchaseResponse.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

		Logger.log("onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
		switch (status) {

			case SUCCESSFUL:
				final Receipt receipt = purchaseResponse.getReceipt();
				Logger.log("onPurchaseResponse: receipt json:" + receipt.toJSON());
				// Only this branch goes on to server verification, fulfillment and MainActivity.
				forwardPurchase(requestId, receipt.toJSON());

				break;
			// Treated as already activated: MainActivity opens without contacting the server or
			// setting deviceStatus.
			case ALREADY_PURCHASED:
				Logger.log("onPurchaseResponse: already purchased, should never get here for a consumable.");
				showPurchaseError("Already purchased!");
				final Intent i = new Intent(AmazonIAPActivity.this, MainActivity.class);
				startActivity(i);
				finishAffinity();
				break;
			case INVALID_SKU:
				Logger.log("onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
				showPurchaseError("Invalid SKU!");
				break;
			// Like INVALID_SKU, these outcomes only show a toast and leave the button available
			// for another attempt.
			case FAILED:
			case NOT_SUPPORTED:
				Logger.log("onPurchaseResponse: failed so remove purchase request from local storage");
				showPurchaseError("Failed!");

				break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Logger.log("onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
				+ ") userId (" + response.getUserData().getUserId() + ")");

		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

		switch (status) {
			case SUCCESSFUL:

				Logger.log("onPurchaseUpdatesResponse: successful");

				break;
			case NOT_SUPPORTED:
			case FAILED:
				Logger.log("onPurchaseUpdatesResponse: failed, should retry request");

				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.log("onStart " + this.getClass().getSimpleName());
		Logger.log("Setting screen name: " + getClass().getSimpleName());
		// Sends one screen-view hit named "Amazon IAP" each time the activity starts.
		tracker.setScreenName("Amazon IAP");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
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
	}

	@Override
	public void onBackPressed() {
		// Finishes this activity and those below it in the task with the same affinity, so Back
		// leaves the app instead of returning to an earlier screen.
		finishAffinity();
		super.onBackPressed();

		Logger.log("onBackPressed " + this.getClass().getSimpleName());
	}
}
