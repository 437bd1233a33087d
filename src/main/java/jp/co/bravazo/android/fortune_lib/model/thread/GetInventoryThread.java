/*
 * Asks the billing client for the inventory on a worker thread, including the one extra SKU given
 * by kakinId. The resulting Inventory is posted to the listener on the main thread. The billing
 * client is held weakly: if it has been collected, no query runs and the listener is never called.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.billing.BillingClient;
import jp.co.bravazo.android.fortune_lib.billing.Inventory;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;

/**
 * アイテム取得スレッド
 *
 * (購入済みアイテムを取得する。)
 */
public class GetInventoryThread extends Thread {

    private static final String TAG = GetInventoryThread.class.getSimpleName();

    private WeakReference<BillingClient> client;
    private String kakinId;
    private WeakReference<OnGetInventoryListener> listener;
    private Handler uiHandler;

    /**
     * コンストラクタ
     * @param client アイテム管理クライアント
     * @param kakinId kakinのID
     * @param listener 購入アイテムを取得後のリスナー
     */
    public GetInventoryThread(BillingClient client, String kakinId, OnGetInventoryListener listener) {
        this.client = new WeakReference<>(client);
        this.kakinId = kakinId;
        this.listener = new WeakReference<>(listener);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();

        String METHOD_TAG = TAG.concat("#run");
        DebugLogger.d(METHOD_TAG, "start run");

        BillingClient client = this.client.get();

        if (client != null) {

            // Pauses the worker for 450 ms before the query. The UI thread is not blocked by this.
            Utility.sleep(450L);

            // A one-element list holding only kakinId, passed to getInventory as the additional
            // SKU to look up.
            List<String> additionalSkuList = new ArrayList<>(1);
            additionalSkuList.add(kakinId);

            Inventory inv = client.getInventory(additionalSkuList);
            DebugLogger.i(METHOD_TAG, "inventory = ", StringUtility.inventoryToString(inv));

            postResult(inv);
        }

        DebugLogger.d(METHOD_TAG, "end run");
    }
    
    /**
     * Posts the inventory exactly as getInventory returned it. Nothing is posted when the listener
     * has been collected.
     */
    private void postResult(final Inventory inv) {
        final OnGetInventoryListener l = listener.get();
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onGetInventoryFinish(inv);
                }
            });
        }
    }

    /**
     * 購入済みアイテム取得完了後のリスナー
     *
     */
    public interface OnGetInventoryListener {
        /**
         * 購入済みアイテム取得完了時のコールバック
         * @param inv 購入したアイテム
         */
        void onGetInventoryFinish(Inventory inv);
    }

}
