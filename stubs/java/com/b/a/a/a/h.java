// Stand-in for the billing client's product listing: o is the price text.
package com.b.a.a.a;

public class h {

    public final String a;
    public final String o;

    public h(String productId, String priceText) {
        this.a = productId;
        this.o = priceText;
    }
}
