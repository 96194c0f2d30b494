// Stand-in for Amazon IAP's purchase answer.
package com.amazon.device.iap.model;

public class PurchaseResponse extends IapResponse<PurchaseResponse.RequestStatus> {

    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus status, UserData userData, Receipt receipt) {
        super(requestId, status, userData);
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
