/*
 * Bridges a payment web page's JavaScript to Google Play billing inside a PaymentActivity. The
 * page records its version with webVer. Then payWithGP sets up a GooglePayHelper on the UI thread.
 * Once setup finishes, generateOrder asks the server for an order id, and launchIab starts the
 * Play purchase with it. Every outcome, including closeWin from the page, goes to the static
 * Payment.PURCHASE_LISTENER when one is set.
 */
package com.evvodor.payment.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.android.vending.billing.util.Purchase;
import com.evvodor.Constants;
import com.evvodor.http.ApiHelper;
import com.evvodor.payment.Payment;
import com.evvodor.payment.PaymentActivity;
import com.evvodor.payment.billing.GooglePayHelper;
import com.evvodor.utils.ResUtil;
import com.evvodor.utils.Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JSPay {

  private static final String TAG = "JSPay";

  /**
   * Set only by the page through webVer() and read when setup finishes. If the page never calls
   * it, the request carries webVer=null, because string concatenation turns a null reference into
   * "null".
   */
  private String webVer;
  /**
   * Base query that every order request extends; all question marks in it are stripped when it is
   * split into parameters.
   */
  private String generateOrderUrlQuery;
  private PaymentActivity context;
  GooglePayHelper googlePayHelper;

  /**
   * The context must be a PaymentActivity; any other Context makes this cast throw
   * ClassCastException.
   */
  public JSPay(Context context, String query) {
    this.context = (PaymentActivity) context;
    generateOrderUrlQuery = query;
  }

  /**
   * Builds the request as a query string, turns it into a parameter map and calls the order API on
   * the io scheduler. The reply is handled on the main thread. A successful reply leads to
   * launchIab; anything else leads to onPurchaseError.
   */
  private void generateOrder(String webVer, final String skuId, String amount, String roleId) {
    final ProgressDialog dialog =
        ProgressDialog.show(context, "", ResUtil.getString(context, "loading"));

    StringBuilder sb = new StringBuilder(generateOrderUrlQuery);
    sb.append("&" + Constants.Keys.PRODUCT + "=");
    // Only the sku is URL-encoded, and it stays encoded in the map because values are not decoded
    // below.
    sb.append(URLEncoder.encode(skuId));
    sb.append("&" + Constants.Keys.ROLEID + "=");
    sb.append(roleId);
    sb.append("&" + Constants.Keys.AMOUNT + "=");
    sb.append(amount);
    sb.append("&payType=Google&");
    sb.append(Constants.Keys.SUB_PAYGATE_ID);
    sb.append("=1003000");
    sb.append("&webVer=" + webVer);
    sb.append("&from=android");

    // convert query string to map
    String[] params = sb.toString().replace("?", "").split("&");
    Map<String, String> map = new HashMap<>();
    // Each segment splits at every equals sign and only the first two pieces are kept, so a=b=c
    // maps a to b. A segment like amount= maps to an empty string, and a repeated key keeps its
    // last value.
    for (String param : params) {
      String[] keyValue = param.split("=");
      String name = keyValue[0];
      String value = "";
      if (keyValue.length > 1) {
        value = keyValue[1];
      }
      map.put(name, value);
    }

    ApiHelper.get()
        .getRetrofitApi()
        .generateOrder(map)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            new Subscriber<ResponseBody>() {
              // Runs after onNext, so the dialog is dismissed whether the delivered reply
              // succeeded or not.
              @Override
              public void onCompleted() {
                dialog.dismiss();
              }

              @Override
              public void onError(Throwable e) {
                dialog.dismiss();
                Log.e(TAG, "Error generating order. " + e.getMessage());
                if (Payment.PURCHASE_LISTENER != null) {
                  Payment.PURCHASE_LISTENER.onPurchaseError(-1, "Fetching Gump orderId has error");
                }
              }

              @Override
              public void onNext(ResponseBody responseBody) {
                // A null body reports nothing to the listener; only the dismissal in onCompleted
                // follows.
                if (responseBody != null) {
                  Log.i(TAG, "generate order response:" + responseBody);
                  JSONObject response = null;
                  try {
                    response = new JSONObject(responseBody.string());
                    // Only code 100000 counts as success; optInt yields 0 for a missing field,
                    // which falls through to the error report.
                    int retCode = response.optInt("code");
                    if (retCode == 100000) {
                      JSONObject data = response.optJSONObject("data");
                      String orderId = data.optString("orderId");
                      Log.i(TAG, "Fetching Gump orderId finished,launching GP purchase.");
                      // The return skips the error report below, so the listener hears only the
                      // Play purchase result.
                      launchIab(skuId, orderId);
                      return;
                    }
                  } catch (JSONException e1) {
                    e1.printStackTrace();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                  // any failure to obtain an order id is reported to the listener
                  if (Payment.PURCHASE_LISTENER != null) {
                    // response stays null when the body could not be read or parsed, and then the
                    // listener gets -1; otherwise it gets the server's own code.
                    Payment.PURCHASE_LISTENER.onPurchaseError(
                        response != null ? response.optInt("code") : -1,
                        "Fetching Gump orderId has error");
                  }
                }
              }
            });
  }

  /**
   * Needs googlePayHelper already assigned by payWithGP. On success, the Purchase and the order id
   * go to the activity's verifyPurchase before the listener hears completion.
   */
  private void launchIab(final String skuId, final String orderId) {
    googlePayHelper.purchase(
        orderId,
        skuId,
        new GooglePayHelper.PurchaseListener() {
          @Override
          public void onPurchaseSucced(Purchase purchase) {
            context.verifyPurchase(purchase, orderId);
            if (Payment.PURCHASE_LISTENER != null) {
              Payment.PURCHASE_LISTENER.onPurchaseCompleted();
            }
          }

          @Override
          public void onPurchaseFailed() {
            if (Payment.PURCHASE_LISTENER != null) {
              Payment.PURCHASE_LISTENER.onPurchaseError(
                  -1, "Can't complete purchasing flow with Goolge Play.");
            }
          }

          @Override
          public void onPurchaseCanceled() {
            if (Payment.PURCHASE_LISTENER != null) {
              Payment.PURCHASE_LISTENER.onPurchaseCanceled();
            }
          }
        });
  }

  @JavascriptInterface
  public void webVer(String ver) {
    webVer = ver;
  }

  /**
   * Finishes the activity first. It then reports a cancel when r is null or empty, and completion
   * for any other value.
   */
  @JavascriptInterface
  public void closeWin(String r, String pid, String merchantOrderId) {
    context.finish();
    if (Payment.PURCHASE_LISTENER != null) {
      if (TextUtils.isEmpty(r)) {
        Payment.PURCHASE_LISTENER.onPurchaseCanceled();
      } else {
        Payment.PURCHASE_LISTENER.onPurchaseCompleted();
      }
    }
  }

  @JavascriptInterface
  public boolean hasGP() {
    return Util.hasGP();
  }

  @JavascriptInterface
  public void payWithGP(
      final String googleKey, final String skuId, final String amount, final String roleId) {
    if (context != null) {
      // The bridge calls in on a background thread; dialogs and billing setup need the UI thread.
      context.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              final ProgressDialog progressDialog =
                  ProgressDialog.show(context, "", ResUtil.getString(context, "loading"));
              // Each call replaces any earlier helper, and the activity gets the same instance.
              googlePayHelper = context.googlePayHelper = new GooglePayHelper(context, googleKey);
              googlePayHelper.setup(
                  new GooglePayHelper.SetupListener() {
                    @Override
                    public void onSetupFinish() {
                      progressDialog.dismiss();
                      // Reached only after billing setup succeeds, and webVer is read at this
                      // moment.
                      generateOrder(webVer, skuId, amount, roleId);
                    }

                    @Override
                    public void onSetupError() {
                      // A setup failure only shows a toast: no order is requested and the listener
                      // is not called.
                      progressDialog.dismiss();
                      Toast.makeText(
                              context, ResUtil.getString(context, "pay_error"), Toast.LENGTH_SHORT)
                          .show();
                    }
                  });
            }
          });
    }
  }

  @JavascriptInterface
  public void newWindow(String url) {
    // Opens the URL supplied by the page in a Custom Tab launched from the activity; Uri.parse
    // does not validate it.
    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
    customTabsIntent.launchUrl(context, Uri.parse(url));
  }
}
