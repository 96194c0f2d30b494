// Stand-in for Amazon IAP's fulfilment result.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
