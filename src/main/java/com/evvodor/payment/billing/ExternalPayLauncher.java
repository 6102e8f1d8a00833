/*
 * Hands a purchase to a separate billing app: it asks the server whether a package is online, has
 * the server create an order from the caller's Bundle, then starts that app's billing activity
 * with the returned order and sku ids. All state is static and shared. checkPackage stores
 * targetPackage, which createIntent, openMarket and isPaymentAppInstalled read, so checkPackage
 * must have answered first. launch stores callback, which handleActivityResult later uses to
 * forward the result code. Network calls run on the io scheduler, and their replies are handled on
 * the main thread.
 */
package com.evvodor.payment.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evvodor.Constants;
import com.evvodor.SDKAgent;
import com.evvodor.http.ApiHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 外部支付接口调用类。
 */

public class ExternalPayLauncher {
    private static final String TAG = "ExternalPayHelper";
    /**
     * Request code given to startActivityForResult; handleActivityResult claims only results that
     * carry it.
     */
    public static final int PAY_REQUEST_CODE = 38470;
    /**
     * Callback from the latest launch call; a new launch replaces it, and handleActivityResult
     * reports through it.
     */
    private static LaunchCallback callback;
    /**
     * Package name from the last successful checkPackage reply; it stays null until then.
     */
    public static String targetPackage;

    /**
     * type is TYPE_ONLINE_CHECK with one Boolean online flag, or TYPE_PAY_RESULT with the Integer
     * result code.
     */
    public interface LaunchCallback {
        int TYPE_ONLINE_CHECK = 1;
        int TYPE_PAY_RESULT = 2;

        void onCallback(int type, Object... params);
    }

    /**
     * Uses the callback argument, not the static field, and fires it only when the reply code is
     * 100000, on the main thread.
     */
    public static void checkPackage(String packageName, final LaunchCallback callback) {
        Map<String, String> parameters = ApiHelper.get().assembleCommonParam();
        parameters.put("packageName", packageName);

        ApiHelper.get().getRetrofitApi().checkPackage(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        JSONObject respObj = null;
                        try {
                            // responseBody.string() reads the whole body once; a parse or read
                            // failure only prints a stack trace, and no callback is made.
                            respObj = new JSONObject(responseBody.string());
                            int code = respObj.optInt("code");
                            if (100000 == code) {
                                boolean online = respObj.optBoolean("isOnline");
                                // Stored before the callback runs, so the callback can already
                                // rely on createIntent or openMarket targeting this package.
                                targetPackage = respObj.optString("packageName");
                                if (callback != null)
                                    callback.onCallback(LaunchCallback.TYPE_ONLINE_CHECK, online);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Builds the order as a query string and then splits it back into a map for
     * generateExternalOrder; the billing activity starts only after the server answers with code
     * 100000.
     */
    public static void launch(final Activity activity, Bundle params, LaunchCallback callback) {
        ExternalPayLauncher.callback = callback;
        StringBuilder orderParameters = new StringBuilder();
        orderParameters.append("appId=" + SDKAgent.appId);
        orderParameters.append("&userId=" + SDKAgent.uid);

        String serverId = params.getString(Constants.Keys.SERVERID);
        String product = params.getString(Constants.Keys.PRODUCT);
        String extraInfo = params.getString(Constants.Keys.EXTRAINFO);
        String roleId = params.getString(Constants.Keys.ROLEID);
        float amount = params.getFloat(Constants.Keys.AMOUNT);
        orderParameters.append("&channelId=").append(SDKAgent.channelId);
        orderParameters.append("&" + Constants.Keys.SERVERID + "=").append(serverId);
        // product and extraInfo are URL-encoded, so any '&', '=' or '?' in them becomes a percent
        // escape and cannot break the split below; the map keeps the encoded form.
        orderParameters.append("&" + Constants.Keys.PRODUCT + "=").append(URLEncoder.encode(product));
        orderParameters.append("&" + Constants.Keys.EXTRAINFO + "=").append(URLEncoder.encode(extraInfo));
        orderParameters.append("&sdk_ver=").append(SDKAgent.VERSION);
        // The float is appended with Java's default formatting, so an amount of 6 becomes "6.0".
        orderParameters.append("&" + Constants.Keys.AMOUNT + "=").append(amount);
        orderParameters.append("&payType=Google&").append(Constants.Keys.SUB_PAYGATE_ID).append("=").append("1003000");
        orderParameters.append("&" + Constants.Keys.ROLEID + "=").append(roleId);
        orderParameters.append("&from=android_pack");
        // Each pair is split on '='. A key with an empty value, such as "extraInfo=", splits to
        // one element because trailing empty strings are dropped, so it maps to "". With appId 7,
        // the first pair gives appId -> "7".
        String[] args = orderParameters.toString().replace("?", "").split("&");
        Map<String, String> parameters = new HashMap<>();
        for (String arg : args) {
            String[] split = arg.split("=");
            parameters.put(split[0],split.length > 1?split[1]:"");
        }
        ApiHelper.get().getRetrofitApi().generateExternalOrder(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error generating order. " + e.getMessage());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if (null != responseBody) {
                            Log.i(TAG, "generate external order response:" + responseBody);
                            JSONObject respObj = null;
                            try {
                                respObj = new JSONObject(responseBody.string());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Nothing happens on a parse failure or on any other code; otherwise
                            // orderId and payKitProductId from data are passed on as orderId and
                            // skuId, along with appId and channelId.
                            if (respObj != null && respObj.optInt("code") == 100000) {
                                String orderId = respObj.optJSONObject("data").optString("orderId");
                                String productId = respObj.optJSONObject("data").optString("payKitProductId");
                                Intent intent = createIntent();
                                intent.putExtra("appId",
                                        SDKAgent.appId);
                                intent.putExtra("channelId",
                                        SDKAgent.channelId);
                                intent.putExtra("skuId",
                                        productId);
                                intent.putExtra("orderId",
                                        orderId);
                                // The result comes back to the activity's onActivityResult with
                                // PAY_REQUEST_CODE, which the host must pass to
                                // handleActivityResult.
                                activity.startActivityForResult(intent, PAY_REQUEST_CODE);
                            }
                        }
                    }
                });

    }

    /**
     * Returns true for PAY_REQUEST_CODE even when no callback is set, so the host can treat the
     * result as handled; any other request code returns false and nothing else happens.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAY_REQUEST_CODE) {
            if (callback != null)
                callback.onCallback(LaunchCallback.TYPE_PAY_RESULT, resultCode);

            return true;
        }

        return false;
    }

    /**
     * Targets the billing action inside targetPackage, so both launch and isPaymentAppInstalled
     * depend on checkPackage having set it.
     */
    private static Intent createIntent() {
        Intent intent = new Intent("gpt.game.tool.BILLING");
        intent.setPackage(targetPackage);
        return intent;
    }

    /**
     * Opens the Play Store page of targetPackage. It returns at once when no package is known, and
     * any exception from startActivity, such as no store app being present, is swallowed.
     */
    public static void openMarket(Activity activity) {
        try {
            if (TextUtils.isEmpty(targetPackage)) {
                return;
            }
            Uri uri = Uri.parse("market://details?id=" + targetPackage);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.setPackage("com.android.vending");
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goToMarket);
        } catch (Exception e) {
        }
    }

    /**
     * True when the package manager resolves at least one activity for the billing intent.
     */
    public static boolean isPaymentAppInstalled(Context context) {
        Intent intent = createIntent();
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (null != list && list.size() > 0) {
            return true;
        }
        return false;
    }
}
