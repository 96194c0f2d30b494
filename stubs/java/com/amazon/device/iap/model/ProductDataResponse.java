// Stand-in for Amazon IAP's product data answer.
package com.amazon.device.iap.model;

import java.util.Map;

public class ProductDataResponse extends IapResponse<ProductDataResponse.RequestStatus> {

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, RequestStatus status, Map<String, Product> productData) {
        super(requestId, status, null);
        this.productData = productData;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
