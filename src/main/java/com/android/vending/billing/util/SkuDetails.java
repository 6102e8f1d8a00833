/*
 * Pairs an item type with a sku; Inventory keeps these apart from purchases, so erasing a purchase
 * leaves its details.
 */
package com.android.vending.billing.util;

/**
 * 一个可销售商品的详细信息
 */
public class SkuDetails {
    private final String itemType;
    private final String sku;

    public SkuDetails(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return itemType;
    }
}
