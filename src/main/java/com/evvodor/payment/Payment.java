/*
 * Public entry points for starting a payment and for asking whether one can go ahead. pay and
 * launchIAP store the caller's PurchaseCallback in the shared static PURCHASE_LISTENER and then
 * start PaymentActivity, passing the request bundle and flags in the intent. launchIAP first asks
 * ExternalPayLauncher whether the app is online and, if not, whether the payment app is installed,
 * and otherwise offers a store download. checkPackage runs the same test but only reports the
 * outcome, and shouldUseCoPay asks the server whether to show a pay-choice window. All answers
 * arrive through callbacks, not return values.
 */
package com.evvodor.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.evvodor.Constants;
import com.evvodor.SDKAgent;
import com.evvodor.http.ApiHelper;
import com.evvodor.payment.billing.ExternalPayLauncher;
import com.evvodor.payment.callback.PurchaseCallback;
import com.evvodor.payment.callback.ResultCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 为外部调用提供支付接口
 */

public class Payment {
    private static final String TAG = "Payment";

    /**
     * Static and shared: each call to pay or launchIAP replaces the listener set by the previous
     * call, and it stays set after the flow ends.
     */
    public static PurchaseCallback PURCHASE_LISTENER = null;

    public static void pay(Activity context, Bundle requestBundle, PurchaseCallback purchaseListener) {
        PURCHASE_LISTENER = purchaseListener;
        Intent intent = new Intent(context, PaymentActivity.class);
        // Passes inflateView true, and no online flag is added on this path.
        intent.putExtra("inflateView", true);
        intent.putExtra(Constants.Keys.PAYINFO, requestBundle);
        context.startActivity(intent);
    }

    /**
     * 启动外部计费流程
     */
    public static void launchIAP(final Activity context, final Bundle requestBundle, final PurchaseCallback purchaseListener) {
        PURCHASE_LISTENER = purchaseListener;
            ExternalPayLauncher.checkPackage(context.getPackageName(), new ExternalPayLauncher.LaunchCallback() {
                @Override
                public void onCallback(int code, Object... args) {
                    // Any other code is ignored, and the purchase listener then gets no
                    // callback at all. args[0] must be a Boolean; a missing or differently typed
                    // value throws.
                    if (code == TYPE_ONLINE_CHECK) {
                        boolean onLine = (boolean) args[0];
                        //如果在线不走下载逻辑，否则需要判断外部计费SDK是否已安装过
                        if (onLine || ExternalPayLauncher.isPaymentAppInstalled(context.getApplicationContext())) {
                            Intent intent = new Intent(context, PaymentActivity.class);
                            intent.putExtra("inflateView", false);
                            // The check result travels in the intent along with the request
                            // bundle, and inflateView is false here, unlike in pay.
                            intent.putExtra("online", onLine);
                            intent.putExtra(Constants.Keys.PAYINFO, requestBundle);
                            context.startActivity(intent);
                        } else {
                            //弹出下载外部计费SDK的对话框
                            final Dialog dialog = new Dialog(context, R.style.NotesDialog);
                            dialog.setContentView(R.layout.dialog_external_package);
                            View launch = dialog.findViewById(R.id.launch);
                            launch.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ExternalPayLauncher.openMarket(context);
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                            // The listener is told the purchase was canceled right after the
                            // dialog appears, before the user chooses, and whether or not the
                            // store is then opened.
                            if (PURCHASE_LISTENER != null) {
                                PURCHASE_LISTENER.onPurchaseCanceled();
                            }
                        }
                    }
                }
            });
    }

    public static void checkPackage(final Activity context, final ResultCallback callback) {
            ExternalPayLauncher.checkPackage(context.getPackageName(), new ExternalPayLauncher.LaunchCallback() {
                @Override
                public void onCallback(int code, Object... args) {
                    // This is the same check as launchIAP. For any other code the callback
                    // is never called.
                    if (code == TYPE_ONLINE_CHECK) {
                        boolean onLine = (boolean) args[0];
                        //如果在线不走下载逻辑，否则需要判断外部计费SDK是否已安装过
                        if (!onLine && !ExternalPayLauncher.isPaymentAppInstalled(context.getApplicationContext())) {
                            callback.onResult(false);
                        } else {
                            callback.onResult(true);
                        }
                    }
                }
            });
    }
    //show the pay choice

    public static void shouldUseCoPay(final Context context, String serverId, String roleId, final ResultCallback callback) {
        // The server parameters are the common set from ApiHelper plus the user id from SDKAgent,
        // the given server and role ids, and this app's package name.
        Map params = ApiHelper.get().assembleCommonParam();
        params.put("userId", SDKAgent.uid);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        params.put("packageName", context.getPackageName());
        // The request runs on the IO scheduler and results are delivered on the Android main
        // thread, so the callback may touch UI.
        ApiHelper.get().getRetrofitApi().isShowPayWin(params).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only printed and the callback is not called, so the caller
                        // gets no answer on network failure.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ResponseBody body) {
                        try {
                            // A null body, an unreadable body or invalid JSON also ends without a
                            // callback.
                            if (body != null) {
                                JSONObject response = new JSONObject(body.string());
                                Log.d(TAG, "isShowChoiceWin==>"+response.toString() );
                                boolean isShowChoiceWin = response.optBoolean("isShowPayWin", false);//根据这个值确定是否需要显示支付选择窗口
                                if(callback != null){
                                    // The answer is inverted: isShowPayWin true gives false, and a
                                    // missing field defaults to false, which gives true.
                                    callback.onResult(!isShowChoiceWin);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
