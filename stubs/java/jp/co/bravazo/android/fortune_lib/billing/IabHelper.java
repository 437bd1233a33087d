/*
 * Stand-in for the Google Play in-app billing helper and the Play store behind it (neither is
 * served by a registry here). Setup succeeds; a query gives the details of the items in CATALOG
 * (the paid menus of the server replacement's menu data) and the items owned; a purchase is
 * answered by the store, which answers unpaid ("user cancelled", -1005) unless another answer is
 * plugged in with setStoreAnswer; an item bought and not consumed is owned, and buying it again
 * answers 7 ("already owned").
 */
package jp.co.bravazo.android.fortune_lib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** The items on sale: SKU and price text. */
    public static final Map<String, String> CATALOG;
    static {
        Map<String, String> catalog = new LinkedHashMap<String, String>();
        catalog.put("ipob00_renai_01", "￥360");
        catalog.put("ipob00_aisyo_01", "￥480");
        catalog.put("ipob00_jinsei_01", "￥600");
        CATALOG = Collections.unmodifiableMap(catalog);
    }

    /** How the store answers a purchase: the purchase made, or null when nothing was paid. */
    public interface StoreAnswer {
        Purchase purchase(String sku, String developerPayload);
    }

    private static StoreAnswer storeAnswer;
    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Plugs in another store answer; null puts back the unpaid one. */
    public static synchronized void setStoreAnswer(StoreAnswer answer) {
        storeAnswer = answer;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus) throws IabException {
        checkNotDisposed();
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (Purchase purchase : owned.values()) {
                inventory.addPurchase(purchase);
            }
        }
        if (querySkuDetails && moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                if (CATALOG.containsKey(sku)) {
                    inventory.addSkuDetails(new SkuDetails(sku, CATALOG.get(sku)));
                }
            }
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        IabResult result;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (owned.containsKey(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned");
            } else {
                purchase = storeAnswer == null ? null : storeAnswer.purchase(sku, extraData);
                if (purchase == null) {
                    result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
                } else {
                    owned.put(sku, purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, requestCode, listener, extraData);
    }

    /** The store answers at once, so no activity result is left to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consume(Purchase purchase) throws IabException {
        synchronized (IabHelper.class) {
            if (owned.remove(purchase.getSku()) == null) {
                throw new IabException(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
            }
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        try {
            consume(purchase);
        } catch (IabException e) {
            result = e.getResult();
        }
        listener.onConsumeFinished(purchase, result);
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
