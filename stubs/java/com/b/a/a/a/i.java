// Stand-in for the billing client's purchase details: a product, b order, c token, d time.
package com.b.a.a.a;

import java.util.Date;

public class i {

    public final String a;
    public final String b;
    public final String c;
    public final Date d;

    public i(String productId, String orderId, String purchaseToken, Date purchaseTime) {
        this.a = productId;
        this.b = orderId;
        this.c = purchaseToken;
        this.d = purchaseTime;
    }
}
