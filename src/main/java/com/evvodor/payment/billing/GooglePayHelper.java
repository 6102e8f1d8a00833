/*
 * Drives Google Play in-app billing through IabHelper for consumable purchases. setup creates the
 * helper, registers for purchase-update broadcasts and queries owned items; any leftovers are
 * consumed before SetupListener.onSetupFinish, and failures go to onSetupError. purchase then
 * launches the buy flow. A success is reported to PurchaseListener before the item is consumed,
 * and a cancel is kept apart from other failures. The helper field is created only in setup, so
 * setup must run before purchase.
 */
package com.evvodor.payment.billing;

import android.app.Activity;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.util.IabBroadcastReceiver;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.List;

public class GooglePayHelper implements IabBroadcastReceiver.BroadcastListener {
    private static final String TAG = "GooglePayHelper";
    /**
     * Request code for the purchase flow's activity result, distinct from
     * ExternalPayLauncher.PAY_REQUEST_CODE.
     */
    static final int REQUEST_CODE = 10001;

    private Activity activity;
    private String publicKey = "";
    /**
     * Set by setup and kept afterwards; inventory queries, including ones started by later
     * broadcasts, report to it.
     */
    private SetupListener setupListener;
    /**
     * Replaced on each purchase call; purchase and consume callbacks report to the latest one.
     */
    private PurchaseListener purchaseListener;

    /**
     * Null until setup runs; the callbacks treat a null helper as disposed and stop early.
     */
    public IabHelper helper;
    public IabBroadcastReceiver broadcastReceiver;


    public interface SetupListener {
        void onSetupFinish();

        void onSetupError();
    }

    public interface PurchaseListener {
        void onPurchaseSucced(Purchase purchase);

        void onPurchaseFailed();

        void onPurchaseCanceled();
    }

    public GooglePayHelper(final Activity activity, final String publicKey) {
        this.activity = activity;
        this.publicKey = publicKey;
    }

    /**
     * Keeps only activity and publicKey, like the two-argument constructor, and logs whether the
     * key and skuId are empty without printing their values.
     */
    public GooglePayHelper(final Activity activity, final String publicKey, String productName, String skuId, String orderTag, String payKitVersion, String sdkVersion) {
        this.activity = activity;
        this.publicKey = publicKey;
        Log.d(TAG, "Google Play public key is " + (TextUtils.isEmpty(this.publicKey) ? "empty" : "got"));
        Log.d(TAG, "Google Play skuId is " + (TextUtils.isEmpty(skuId) ? "empty" : "got"));
    }

    /**
     * The notify helpers do nothing while the matching listener is null.
     */
    private void notifySetupError() {
        if (null != setupListener) {
            setupListener.onSetupError();
        }
    }

    private void notifyPurchaseFailed() {
        if (null != purchaseListener) {
            purchaseListener.onPurchaseFailed();
        }
    }

    private void notifyPurchaseCanceled() {
        if (null != purchaseListener) {
            purchaseListener.onPurchaseCanceled();
        }
    }

    /**
     * Each call builds a new IabHelper and replaces the listener; the outcome arrives later
     * through onIabSetupFinished and then inventoryListener.
     */
    public void setup(final SetupListener listener) {
        this.setupListener = listener;
        helper = new IabHelper(activity, publicKey);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(final IabResult result) {
                Log.i(TAG, "Setup finished.");
                // When result.isSuccess() is false or helper has been cleared, setup reports an error and
                // no receiver is registered.
                if (!result.isSuccess() || null == helper) {
                    Log.w(TAG, "Problem setting up in-app billing: " + result);
                    notifySetupError();
                    return;
                }

                // Registered on the activity, so a purchases-updated broadcast calls
                // onPurchasesUpdated, which queries inventory again.
                broadcastReceiver = new IabBroadcastReceiver(GooglePayHelper.this);
                IntentFilter broadcastFilter = new IntentFilter(IabBroadcastReceiver.ACTION_PURCHASES_UPDATED);
                activity.registerReceiver(broadcastReceiver, broadcastFilter);
                Log.i(TAG, "Setup successful. Querying inventory.");
                try {
                    // This throws if another async operation is already in flight, and setup then
                    // reports an error instead of waiting.
                    helper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    notifySetupError();
                    Log.e(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * synchronized keeps the listener swap and the flow launch together. An IabAsyncInProgressException is reported as a
     * failed purchase and is not retried.
     */
    public synchronized void purchase(final String payload, final String skuId, PurchaseListener listener) {
        purchaseListener = listener;
        try {
            helper.launchPurchaseFlow(activity, skuId, REQUEST_CODE, purchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            notifyPurchaseFailed();
            Log.e(TAG, "Error launching purchase flow. Another async operation in progress.");
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            Log.i(TAG, "Query inventory finished.");
            // Quit on a failed query or if the helper has been disposed of in the meantime.
            if (result.isFailure() || helper == null) {
                notifySetupError();
                return;
            }

            Log.i(TAG, "Query inventory was successful.");

            // If owned products are left over from earlier, consume them now.
            List<Purchase> list = inventory.getAllPurchases();
            // With nothing owned, setup finishes at once; otherwise onSetupFinish waits until
            // consumeMultiListener runs.
            if (null == list || list.isEmpty()) {
                Log.i(TAG, "Initial inventory query finished; fetching Gump orderId.");
                if (null != setupListener) {
                    setupListener.onSetupFinish();
                }
                return;
            }

            Log.d(TAG, "We have something. Consuming it.");
            try {
                helper.consumeAsync(list, consumeMultiListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                notifySetupError();
                Log.d(TAG, "Error consuming products. Another async operation in progress.");
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // A null helper with a successful result also lands here. Only a response of
            // IABHELPER_USER_CANCELLED counts as a cancel; every other case counts as a failure.
            if (null == helper || result.isFailure()) {
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    notifyPurchaseCanceled();
                } else {
                    notifyPurchaseFailed();
                }
                return;
            }

            Log.i(TAG, "Purchase successful.");
            Log.i(TAG, "Uploading GP purchasing result.");
            if (null != purchaseListener) {
                // Success is reported before consumption starts, so the listener never learns
                // whether the consume succeeded; a busy helper only logs.
                purchaseListener.onPurchaseSucced(purchase);
            }
            try {
                helper.consumeAsync(purchase, consumeListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e(TAG, "Error consuming product. Another async operation in progress.");
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            // Only logs the outcome; a failed consume is neither retried nor reported.
            if (null == helper) return;
            Log.i(TAG, "Consuming result:" + result);
        }
    };

    // Called when multi-consumption is complete
    IabHelper.OnConsumeMultiFinishedListener consumeMultiListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Failed consumes are only logged. onSetupFinish is called whatever the results, so
            // setup completes even if some items stay owned.
            for (IabResult r : results) {
                if (!r.isSuccess()) {
                    Log.e(TAG, "Consume failed :" + r + "," + r.getResponse());
                }
            }
            if (null != setupListener) {
                setupListener.onSetupFinish();
            }
            Log.i(TAG, "Multi inventories consumed");
        }
    };

    @Override
    public void onPurchasesUpdated() {
        Log.i(TAG, "Received broadcast notification. Querying inventory.");
        try {
            helper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }
}
