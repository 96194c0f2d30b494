// Stand-in for Amazon IAP's purchase receipt.
package com.amazon.device.iap.model;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {

    private final String sku;
    private final String receiptId = "receipt-" + UUID.randomUUID();
    private final long purchaseDate = System.currentTimeMillis();

    public Receipt(String sku) {
        this.sku = sku;
    }

    /**
     * Only toJSON exposes the fields here, while Amazon IAP's Receipt also has getters such as
     * getReceiptId and getSku.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("sku", sku);
            json.put("receiptId", receiptId);
            json.put("purchaseDate", purchaseDate);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
