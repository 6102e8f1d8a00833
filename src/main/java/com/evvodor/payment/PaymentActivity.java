/*
 * Runs a payment screen that either offers the server's list of payment channels or goes straight
 * into a Google Play billing purchase, depending on the starting intent. onCreate picks the path:
 * an intent whose URI host is the SDK host loads a result page, otherwise the channel list is
 * fetched and shown in a dialog, and the chosen entry arrives in onChannelSelected; with
 * "inflateView" false the Play flow runs directly. The online Play flow is a chain of callbacks:
 * fetch a public key, set up billing, create a server order, purchase, then upload the purchase
 * for verification. Web channels share one WebView built by initWebView, each with a JSPay bridge
 * exposed to pages as "sdk". Every outcome is reported through the static
 * Payment.PURCHASE_LISTENER, null-checked each time, and most end paths finish the activity.
 */
package com.evvodor.payment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.vending.billing.util.Purchase;
import com.evvodor.Constants;
import com.evvodor.SDKAgent;
import com.evvodor.http.ApiHelper;
import com.evvodor.http.DataResponse;
import com.evvodor.payment.billing.ExternalPayLauncher;
import com.evvodor.payment.billing.GooglePayHelper;
import com.evvodor.payment.callback.PurchaseCallback;
import com.evvodor.payment.dialog.PaymentChannelDialog;
import com.evvodor.payment.web.JSPay;
import com.evvodor.utils.ResUtil;
import com.evvodor.utils.Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PaymentActivity extends AppCompatActivity implements PaymentChannelDialog.OnChannelSelectedListener {
    private static final String TAG = "Payment";
    public static final int PAY_REQUEST_CODE = 99099;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Created in setupGoogleBilling; onActivityResult forwards billing results to its helper, and
     * onDestroy disposes that helper and unregisters its receiver.
     */
    public GooglePayHelper googlePayHelper;

    /**
     * Only ever set as a side effect of buildPayParams; launchGooglePurchase reads it, and in the
     * online flow createOrder has always called buildPayParams first.
     */
    private String productId;
    /**
     * The server's channel list plus one appended "other payments" entry; onChannelSelected
     * indexes into it by the position the user chose.
     */
    List<PaymentChannel> paymentChannels;

    /**
     * Decides how each navigation inside the payment WebView is handled; every branch returns
     * true, so the WebView never loads a URL on its own.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "The webview is going to load url:" + url);
            // sms: links go to the SMS app via ACTION_SENDTO rather than being loaded as a page.
            if (url.startsWith("sms:")) {
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                smsIntent.setData(Uri.parse(url));
                startActivity(smsIntent);
            } else if (url.startsWith("https://web-pay.line.me")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                view.getContext().startActivity(browserIntent);
                return true;
            } else {
                // All other URLs are loaded explicitly in the same WebView, so navigation stays
                // inside the payment screen.
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // progressBar is bound in initWebView before this client is attached, so it is never
            // null here.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and drives the bar while a page loads.
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    };

    /**
     * Builds two query strings from the PAYINFO bundle. The second (for JSPay) stops after
     * currency, and the first adds product, roleId and amount. For example, first is
     * "?appId=A&userId=U&serverId=S&extraInfo=E&operator=v6&currency=C&product=P&roleId=R&amount=1.99".
     * Throws a RuntimeException when the intent carries no PAYINFO bundle.
     */
    private Pair<String, String> buildPayParams() {
        Intent startIntent = getIntent();
        Bundle payInfo = startIntent.getBundleExtra(Constants.Keys.PAYINFO);
        if (payInfo != null) {
            String serverId = payInfo.getString(Constants.Keys.SERVERID);
            productId = payInfo.getString(Constants.Keys.PRODUCT);
            String extraInfo = payInfo.getString(Constants.Keys.EXTRAINFO);
            String roleId = payInfo.getString(Constants.Keys.ROLEID);
            // A Bundle returns 0.0 for a missing float, so a missing amount is sent as "0.0"; a
            // whole amount like 5 is sent as "5.0".
            String amount = String.valueOf(payInfo.getFloat(Constants.Keys.AMOUNT));
            String currency = payInfo.getString("currency");

            StringBuilder params = new StringBuilder("?");
            params.append("appId=" + SDKAgent.appId);
            params.append("&userId=" + SDKAgent.uid);
            params.append("&" + Constants.Keys.SERVERID + "=");
            params.append(serverId);
            params.append("&" + Constants.Keys.EXTRAINFO + "=");
            // extraInfo and productId are URL-encoded, but serverId, roleId and currency are
            // appended raw. URLEncoder.encode throws on null, so both extraInfo and product must
            // be present.
            params.append(URLEncoder.encode(extraInfo));
            params.append("&operator=v6");
            params.append("&currency=").append(currency);
            // The copy leaves params holding only the shorter query, which becomes the second
            // value of the pair.
            StringBuilder rtn = new StringBuilder(params.toString());
            rtn.append("&" + Constants.Keys.PRODUCT + "=");
            rtn.append(URLEncoder.encode(productId));
            rtn.append("&" + Constants.Keys.ROLEID + "=");
            rtn.append(roleId);
            rtn.append("&" + Constants.Keys.AMOUNT + "=");
            rtn.append(amount);
            return Pair.create(rtn.toString(), params.toString());
        } else {
            throw new RuntimeException("payInfo is Null");
        }
    }

    /**
     * Returns the URI path only when the host is exactly "com.evvodor.sdk", for example "/123" for
     * such a link; any other or missing URI yields null.
     */
    private String getSdkPath(Intent i) {
        Uri uri = i.getData();
        if (uri != null && "com.evvodor.sdk".equals(uri.getHost())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * orderId is the URI path with its leading slash. length > 1 requires at least one character
     * after the slash, and substring(1) strips the slash, so "/123" loads result.do?oid=123 while
     * a bare "/" does nothing.
     */
    private void loadResultPage(String orderId) {
        if (orderId.length() > 1) {
            // Builds the layout only when no WebView exists yet, so a deep link arriving through
            // onNewIntent reuses the current page container.
            initWebView(webView == null);
            // The result page gets a bridge with no pay parameters, because nothing here is
            // charged.
            webView.addJavascriptInterface(new JSPay(this, null), "sdk");
            String version = SDKAgent.getSettings().getPaymentVersion();
            String url = ApiHelper.getHost() + version + "/p/result.do?oid=" + orderId.substring(1);
            webView.loadUrl(url);
        }
    }

    /**
     * Fetches the channels for this product and user, then shows them in a PaymentChannelDialog. A
     * network error or a non-100000 code finishes the activity through finishWithError.
     */
    private void loadPayChannels() {
        Bundle payInfo = getIntent().getBundleExtra(Constants.Keys.PAYINFO);
        String productId = payInfo.getString("product");
        Map<String, String> params = ApiHelper.get().assembleCommonParam();
        params.put("userId", SDKAgent.uid);
        params.put("packageName", this.getPackageName());
        params.put("product", productId);
        ApiHelper.get().getRetrofitApi().listPayChannel(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResponse<List<PaymentChannel>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        finishWithError(e.getMessage());
                    }

                    @Override
                    public void onNext(DataResponse<List<PaymentChannel>> payChannelResponse) {
                        // Only code 100000 shows the dialog; any other code finishes with that
                        // code as the error text.
                        if (payChannelResponse.getCode() == 100000) {
                            paymentChannels = payChannelResponse.getData();
                            // The synthetic entry gets payType 3, which onChannelSelected routes
                            // to loadPaymentPage, the full web payment page. It is always the last
                            // item in the list.
                            PaymentChannel othersChannel = new PaymentChannel();
                            othersChannel.setName(getString(R.string.other_payments));
                            othersChannel.setPayType(3);
                            paymentChannels.add(othersChannel);

                            DialogFragment paymentChannelDialog =
                                    PaymentChannelDialog.newInstance(paymentChannels, new PaymentChannelDialog.OnDialogChoiceListener() {
                                        @Override
                                        public void onChoice(DialogInterface dialog, boolean isCancel) {
                                            // Only cancellation is handled here; a choice with
                                            // isCancel false does nothing in this listener.
                                            if (isCancel) {
                                                PaymentActivity.this.finish();
                                                PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                                                if (listener != null) {
                                                    listener.onPurchaseCanceled();
                                                }
                                            }
                                        }
                                    });
                            paymentChannelDialog.show(
                                    PaymentActivity.this.getSupportFragmentManager(), "payChoice");
                        } else {
                            finishWithError("" + payChannelResponse.getCode());
                        }
                    }
                });
    }

    /**
     * Finishes first, then reports error code -1 with the message. The message may be null when it
     * comes from a Throwable without one.
     */
    final void finishWithError(String error) {
        PaymentActivity.this.finish();
        PurchaseCallback listener = Payment.PURCHASE_LISTENER;
        if (listener != null) {
            listener.onPurchaseError(-1, error);
        }
    }

    /**
     * Used to pick the "/wide" variant of the payment page in landscape.
     */
    private boolean isLandscape() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Loads the full web payment page. The URL is host + version + optional "/wide" +
     * "/p/index.do" + the full query + isgp + locale, for example "...&isgp=true&locale=en_US".
     */
    private void loadPaymentPage() {
        initWebView(true);
        String version = SDKAgent.getSettings().getPaymentVersion();
        StringBuilder sb = new StringBuilder(ApiHelper.getHost());
        sb.append(version + (isLandscape() ? "/wide" : "") + "/p/index.do");
        Pair<String, String> payParams = buildPayParams();
        sb.append(payParams.first);
        sb.append("&isgp=").append(Util.hasGP());
        sb.append("&locale=").append(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        // The bridge gets the shorter query without product, role or amount.
        webView.addJavascriptInterface(new JSPay(this, payParams.second), "sdk");
        Log.d(TAG, "payment url:" + sb.toString());
        webView.loadUrl(sb.toString());
    }

    /**
     * Does nothing when present is false. Each call replaces the content view and rebinds webView
     * and progressBar to the new views, so any earlier page is discarded.
     */
    private void initWebView(boolean present) {
        if (!present) {
            return;
        }
        setContentView(R.layout.pay_container);
        webView = (WebView) findViewById(R.id.payment_web);
        progressBar = (ProgressBar) findViewById(R.id.loading_prog);
        ImageView close = (ImageView) findViewById(R.id.close);
        // The close button reports a cancel before finishing.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                if (listener != null) {
                    listener.onPurchaseCanceled();
                }
                PaymentActivity.this.finish();
            }
        });
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // With caching off, every load of the payment or result page goes to the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any ApiHelper call below needs an application context.
        SDKAgent.context = getApplicationContext();
        Intent intent = getIntent();
        // Both extras have defaults: without them the activity shows the channel list and treats
        // Play as offline.
        boolean inflateView = intent.getBooleanExtra("inflateView", true);
        boolean online = intent.getBooleanExtra("online", false);
        if (inflateView) {
            String sdkPath = getSdkPath(getIntent());
            // A deep link back into the SDK shows the order result instead of starting a new
            // payment.
            if (sdkPath != null) {
                loadResultPage(sdkPath);
                return;
            }
            loadPayChannels();
        } else {
            // With "online" set, the server-backed Play flow runs; otherwise the external launcher
            // handles the purchase.
            if (online) {
                fetchGooglePublicKey();
            } else {
                startGooglePurchase();
            }
        }
    }

    /**
     * Hands the PAYINFO bundle to ExternalPayLauncher and maps its TYPE_PAY_RESULT to the
     * listener: RESULT_OK completes, RESULT_CANCELED cancels, and any other value is an error with
     * code -1. The activity finishes after any pay result, but other callback codes leave it open.
     */
    public void startGooglePurchase() {
        // Launch Google Play IAP activity
        Bundle payInfo = getIntent().getBundleExtra(Constants.Keys.PAYINFO);
        ExternalPayLauncher.launch(this, payInfo, new ExternalPayLauncher.LaunchCallback() {
            @Override
            public void onCallback(int code, Object... data) {
                if (code == TYPE_PAY_RESULT) {
                    // data[0] must be an Integer result code; it is unboxed here.
                    int purchaseResult = (int) data[0];
                    switch (purchaseResult) {
                        case AppCompatActivity.RESULT_OK:
                            PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                            if (listener != null) {
                                listener.onPurchaseCompleted();
                            }
                            break;
                        case RESULT_CANCELED:
                            PurchaseCallback listenerCanceled = Payment.PURCHASE_LISTENER;
                            if (listenerCanceled != null) {
                                listenerCanceled.onPurchaseCanceled();
                            }
                            break;
                        default:
                            PurchaseCallback listenerError = Payment.PURCHASE_LISTENER;
                            if (listenerError != null) {
                                listenerError.onPurchaseError(-1, "Can't complete the google play iap.");
                            }
                    }
                    PaymentActivity.this.finish();
                }
            }
        });
    }

    /**
     * Shows a loading dialog and asks the server for the Play public key. A readable JSON body
     * with code 100000 passes data.google to setupGoogleBilling. Any other code is reported as the
     * error code, and an unreadable body as -1.
     */
    public void fetchGooglePublicKey() {
        Log.d(TAG, "Starting iap...");
        final ProgressDialog progressDialog = ProgressDialog.show(PaymentActivity.this,
                "", ResUtil.getString(PaymentActivity.this, "loading"));
        Map<String, String> params = ApiHelper.get().assembleCommonParam();
        ApiHelper.get().getRetrofitApi().getGPKey(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        progressDialog.cancel();

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.cancel();
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // Stays null when the body can't be read or isn't JSON, which leads to the
                        // -1 error branch.
                        JSONObject gpKeyJO = null;
                        try {
                            gpKeyJO = new JSONObject(responseBody.string());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (gpKeyJO != null) {
                            Log.d(TAG, "getGpKey==>" + gpKeyJO.toString());
                            int resCode = gpKeyJO.optInt(Constants.Keys.CODE);
                            if (resCode == 100000) {
                                String googlePublicKey = gpKeyJO.optJSONObject("data")
                                        .optString("google");
                                setupGoogleBilling(googlePublicKey);
                            } else {
                                Log.d(TAG, "response code:" + resCode);
                                PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                                if (listener != null) {
                                    listener.onPurchaseError(resCode, "Can't fetch the google pubkey from Nimbus.");
                                }
                            }
                        } else {
                            PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                            if (listener != null) {
                                listener.onPurchaseError(-1, "Can't fetch the google pubkey from Nimbus.");
                            }
                        }
                    }
                });
    }

    /**
     * Creates the billing helper with the fetched key. On successful setup it creates a server
     * order with webVer "4". On failure it shows a toast, reports -1 and finishes.
     */
    public void setupGoogleBilling(String googlePubKey) {
        final ProgressDialog progressDialog = ProgressDialog.show(PaymentActivity.this,
                "", ResUtil.getString(PaymentActivity.this, "loading"));
        googlePayHelper = new GooglePayHelper(this, googlePubKey);
        googlePayHelper.setup(new GooglePayHelper.SetupListener() {
            @Override
            public void onSetupFinish() {
                progressDialog.dismiss();
                createOrder("4");
            }

            @Override
            public void onSetupError() {
                Toast.makeText(PaymentActivity.this,
                        ResUtil.getString(getApplicationContext(), "pay_error"),
                        Toast.LENGTH_SHORT)
                        .show();
                progressDialog.dismiss();
                // Notify finish with an error code
                PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                if (listener != null) {
                    listener.onPurchaseError(-1, "Can't complete purchasing flow with Goolge Play.");
                }
                PaymentActivity.this.finish();
            }
        });
    }

    /**
     * Runs the Play purchase for the server orderId and the productId field. On success it starts
     * server verification and reports completion at once, without waiting for the verification
     * response. Failure and cancel are reported but do not finish the activity here.
     */
    public void launchGooglePurchase(final String orderId) {
        googlePayHelper.purchase(orderId, productId, new GooglePayHelper.PurchaseListener() {
            @Override
            public void onPurchaseSucced(Purchase purchase) {
                verifyPurchase(purchase, orderId);
                PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                if (listener != null) {
                    listener.onPurchaseCompleted();
                }
            }

            @Override
            public void onPurchaseFailed() {
                PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                if (listener != null) {
                    listener.onPurchaseError(-1, "Can't complete purchasing flow with Goolge Play.");
                }
            }

            @Override
            public void onPurchaseCanceled() {
                PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                if (listener != null) {
                    listener.onPurchaseCanceled();
                }
            }
        });
    }

    /**
     * Turns the full pay query plus payType, the sub gateway id, webVer and "from" into a map. For
     * example, "?appId=A&userId=U&...&webVer=4&from=android" loses its "?" and splits into
     * {appId:A, userId:U, ..., webVer:4, from:android}. Values keep the URL encoding that
     * buildPayParams applied.
     */
    public void createOrder(String webVer) {
        final ProgressDialog progressDialog = ProgressDialog.show(PaymentActivity.this,
                "", ResUtil.getString(PaymentActivity.this, "loading"));
        StringBuilder builder = new StringBuilder(buildPayParams().first);
        // The trailing "&" separates payType from the SUB_PAYGATE_ID pair appended next.
        builder.append("&payType=Google&");
        builder.append(Constants.Keys.SUB_PAYGATE_ID).append("=").append(1003000);
        builder.append("&webVer=").append(webVer);
        builder.append("&from=").append("android");
        String[] params = builder.toString().replace("?", "").split("&");
        Map<String, String> paramsGmpId = new HashMap<>();
        for (String p : params) {
            String[] item = p.split("=");
            String key = item[0];
            // A pair such as "currency=" splits into just ["currency"], so it maps to an empty
            // string instead of failing.
            paramsGmpId.put(key, (item.length>1?item[1]:""));
        }
        ApiHelper.get().getRetrofitApi().generateOrder(paramsGmpId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        Log.e(TAG, "Error generating order. "+e.getMessage());
                        PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                        if (listener != null) {
                            listener.onPurchaseError(-1, "Fetching Nimbus orderId has error");
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if (responseBody != null) {
                            Log.i(TAG, "generate order response:" + responseBody);
                            JSONObject response = null;
                            try {
                                response = new JSONObject(responseBody.string());
                                // On code 100000 the orderId from data starts the purchase, and
                                // the return skips the error report below.
                                if (response.optInt("code") == 100000) {
                                    JSONObject orderInfo = response.optJSONObject("data");
                                    String serverOrderId = orderInfo.optString("orderId");

                                    Log.i(TAG, "Fetching Nimbus orderId finished,launching GP purchase.");
                                    // Launch GP IAB
                                    launchGooglePurchase(serverOrderId);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Reached on a non-100000 code or on a read or parse failure. The
                            // server code is passed when the JSON parsed; otherwise -1.
                            PurchaseCallback listener = Payment.PURCHASE_LISTENER;
                            if (listener != null) {
                                listener.onPurchaseError(response != null ? response.optInt("code") : -1,
                                        "Fetching Nimbus orderId has error");
                            }
                        }
                    }
                });
    }

    /**
     * Uploads the purchase's original JSON and signature with the common parameters. The response
     * body is not inspected: any response loads the result page when a WebView exists, or finishes
     * the activity otherwise.
     */
    public void verifyPurchase(Purchase purchase, final String orderId) {
        // Upload the purchase and verify the payload
        final ProgressDialog progressDialog = ProgressDialog.show(PaymentActivity.this,
                "", ResUtil.getString(PaymentActivity.this, "loading"));
        Map<String, String> params = ApiHelper.get().assembleCommonParam();
        params.put("purchase", purchase.getOriginalJson());
        params.put("sig", purchase.getSignature());
        ApiHelper.get().getRetrofitApi().veriGPPayload(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        progressDialog.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.cancel();
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        if (webView != null) {
                            // Load result page
                            webView.loadUrl(ApiHelper.getHost() + "/v2/p/result.do?oid=" + orderId);
                        } else {
                            PaymentActivity.this.finish();
                        }
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String sdkPath = getSdkPath(intent);
        if (sdkPath != null) {
            loadResultPage(sdkPath);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The external launcher gets the first chance at every result; anything it claims stops
        // here.
        if (ExternalPayLauncher.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Without a billing helper the result is dropped, and super is not called either.
        if (googlePayHelper == null || googlePayHelper.helper == null) {
            return;
        }
        // Pass on the activity result to the helper for handling
        if (!googlePayHelper.helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Cancel call back
        if (!(webView != null && webView.canGoBack())) {
            PurchaseCallback listener = Payment.PURCHASE_LISTENER;
            if (listener != null) {
                listener.onPurchaseCanceled();
            }
            super.onBackPressed();
        } else {
            webView.goBack();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (googlePayHelper != null) {

            if (googlePayHelper.helper != null) {
                googlePayHelper.helper.dispose();
                googlePayHelper.helper = null;
            }

            if (googlePayHelper.broadcastReceiver != null) {
                unregisterReceiver(googlePayHelper.broadcastReceiver);
                googlePayHelper.broadcastReceiver = null;
            }
            googlePayHelper = null;
        }

    }

    @Override
    public void onChannelSelected(int which) {
        if (paymentChannels == null || paymentChannels.size() <= which) return;
        PaymentChannel paymentChannel = paymentChannels.get(which);
        int payType = paymentChannel.getPayType();
        switch (payType) {
            // Google Play
            case 1: {
                // Online channels use the server-key flow; offline ones go through the external
                // payment app.
                if (paymentChannel.isOnline()) {
                    fetchGooglePublicKey();
                } else {
                    // The target package is set on the static field first, because neither
                    // isPaymentAppInstalled nor startGooglePurchase takes a package argument.
                    ExternalPayLauncher.targetPackage = paymentChannel.getPackageName();
                    if (ExternalPayLauncher.isPaymentAppInstalled(getApplicationContext())) {
                        this.startGooglePurchase();
                    } else {
                        // If the payment app is missing, a dialog offers to open the market. A
                        // cancel is reported immediately, while the activity stays open behind the
                        // dialog.
                        final Dialog dialog = new Dialog(this,
                                R.style.NotesDialog);
                        dialog.setContentView(R.layout.dialog_external_package);
                        dialog.findViewById(R.id.launch).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ExternalPayLauncher.openMarket(PaymentActivity.this);
                                        dialog.cancel();
                                    }
                                }
                        );
                        dialog.show();
                        PurchaseCallback callback = Payment.PURCHASE_LISTENER;
                        if (callback != null) {
                            callback.onPurchaseCanceled();
                        }
                    }
                }
                break;
            }
            // Pay page url fetched from the server
            case 2: {
                // Reads the pay bundle with literal key names and asks the server for a payment
                // URL for this channel's sub gateway.
                Bundle bundle = getIntent().getBundleExtra(Constants.Keys.PAYINFO);
                String extraInfo = bundle.getString("extraInfo");
                String product = bundle.getString("product");
                String serverId = bundle.getString("serverId");
                String roleId = bundle.getString("roleId");

                Map<String, String> params = ApiHelper.get().assembleCommonParam();
                params.put("userId", SDKAgent.uid);
                params.put("subPayGateId", paymentChannel.getSubPayGateId());
                params.put("extraInfo", extraInfo);
                params.put("product", product);
                params.put("serverId", serverId);
                params.put("roleId", roleId);
                ApiHelper.get().getRetrofitApi().fetchPayUrl(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ResponseBody>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                PaymentActivity.this.finishWithError(e.getMessage());
                            }

                            @Override
                            public void onNext(ResponseBody responseBody) {
                                try {
                                    String res = responseBody.string();
                                    JSONObject json = new JSONObject(res);
                                    int code = json.optInt("code");
                                    // On code 100000 a fresh WebView loads the returned top-level
                                    // "url" with a bridge that has no pay parameters.
                                    if (100000 == code) {
                                        // Load pay page
                                        String payUrl = json.optString("url");
                                        initWebView(true);
                                        webView.addJavascriptInterface(new JSPay(PaymentActivity.this, null), "sdk");
                                        Log.d(TAG, "payment url:" + payUrl);
                                        webView.loadUrl(payUrl);
                                    } else {
                                        // Any other code finishes with the raw response body as
                                        // the error message.
                                        PaymentActivity.this.finishWithError(res);
                                    }
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                    PaymentActivity.this.finishWithError(e.getMessage());
                                }
                            }
                        });
                break;
            }
            // Other payments: the web payment page
            case 3:
                // Reached through the "other payments" entry appended in loadPayChannels.
                loadPaymentPage();
                break;
            // Unknown pay types do nothing and report nothing to the listener.
            default:
                break;
        }
    }
}
