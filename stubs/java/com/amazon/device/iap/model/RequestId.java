// Stand-in for Amazon IAP's request id.
package com.amazon.device.iap.model;

import java.util.UUID;

public class RequestId {

    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
