package com.evvodor.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google Play and its in-app billing service, registered with Robolectric for
 * IabHelper's bind intent. Billing is supported; it keeps the owned purchases and consumes them
 * by token. Each purchase is answered unpaid (the user canceled) unless a test sets answerPaid;
 * a paid answer carries a signature that no key signed, so it never passes the check.
 */
public class GooglePlayService extends IInAppBillingService.Stub {
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public boolean answerPaid;
    /** Tokens of the purchases consumed so far. */
    public final List<String> consumed = new ArrayList<>();
    private final Map<String, String> owned = new LinkedHashMap<>();
    private final Context context;
    private String sku;
    private String payload;

    private GooglePlayService(Context context) {
        this.context = context;
    }

    /** Installs Google Play on the Robolectric device and makes its billing service bindable. */
    public static GooglePlayService install(Application app) {
        GooglePlayService service = new GooglePlayService(app);
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(play);
        Intent bind = new Intent(BIND).setPackage(play.packageName);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = play.packageName;
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(play.packageName, info.serviceInfo.name), service);
        return service;
    }

    /** Makes sku owned, as a purchase left unconsumed; returns its token. */
    public synchronized String own(String sku, String payload) throws JSONException {
        String token = "token-" + (owned.size() + consumed.size() + 1);
        owned.put(token, new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString());
        return token;
    }

    /** Plays Google Play's purchase screen: answers the purchase that the activity started. */
    public Intent answer(Activity activity) throws JSONException {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Intent result = new Intent();
        if (!answerPaid) {
            result.putExtra("RESPONSE_CODE", 1);
            shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, result);
            return result;
        }
        String data = owned.get(own(sku, payload));
        result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", unsigned());
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, result);
        return result;
    }

    private static String unsigned() {
        return Base64.encodeToString(new byte[128], Base64.NO_WRAP);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0, whatever apiVersion or type, whereas Google Play answers 3 (billing
        // unavailable) for an API version it does not support.
        return 0;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        // Only the latest sku and payload are kept for answer. Unlike Google Play, this never
        // answers 7 (item already owned) for an sku that is still owned.
        this.sku = sku;
        this.payload = developerPayload;
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (int n = 0; n < owned.size(); n++) {
            signatures.add(unsigned());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // type and continuationToken are ignored, and the bundle leaves out
        // INAPP_PURCHASE_ITEM_LIST and INAPP_CONTINUATION_TOKEN, which Google Play's getPurchases
        // bundle carries.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (owned.remove(purchaseToken) == null) {
            return 8;
        }
        consumed.add(purchaseToken);
        return 0;
    }
}
