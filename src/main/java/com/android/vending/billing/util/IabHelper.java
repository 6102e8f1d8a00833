/*
 * Binds the Google Play billing service, checks that in-app billing is supported, and then reads
 * owned purchases, starts purchases and consumes them. startSetup must succeed before the other
 * calls, because they all use the service it stores. Inventory queries and consumes run on a new
 * thread and post their results to the main looper through handler. A purchase starts on the
 * caller's thread and finishes only when the activity result is passed to handleActivityResult.
 * asyncOperation, set by flagStartAsync and cleared by flagEndAsync, lets only one of these
 * operations run at a time, and dispose stops later listener calls from connections, posted
 * results and handleActivityResult.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用内计费v3的帮助类：绑定Google Play的计费服务，查询、购买和消耗商品。
 * 同一时间只能进行一个异步操作。
 */
public class IabHelper {
    /**
     * Codes 0 and above are the billing service's own responses; the IABHELPER codes are negative
     * ones made here, and getResponseDesc finds their text by how far they lie below -1000.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * ITEM_TYPE_INAPP is the only item type this class asks for; the other strings are the keys
     * under which the service's bundles and intent extras carry their values.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Entry n describes service response n, so getResponseDesc can index by the code itself; the
     * order must stay 0 to 8.
     */
    private static final String[] SERVICE_DESCS = ("0:OK/1:User canceled/2:Service unavailable/"
            + "3:Billing unavailable/4:Item unavailable/5:Developer error/6:Error/"
            + "7:Item already owned/8:Item not owned").split("/");
    /**
     * Entry n describes helper code -1000 - n; for example, index 3 holds the text of -1003.
     */
    private static final String[] HELPER_DESCS = ("-1000:Unknown helper error/"
            + "-1001:Remote exception/-1002:Bad response/-1003:Signature verification failed/"
            + "-1004:Sending the intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
            + "-1007:Missing token/-1008:Unknown error").split("/");

    /**
     * Used for the package name sent with every billing call, and for binding and unbinding the
     * service.
     */
    private final Context context;
    private final String signatureBase64;
    /**
     * Bound to the main looper, so results from the worker threads, flagEndAsync and the listeners
     * all run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when the binding connects and cleared on disconnect or dispose; every billing call goes
     * through it.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Once true, connections and posted results still finish their bookkeeping but call no
     * listener.
     */
    private boolean disposed;
    /**
     * Name of the running async operation, or null when none runs; it also appears in the
     * in-progress error message.
     */
    private String asyncOperation;
    /**
     * Request code of the current purchase flow; handleActivityResult ignores results that carry
     * any other code.
     */
    private int requestCode;
    /**
     * Listener of the purchase awaiting its activity result; null when none is pending, which
     * makes handleActivityResult return false.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * 另一个异步操作正在进行时抛出
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param base64PublicKey 应用的公钥，用于校验购买的签名
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the service binding is not tied to the lifetime of the
        // calling activity.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * 绑定计费服务，并通过listener报告是否支持应用内计费
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup is reported from here only after the service connects; if binding can't start, it
        // is reported at once below instead.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A helper disposed before the connection arrived neither keeps the service nor
                // calls the listener.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Asks whether billing API version 3 supports in-app items for this package;
                    // any nonzero answer fails setup.
                    response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only response 0 counts as success; a RemoteException is reported with
                // IABHELPER_REMOTE_EXCEPTION as its code.
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding itself stays in serviceConnection, so dispose still unbinds it.
                service = null;
            }
        };
        // An explicit intent to the Play Store package, so only that package's billing service can
        // be bound.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // If no service answers the intent or binding fails, setup fails at once with code 3, and
        // serviceConnection is cleared so dispose won't unbind it.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * 解除绑定；之后不再回调任何listener
     */
    public void dispose() {
        // Set first, so results already on their way to the main thread drop their callbacks.
        disposed = true;
        if (serviceConnection != null) {
            // Unbinds only when startSetup did bind; a failed setup left serviceConnection null.
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * 在后台线程查询已拥有的商品，在主线程交付结果
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws IabAsyncInProgressException before any thread starts if another operation is
        // running.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result if the query fails,
                // in which case inventory stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryPurchases();
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // flagEndAsync runs on the main looper before the listener, so the listener may
                // start another operation right away.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        // After dispose the flag is still cleared, but the listener is not called.
                        if (!disposed) listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads every owned in-app purchase, page by page, into one Inventory on the calling worker
     * thread; any error ends the whole query with an IabException, so a partial inventory is never
     * returned.
     */
    private Inventory queryPurchases() throws IabException {
        Inventory inventory = new Inventory();
        // Null asks for the first page; each reply's token asks for the next.
        String continuationToken = null;
        do {
            Bundle owned;
            try {
                owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases.", e);
            }
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error querying owned items.");
            }
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // A successful reply must carry both lists; they are paired by index, data n with
            // signature n.
            if (data == null || signatures == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Owned items without their data.");
            }
            for (int n = 0; n < data.size(); n++) {
                try {
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(n), signatures.get(n)));
                } catch (JSONException e) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Unreadable purchase data.", e);
                }
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return inventory;
    }

    /**
     * 向计费服务请求购买的Intent并启动它；结果经handleActivityResult交给listener
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Marks the purchase as running; it stays marked until handleActivityResult or one of the
        // failure paths below clears it.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // Asks the service for a purchase intent for sku; extraData goes along with the
            // request.
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // requestCode and the listener are stored only once the intent is about to start,
                // so handleActivityResult matches nothing after the other failure paths.
                this.requestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // On success the operation stays open, and the listener is called later from
                // handleActivityResult.
                return;
            }
            result = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase.");
        }
        // Every failure ends the operation here and reports to the listener at once with a null
        // purchase; for example, a service reply of 7 gives result 7 with the message Unable to
        // buy item.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * 处理购买界面返回的结果。请求码不是购买流程的时返回false
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the pending listener once; a result with a different code, or one that arrives
        // with no purchase pending, is left for the caller to handle.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (requestCode != this.requestCode || listener == null) {
            return false;
        }
        // Clears the listener and the async flag before reporting, so the same result can't be
        // handled twice and the listener may start a new operation.
        purchaseListener = null;
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // RESULT_CANCELED means the user cancelled; any other non-OK result code, or missing data,
        // is an unknown response.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // With RESULT_OK, the reply's own response code is checked first, then the presence of
            // data and signature, then the signature against the public key; a Purchase is built
            // only when all of them pass.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Purchase data or signature missing.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Unreadable purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Whether the signature was made over the data with the private half of the public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The public key is decoded from Base64 as an X.509 key, and a SHA1withRSA signature
            // is checked over the UTF-8 bytes of the data; any exception, such as bad Base64 or a
            // bad key, gives false.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT))));
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Consumes one purchase; the single listener gets that purchase and its result.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    /**
     * Consumes each purchase in list order; the results match the purchases by index.
     */
    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
        consumeAsync(purchases, null, listener);
    }

    /**
     * Exactly one of the two listeners is non-null; consumes run on a new thread, one service call
     * per purchase, and all results are posted together to the main looper.
     */
    private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
                              final OnConsumeMultiFinishedListener multiListener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // A failure for one purchase is recorded in its own result and does not stop the
                // others.
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        if (disposed) return;
                        // The single form always passes a one-element list, so index 0 is its
                        // purchase.
                        if (singleListener != null) singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        if (multiListener != null) multiListener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the outcome for one purchase as an IabResult instead of throwing, so the caller's
     * loop carries on.
     */
    private IabResult consume(Purchase purchase) {
        // A purchase with an empty token is never sent to the service; it gets
        // IABHELPER_MISSING_TOKEN.
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "No token to consume " + purchase.getSku());
        }
        try {
            int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
            return new IabResult(response, "Consuming " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    /**
     * A null bundle counts as OK too, just like a missing code; a Long of 7 gives 7.
     */
    private static int getResponseCode(Bundle bundle) {
        // A missing code means OK; the service sends it as an Integer or a Long.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    /**
     * synchronized so the check and the set are one step: of two callers starting at once, only
     * one gets through and the other throws.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": "
                    + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    /**
     * Lets the next flagStartAsync succeed.
     */
    private synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /**
     * 返回计费服务的响应码或本类自己的负响应码的说明
     */
    public static String getResponseDesc(int code) {
        // Helper codes map to index -1000 - code: -1005 gives index 5, "-1005:User cancelled";
        // -1020 gives index 20, past the nine entries, so "-1020:Unknown helper error".
        if (code <= -1000) {
            int index = -1000 - code;
            return index < HELPER_DESCS.length ? HELPER_DESCS[index] : code + ":Unknown helper error";
        }
        // Codes 0 to 8 have a fixed text; any other code, such as 42 or a code from -999 to -1,
        // gives the code followed by ":Unknown".
        return code >= 0 && code < SERVICE_DESCS.length ? SERVICE_DESCS[code] : code + ":Unknown";
    }
}
