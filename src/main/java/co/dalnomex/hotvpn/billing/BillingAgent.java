package co.dalnomex.hotvpn.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import co.dalnomex.util.AppInfo;
import co.dalnomex.hotvpn.activity.VipActivity;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.InvalidPurchase;
import co.dalnomex.libopenvpn.business.model.Receipt;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.ApiClient;
import co.mellevel.lib.stat.StatAgent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.Gson;

import java.util.List;

/**
 * Google Play purchases of the VIP plans. An order the store reports as paid is remembered until
 * the backend has verified its receipt and the order is consumed, so an order left pending (no
 * network, app killed) is finished the next time the agent connects.
 */
public class BillingAgent implements PurchasesUpdatedListener {
    @SuppressLint("StaticFieldLeak")
    private static BillingAgent instance;

    private final Context appContext;
    private final BillingClient billingClient;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;

    public static synchronized BillingAgent getInstance(Activity activity) {
        if (instance == null || instance.appContext != activity.getApplicationContext()) {
            instance = new BillingAgent(activity.getApplicationContext());
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * Connects the agent from the main screen, which also finishes an order left pending.
     */
    public static void attach(Activity activity) {
        getInstance(activity).finishPendingOrder();
    }

    public static boolean hasOrderPendingConsumed(Context context) {
        return getPrefs(context).contains("pending_receipt");
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
    }

    private BillingAgent(Context context) {
        appContext = context;
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    finishPendingOrder();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void finishPendingOrder() {
        String pending = getPrefs(appContext).getString("pending_receipt", null);
        if (billingClient.isReady() && pending != null) {
            verifyOrder(new Gson().fromJson(pending, Receipt.class));
        }
    }

    /**
     * Purchases need the store connected, a user session for the backend to credit, and network.
     */
    public boolean isBillingAvailable(Context context) {
        return billingClient.isReady() && VpnData.isBillingSupported() && AppInfo.isNetworkAvailable(context);
    }

    public void launchPurchase(String sku, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
        billingClient.launchBillingFlow(activity, params);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode != BillingClient.BillingResponse.OK || purchases == null) {
            StatAgent.logEventWithParams(appContext, "vip_purchase_not_paid", String.valueOf(responseCode));
            return;
        }
        for (Purchase purchase : purchases) {
            Receipt receipt = new Receipt();
            receipt.packageName = purchase.getPackageName();
            receipt.orderId = purchase.getOrderId();
            receipt.productId = purchase.getSku();
            receipt.purchaseTime = purchase.getPurchaseTime();
            receipt.purchaseToken = purchase.getPurchaseToken();
            receipt.autoRenewing = purchase.isAutoRenewing();
            getPrefs(appContext).edit().putString("pending_receipt", new Gson().toJson(receipt)).apply();
            verifyOrder(receipt);
        }
    }

    /**
     * Sends the receipt to the backend on a worker thread. Once it is verified the user gets the
     * returned VIP state and the order is consumed; on any failure the order stays pending.
     */
    private void verifyOrder(final Receipt receipt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (VpnData.user == null) {
                    return;
                }
                co.dalnomex.libopenvpn.business.model.Purchase result =
                        ApiClient.purchase(appContext, VpnData.user.session, receipt);
                if (result == null || result instanceof InvalidPurchase) {
                    StatAgent.logEventWithParams(appContext, "vip_purchase_verify_fail", String.valueOf(result));
                    return;
                }
                VpnData.user.vipExpire = result.vipExpire;
                VpnData.user.isSubscribe = result.isSubscribe;
                VpnData.user.autoRenew = result.autoRenew;
                VpnData.user.lastProduct = result.lastProduct;
                LocalDataStore.saveUserInfo(appContext, VpnData.user);
                StatAgent.logEventWithParams(appContext, "vip_purchase_succ", receipt.productId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.consumeAsync(receipt.purchaseToken, consumeListener);
                        // The plan screen shows the new subscription once it is rebuilt.
                        if (activity instanceof VipActivity && !activity.isFinishing()) {
                            activity.recreate();
                        }
                    }
                });
            }
        }).start();
    }

    private ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(int responseCode, String purchaseToken) {
            // An order the store no longer holds is done as well.
            if (responseCode == BillingClient.BillingResponse.OK
                    || responseCode == BillingClient.BillingResponse.ITEM_NOT_OWNED) {
                getPrefs(appContext).edit().remove("pending_receipt").apply();
            }
        }
    };
}
