// Stand-in for Amazon IAP's purchase updates answer.
package com.amazon.device.iap.model;

public class PurchaseUpdatesResponse extends IapResponse<PurchaseUpdatesResponse.RequestStatus> {

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    /**
     * It carries no receipts and no hasMore flag, unlike Amazon IAP's answer.
     */
    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus status, UserData userData) {
        super(requestId, status, userData);
    }
}
