package com.evvodor.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the SDK's payment server, which can't be had here: an HTTP server on the loopback
 * address (okhttp3 mockwebserver) answering the eight calls of ApiHelper.RetrofitApi from the form
 * it is sent and its own state, with code 100000 for success. It creates and remembers orders but
 * never marks one paid. Its Google Play key is the public half of a key pair whose private half
 * is dropped at once, so no purchase signature passes the check against it.
 */
public class PaymentServer extends Dispatcher {
    /** checkPackage's answers. */
    public boolean online;
    public String packageName = "com.example.billing";
    /** isShowPayWin's answer; null leaves the field out. */
    public Boolean showPayWin;
    /** listPayChannel's answer. */
    public final JSONArray channels = new JSONArray();
    /** A code other than 100000 that a call answers with, by the call's name. */
    public final Map<String, Integer> errorCodes = new HashMap<>();
    /** The calls that fail with HTTP 503, by name. */
    public final Set<String> down = new HashSet<>();
    /** The orders created, by id, with the form that created each. */
    public final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    public final String publicKey;
    private final MockWebServer server = new MockWebServer();

    public PaymentServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** The address to give ApiHelper.setHost, with no slash at its end. */
    public String host() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void addChannel(String name, int payType, boolean online, String packageName, String subPayGateId)
            throws JSONException {
        channels.put(new JSONObject().put("name", name).put("payType", payType).put("online", online)
                .put("packageName", packageName).put("subPayGateId", subPayGateId));
    }

    /** The form of the next request the server received. */
    public Map<String, String> takeForm(String call) throws Exception {
        RecordedRequest request;
        do {
            request = server.takeRequest();
        } while (!request.getPath().endsWith("/" + call));
        return form(request);
    }

    public void stop() throws Exception {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String call = request.getPath().substring(request.getPath().lastIndexOf('/') + 1);
        if (down.contains(call)) return new MockResponse().setResponseCode(503);
        try {
            Map<String, String> form = form(request);
            Integer code = errorCodes.get(call);
            JSONObject body = new JSONObject().put("code", code != null ? code : 100000);
            switch (call) {
                case "isShowPayWin":
                    body.putOpt("isShowPayWin", showPayWin);
                    break;
                case "checkPackage":
                    body.put("isOnline", online).put("packageName", packageName);
                    break;
                case "listPayChannel":
                    body.put("data", new JSONArray(channels.toString()));
                    break;
                case "getGPKey":
                    body.put("data", new JSONObject().put("google", publicKey));
                    break;
                case "generateOrder":
                case "generateExternalOrder":
                    String orderId = "order-" + (orders.size() + 1);
                    orders.put(orderId, form);
                    body.put("data", new JSONObject().put("orderId", orderId)
                            .put("payKitProductId", "paykit." + form.get("product")));
                    break;
                case "fetchPayUrl":
                    body.put("url", host() + "/pay/page?subPayGateId=" + form.get("subPayGateId"));
                    break;
                case "veriGPPayload":
                    body.put("valid", verify(form.get("purchase"), form.get("sig")));
                    break;
                default:
                    return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setBody(body.toString());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private boolean verify(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
