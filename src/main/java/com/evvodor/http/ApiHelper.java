/*
 * Builds the Retrofit client for the payment server and gives every call its common form
 * parameters. setHost must run before getRetrofitApi is used, since api stays null until then;
 * calling it again replaces the client for all callers. Each call is a form POST whose reply comes
 * as an RxJava Observable, and listPayChannel's reply is parsed by Gson into a DataResponse of
 * channels.
 */
package com.evvodor.http;

import com.evvodor.SDKAgent;
import com.evvodor.payment.PaymentChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * The SDK's payment server. The order calls get their maps from a query string whose values are
 * already URL-encoded, so they send them as they are. Its address is a setting: the game app
 * sets it with setHost.
 */
public class ApiHelper {
    /**
     * The instance holds no state of its own; host and api are static, so every caller sees the
     * last setHost.
     */
    private static final ApiHelper INSTANCE = new ApiHelper();
    private static String host;
    private static RetrofitApi api;

    public interface RetrofitApi {
        @FormUrlEncoded
        @POST("pay/isShowPayWin")
        Observable<ResponseBody> isShowPayWin(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("pay/getGPKey")
        Observable<ResponseBody> getGPKey(@FieldMap Map<String, String> params);

        /**
         * encoded = true sends the map's values without encoding them again; the calls without it
         * encode their values themselves.
         */
        @FormUrlEncoded
        @POST("pay/generateOrder")
        Observable<ResponseBody> generateOrder(@FieldMap(encoded = true) Map<String, String> params);

        @FormUrlEncoded
        @POST("pay/veriGPPayload")
        Observable<ResponseBody> veriGPPayload(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("pay/fetchPayUrl")
        Observable<ResponseBody> fetchPayUrl(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("pay/checkPackage")
        Observable<ResponseBody> checkPackage(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("pay/generateExternalOrder")
        Observable<ResponseBody> generateExternalOrder(@FieldMap(encoded = true) Map<String, String> params);

        @FormUrlEncoded
        @POST("pay/listPayChannel")
        Observable<DataResponse<List<PaymentChannel>>> listPayChannel(@FieldMap Map<String, String> params);
    }

    public static ApiHelper get() {
        return INSTANCE;
    }

    /** The server's address, with no slash at its end. */
    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        ApiHelper.host = host;
        // The trailing slash lets the relative paths above resolve under the host; a host of H
        // gives H/pay/getGPKey.
        api = new Retrofit.Builder()
                .baseUrl(host + "/")
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RetrofitApi.class);
    }

    public RetrofitApi getRetrofitApi() {
        return api;
    }

    /** A new map of the parameters that every call sends. */
    public Map<String, String> assembleCommonParam() {
        // A fresh map on every call, so callers may add their own keys without touching other
        // requests.
        Map<String, String> params = new HashMap<>();
        params.put("appId", SDKAgent.appId);
        params.put("channelId", SDKAgent.channelId);
        params.put("sdk_ver", SDKAgent.VERSION);
        return params;
    }
}
