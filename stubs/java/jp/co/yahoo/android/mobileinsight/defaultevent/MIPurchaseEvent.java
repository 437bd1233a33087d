/*
 * Stand-in for the Yahoo MobileInsight SDK's purchase event (not served by a registry here).
 */
package jp.co.yahoo.android.mobileinsight.defaultevent;

import jp.co.yahoo.android.mobileinsight.MICurrency;

public class MIPurchaseEvent {
    private final MICurrency currency;
    private final MIEventItems items;
    private boolean newCustomer;
    private String in;
    private String out;
    private String id;

    public MIPurchaseEvent(MICurrency currency, MIEventItems items) {
        this.currency = currency;
        this.items = items;
    }

    public MIEventItems getItems() {
        return items;
    }

    public void setNewCustomer(boolean newCustomer) {
        this.newCustomer = newCustomer;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public void setOut(String out) {
        this.out = out;
    }

    public void setId(String id) {
        this.id = id;
    }
}
