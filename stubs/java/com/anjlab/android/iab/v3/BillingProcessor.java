// Stand-in for the in-app billing library (no store here): it answers unpaid. Initialization is
// reported at once, nothing is purchased, no listing details are given and a purchase reports a
// billing error.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IBillingHandler eventHandler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        eventHandler = handler;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventHandler != null)
                    eventHandler.onBillingInitialized();
            }
        });
    }

    public boolean isPurchased(String productId) {
        return false;
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        return null;
    }

    /**
     * The library starts a purchase flow; this stub only posts onBillingError with code 3 to the
     * main looper and returns false.
     */
    public boolean purchase(Activity activity, String productId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventHandler != null)
                    eventHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }
        });
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        eventHandler = null;
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
