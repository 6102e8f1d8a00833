/*
 * Keeps two maps keyed by SKU, one of purchases and one of item details. They are filled through
 * the package-private add methods and read through lookups and list copies. Adding a second entry
 * with the same SKU replaces the first, so each map holds at most one value per SKU.
 */
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 代表一个可销售项目的清单，以及一个可销售项目的订单
 */
public class Inventory {
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Inventory() {
    }

    /**
     * 返回指定商品的购买信息
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * 返回指定产品id的详细信息
     * @param sku 获取详细信息的产品id
     * @return 对应的SkuDetails，不存在时为null
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    /**
     * 查询是否存在详细信息
     * @param sku 要查询的产品id
     */
    public boolean hasDetails(String sku) {
        return skuDetailsMap.containsKey(sku);
    }

    /**
     * 查询是否已购买
     */
    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    /**
     * 擦除某一个商品的购买信息
     */
    public void erasePurchase(String sku) {
        // Erasing a SKU that is not present does nothing.
        if (purchaseMap.containsKey(sku)) purchaseMap.remove(sku);
    }

    /**
     * 返回所有商品列表
     * @return a list of all known SKUs.
     */
    List<String> getAllSkus() {
        // Built from the details map only, so a SKU that has a purchase but no details is not
        // listed.
        return new ArrayList(skuDetailsMap.keySet());
    }

    //返回所有这个类型的sku，就是按照类型获取商品列表
    List<String> getSkusOfType(String itemType) {
        List<String> result = new ArrayList<String>();
        for (SkuDetails d : skuDetailsMap.values()) {
            // The type is matched exactly with equals, and the order follows HashMap iteration and
            // is not fixed.
            if (d.getType().equals(itemType)) result.add(d.getSku());
        }
        return result;
    }
    //返回所有已购买商品的列表
    public List<Purchase> getAllPurchases() {
        // Returns a new list, so changing it leaves the map untouched, though the Purchase objects
        // themselves are shared.
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    //返回所有商品详情列表
    public List<SkuDetails> getAllSkuDetails(){
        return new ArrayList(skuDetailsMap.values());
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getSku(), d);
    }
}
