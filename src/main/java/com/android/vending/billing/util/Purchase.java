/*
 * Holds one purchase as Google Play sent it: the raw JSON, its signature, and the product id and
 * token read from that JSON. The JSON must parse as an object, or the constructor throws
 * JSONException.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代表一次应用内购买：Google Play发来的购买数据及其签名
 */
public class Purchase {
    String itemType;
    String sku;
    String token;
    String originalJson;
    String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        // optString gives an empty string for a missing field, so a purchase without a token
        // reaches consume with an empty one.
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    /** 购买数据，与Google Play发来的一字不差 */
    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
