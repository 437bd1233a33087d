/*
 * Stand-in for the Google Play in-app billing helper's item details (not served by a registry
 * here).
 */
package jp.co.bravazo.android.fortune_lib.billing;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price;
    }
}
