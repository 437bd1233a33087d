/*
 * Plain holder for one purchase receipt and the user it belongs to. Every field starts as null and
 * is set only through its setter, with no checks on the values.
 */
package jp.co.bravazo.android.fortune_lib.json;

/**
 * 購入レシートのBean
 */
public class PurchaseReceiptBean {
    // 占い結果ID
    private String fortuneResultId;
    // 署名
    private String signature;
    // 購入情報のJSON文字列
    private String originalJson;
    // ユーザーID
    private String userId;
    // ユーザートークン
    private String userToken;

    public String getFortuneResultId() {
        return fortuneResultId;
    }

    public void setFortuneResultId(String fortuneResultId) {
        this.fortuneResultId = fortuneResultId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Stores the JSON text of the purchase as given; it is not parsed here.
     */
    public String getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }
}
