/*
 * Stand-in for the Google Play in-app billing helper's inventory (not served by a registry here):
 * the item details and the owned purchases that a query found.
 */
package jp.co.bravazo.android.fortune_lib.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    @Override
    public String toString() {
        return "Inventory{skus=" + skuMap.values() + ", purchases=" + purchaseMap.values() + "}";
    }
}
