// Stand-in for Amazon IAP: what each of its answers carries.
package com.amazon.device.iap.model;

public abstract class IapResponse<S> {

    private final RequestId requestId;
    private final S status;
    private final UserData userData;

    IapResponse(RequestId requestId, S status, UserData userData) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public S getRequestStatus() {
        return status;
    }

    public UserData getUserData() {
        return userData;
    }
}
