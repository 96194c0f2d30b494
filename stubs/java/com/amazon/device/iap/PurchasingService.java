// Stand-in for Amazon IAP: no appstore is reached. Answers come on the main thread; a purchase
// fails (unpaid) unless a test's own call to setPaid(true) says otherwise.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingService {

    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData("amzn1.account.STANDIN", "US");
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;
    private static boolean paid = false;
    private static final List<String> fulfilled = new ArrayList<>();

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        // The context argument is ignored here, while Amazon IAP's registerListener uses it to
        // reach the appstore.
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The answer never carries receipts, while Amazon IAP returns the user's past
                // purchases in it.
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            // Every requested SKU gets the same fixed consumable product, and none is reported
            // unavailable, as Amazon IAP does for unknown SKUs.
            products.put(sku, new Product(sku, "CONSUMABLE", "$4.99", "TV activation", "Activates this device"));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, products));
            }
        });
        return requestId;
    }

    public static RequestId purchase(final String sku) {
        final RequestId requestId = new RequestId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(paid
                        ? new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, USER, new Receipt(sku))
                        : new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, USER, null));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // Only FULFILLED receipts are recorded here, and nothing is sent to the appstore, unlike
        // Amazon IAP.
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }

    // the receipts fulfilled so far, kept instead of being reported to the appstore
    public static List<String> getFulfilled() {
        return fulfilled;
    }
}
