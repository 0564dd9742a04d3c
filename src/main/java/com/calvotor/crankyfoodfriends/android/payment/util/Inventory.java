/*
 * Holds the purchases and SKU details that IabHelper gathers, each keyed by SKU and kept in
 * insertion order. Only classes in this package can create one.
 */
package com.calvotor.crankyfoodfriends.android.payment.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品情報と購入済みアイテムの一覧
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    Inventory() {}

    /**
     * Returns the map's live entry set, in the order the details were added.
     */
    public Set<Map.Entry<String, SkuDetails>> getSkuDetailsEntries() { return mSkuMap.entrySet(); }

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    /**
     * A later purchase with the same SKU replaces the earlier one.
     */
    public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }

    /**
     * Returns a new list, so a caller changing it does not change the inventory.
     */
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

    List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
}
