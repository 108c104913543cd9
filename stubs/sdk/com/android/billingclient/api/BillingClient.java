// Stand-in for the Play Billing library: BillingClient. It connects at once and runs each purchase
// flow on the main looper. The store answers UNPAID (the user cancels) unless test code has set
// answerPaid; a paid order stays owned until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    /** Set only by test code: the store then reports each purchase flow as paid. */
    public static volatile boolean answerPaid = false;
    /** Tokens of the paid orders not consumed yet. */
    private static final Set<String> owned = Collections.synchronizedSet(new HashSet<String>());

    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * No store service is reached: setup always ends with OK on the main looper, and nothing here
     * calls onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * No purchase screen opens; the activity gives only its package name, and the result arrives
     * later on the main looper, a cancel unless answerPaid is set.
     */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final String packageName = activity.getPackageName();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!answerPaid) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                    return;
                }
                Purchase purchase = new Purchase("GPA." + (1000 + new Random().nextInt(9000)) + "-" + System.nanoTime() % 100000000,
                        packageName, params.getSku(), System.currentTimeMillis(), UUID.randomUUID().toString(),
                        SkuType.SUBS.equals(params.getSkuType()));
                owned.add(purchase.getPurchaseToken());
                listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A token never handed out, or already consumed, gets ITEM_NOT_OWNED.
                consumeListener.onConsumeResponse(owned.remove(purchaseToken) ? BillingResponse.OK
                        : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
