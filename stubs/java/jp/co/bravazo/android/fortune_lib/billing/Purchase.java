/*
 * Stand-in for the Google Play in-app billing helper's purchase (not served by a registry here):
 * the purchase data JSON as the store signs it, and its signature.
 */
package jp.co.bravazo.android.fortune_lib.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
