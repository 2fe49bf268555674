package com.pelriro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Google Play in-app billing helper, a store service that is not rebuilt here.
 * It answers unpaid: setup succeeds, the inventory has no price and no purchase, and a purchase
 * flow ends unsuccessful. Only a test's own call to offer or answerPaid changes that.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Map<String, String> prices = new HashMap<String, String>();
    private static final Set<String> owned = new HashSet<String>();
    private static boolean paid = false;

    private boolean debugLogging = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests: the store lists this product at this price. */
    public static void offer(String sku, String price) {
        prices.put(sku, price);
    }

    /** For tests: purchase flows from now on end paid (true) or unpaid (false). */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    /** For tests: back to the unpaid store with nothing on offer. */
    public static void reset() {
        prices.clear();
        owned.clear();
        paid = false;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        for (String sku : moreSkus) {
            if (querySkuDetails && prices.containsKey(sku)) {
                inventory.addSkuDetails(new SkuDetails(sku, prices.get(sku)));
            }
            if (owned.contains(sku)) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        return inventory;
    }

    /** The store answers later on the main thread, as the store's own screen would. */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        if (debugLogging) {
            Log.d("IabHelper", "purchase flow for " + sku);
        }
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer) {
                    owned.add(sku);
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
                }
            }
        });
    }

    /** No store screen is ever started, so no result is the store's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
