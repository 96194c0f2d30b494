// Stand-in for the Google Play billing client library: no store is reached. It answers unpaid (a
// purchase ends in the handler's error) unless a test's own call to setPaid(true) says otherwise.
package com.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.UUID;

public class c {

    private static boolean paid = false;

    private final b_2 handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface b_2 {
        // a product was purchased
        void a(String productId, i details);

        // purchase history restored
        void a();

        // billing error
        void a(int errorCode, Throwable error);

        // billing initialised
        void b();
    }

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    // whether the billing service is there
    public static boolean a(Context context) {
        return true;
    }

    public c(Context context, String licenseKey, b_2 handler) {
        this.handler = handler;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                c.this.handler.b();
            }
        });
    }

    // the product's listing, with its price text in o
    public h d(String productId) {
        return new h(productId, "4.99 EUR");
    }

    // purchase
    public void a(Activity activity, final String productId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    handler.a(productId, new i(productId, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString(), new Date()));
                } else {
                    handler.a(1, null);
                }
            }
        });
    }

    // consume the purchase
    public boolean c(String productId) {
        return true;
    }

    // release
    public void c() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    // activity result of the purchase flow
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
