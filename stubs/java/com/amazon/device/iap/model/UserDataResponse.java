// Stand-in for Amazon IAP's user data answer.
package com.amazon.device.iap.model;

public class UserDataResponse extends IapResponse<UserDataResponse.RequestStatus> {

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    public UserDataResponse(RequestId requestId, RequestStatus status, UserData userData) {
        super(requestId, status, userData);
    }
}
