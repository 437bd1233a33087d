/*
 * Stand-in for the Yahoo MobileInsight SDK's purchased items (not served by a registry here).
 */
package jp.co.yahoo.android.mobileinsight.defaultevent;

public class MIEventItems {
    private final String id;
    private final int price;
    private final int quantity;

    public MIEventItems(String id, int price, int quantity) {
        this.id = id;
        this.price = price;
        this.quantity = quantity;
    }

    public String getId() {
        return id;
    }
}
