/*
 * Re-sends every receipt saved for a user to the server on a worker thread. It then hands the main
 * thread two lists, one of receipts that were sent without error and one of receipts whose send
 * raised a server exception. The thread only reads the saved receipts and deletes none of them
 * itself.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.json.PurchaseReceiptBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.FortuneUtility;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;

/**
 * 保存済みレシートの再送信を行う為のthread
 */

public class ResendReceiptThread extends Thread {

    /**
     * レシートリトライ完了時に呼ばれるリスナー
     */
    public interface OnResendReceiptFinishListener {
        /**
         * レシートの送信完了時に呼ばれる<br>
         * @param sendSuccess 送信に成功したリスト
         * @param sendFailures 送信に失敗したリスト
         */
        void onResendReceiptFinish(List<PurchaseReceiptBean> sendSuccess, List<PurchaseReceiptBean> sendFailures);
    }

    private static final String TAG = ResendReceiptThread.class.getSimpleName();

    private WeakReference<OnResendReceiptFinishListener> listener;

    /**
     * Weak, so a collected context yields two empty lists instead of any server calls.
     */
    private WeakReference<Context> context;
    private UserJsonBean user;
    private Handler uiHandler;

    public ResendReceiptThread(Context context, UserJsonBean user, OnResendReceiptFinishListener listener) {
        this.context = new WeakReference<Context>(context);
        this.user = user;
        this.listener = new WeakReference<OnResendReceiptFinishListener>(listener);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        final String logTag = TAG.concat("#run");
        DebugLogger.d(logTag, "start run");

        Context context = this.context.get();

        List<PurchaseReceiptBean> sendFailures = new ArrayList<PurchaseReceiptBean>();
        List<PurchaseReceiptBean> sendSuccess = new ArrayList<PurchaseReceiptBean>();

        if(context != null) {
            // 保存したレシートを読み込む
            List<PurchaseReceiptBean> receiptlist = FortuneUtility.loadPurchaseReceipts(context, user);
            for (PurchaseReceiptBean receipt : receiptlist) {
                // レシートの送信
                try {
                    // A receipt counts as sent whenever no BravazoServerException is thrown;
                    // unlike PurchaseFinishedWorkerThread, this path does not consult the boolean
                    // that registerReceipt returns.
                    FortuneUtility.registerReceipt(context, receipt);

                    sendSuccess.add(receipt);

                } catch (BravazoServerException e) {
                    e.printStackTrace();
                    sendFailures.add(receipt);
                }
            }
        }

        // Posted even when the context was collected, so a reachable listener always gets a
        // callback, possibly with both lists empty.
        postResult(sendSuccess, sendFailures);

        DebugLogger.d(logTag, "end run");
    }

    private void postResult(final List<PurchaseReceiptBean> sendSuccess, final List<PurchaseReceiptBean> sendFailures) {
        // Both lists are complete before posting and are not touched by this thread afterwards, so
        // the main thread reads them alone.
        final OnResendReceiptFinishListener listener = this.listener.get();
        if(listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResendReceiptFinish(sendSuccess, sendFailures);
                }
            });
        }
    }
}
