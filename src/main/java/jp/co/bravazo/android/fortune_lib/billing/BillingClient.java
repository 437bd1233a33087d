/*
 * Wraps an IabHelper for a single activity, which it holds only through a weak reference. The
 * constructor creates the helper and starts its asynchronous setup at once. The setup outcome
 * arrives in onIabSetupFinishedListener, which passes failures to the optional
 * OnSetupErrorListener. The purchase, consume and inventory methods delegate to the helper. The
 * inventory queries catch failures and return null instead. disponse releases the helper and the
 * activity reference, so it must be the last call on the client.
 */
package jp.co.bravazo.android.fortune_lib.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.billing.IabHelper.IabAsyncInProgressException;
import jp.co.bravazo.android.fortune_lib.billing.IabHelper.OnConsumeFinishedListener;
import jp.co.bravazo.android.fortune_lib.billing.IabHelper.OnIabPurchaseFinishedListener;
import jp.co.bravazo.android.fortune_lib.billing.IabHelper.OnIabSetupFinishedListener;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;

/**
 * BillingClient<br>
 * iabHelperをwrapします。<br><br>
 *
 * 大体のエラーの場合はActivityで対処できないので処理せずwarningとしてだす。
 *
 */
public class BillingClient {
    private static final String TAG = BillingClient.class.getSimpleName();

    /** 利用するIabHelper */
    private IabHelper iabHelper;

    /** 親Activity */
    private WeakReference<Activity> activity;

    /** GooglePlayのライセンスキー */
    private final String GOOGLE_PLAY_LICENSE_KEY;

    /** Iapセットアップ中のエラーが発生した時に呼び出されるリスナー */
    private OnSetupErrorListener onSetupErrorListener;

    /** Iapコンストラクタ */
    public BillingClient(Activity activity, String googlePlayLicenseKey, OnSetupErrorListener setupOnErrorListener){
        // A weak reference lets the activity be garbage-collected while the client is alive. Later
        // activity.get() calls can therefore return null.
        this.activity = new WeakReference<Activity>(activity);
        GOOGLE_PLAY_LICENSE_KEY = googlePlayLicenseKey;
        this.onSetupErrorListener = setupOnErrorListener;

        // init runs as the last step so the key and error listener are already set. The setup
        // listener field is initialised before the constructor body runs, so it is not null when
        // init passes it.
        init();
    }

    /** セットアップエラーの時のリスナー */
    public interface OnSetupErrorListener {
        /**
         * <p>
         * セットアップ中にエラーが出ました。<br>
         * 購入がキャンセルされた場合はこのメソットは呼び出されません。<br></p>
         * @param result セットアップ結果。
         */
        public void onSetupError(IabResult result);
    }


    /**
     *  セットアップのリスナー
     */
    private OnIabSetupFinishedListener onIabSetupFinishedListener = new OnIabSetupFinishedListener() {

        @Override
        public void onIabSetupFinished(IabResult result) {
            final String LOCAL_TAG = TAG + "#onIabSetupFinished";
            DebugLogger.d(LOCAL_TAG, "start");
            // The error branch runs when setup failed or when the helper has been set to null by
            // disponse before setup finished. In the second case the listener may receive a
            // successful result.
            if (!(result.isSuccess() && iabHelper != null)) {
                // 失敗ログ

                /* セットアップ失敗 */
                if (!result.isSuccess()) {
                    Log.e(LOCAL_TAG, "購入セットアップ失敗");
                    Log.e(LOCAL_TAG, result.toString());
                }
                if (iabHelper == null) {
                    Log.e(LOCAL_TAG, "IabHelper is null");
                }

                /* リスナーに通知 */
                if (onSetupErrorListener != null) {
                    onSetupErrorListener.onSetupError(result);
                }
            } else {
                /* セットアップ成功 */
                DebugLogger.d(LOCAL_TAG, "IabHelper setup finish");
            }
            DebugLogger.d(LOCAL_TAG, "end");

        }
    };

    /** 初期処理 */
    private void init() {
        // インスタンス作成
        iabHelper = new IabHelper(activity.get(), GOOGLE_PLAY_LICENSE_KEY);
        iabHelper.enableDebugLogging(false);
        // Setup is asynchronous, and calls made before it finishes reach a helper that is not yet
        // set up.
        iabHelper.startSetup(onIabSetupFinishedListener);
    }


    // ----------------------------------------------------
    // IabHelper ラップメソット
    // ----------------------------------------------------
    /**
     * 消費します。
     * @param itemInfo
     * @throws IabException
     */
    public void consume(Purchase itemInfo) throws IabException{
        BilingUtility.consume(iabHelper, itemInfo);
    }

    /**
     * 消費処理を行います。
     * @param itemInfo
     * @param onConsumeFinishedListener
     * @throws IabAsyncInProgressException
     */
    public void consumeAsync(Purchase itemInfo, OnConsumeFinishedListener onConsumeFinishedListener) throws IabAsyncInProgressException{
        iabHelper.consumeAsync(itemInfo, onConsumeFinishedListener);
    }

    /** 処理を終了します */
    public void disponse(){
        try {
            // Setting the helper to null after disposing makes a second disponse skip the helper.
            if (iabHelper != null) {
                iabHelper.dispose();
                iabHelper = null;
            }
            /* Activityの参照を解放 */
            {
                Activity act = activity.get();
                if (act != null) {
                    // Clearing the reference drops the activity, so later activity.get() calls
                    // return null.
                    activity.clear();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 購入情報を取得します。
     * @param kakinId
     * @return
     */
    public Inventory getInventory(String kakinId) {
        // Wraps the single id in a one-element list and uses the list overload, so both overloads
        // behave the same.
        List<String> list = new ArrayList<String>(1);
        list.add(kakinId);
        return getInventory(list);
    }

    /**
     * 購入情報を取得します。
     * @param kakinIds
     * @return nullの時は取得できていない。
     */
    public Inventory getInventory(List<String> kakinIds){
        final String LOCAL_TAG = TAG + "#getInventory";
        Inventory inv = null;
        DebugLogger.d(LOCAL_TAG, "購入情報の取得を開始");
        DebugLogger.d(LOCAL_TAG, "start");
        try {
            // Requests SKU details for the given in-app item ids and passes null for
            // subscriptions. Any exception leaves inv null, which is the failure signal.
            inv = iabHelper.queryInventory(true, kakinIds, null);
        } catch (IabException e) {
            e.printStackTrace();
            DebugLogger.w(LOCAL_TAG, "IabResult = " + e.getResult());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w(LOCAL_TAG, "不明なエラー");
        }
        DebugLogger.d(LOCAL_TAG, "end");
        return inv;
    }

    /**
     * 定期購入情報を取得します。
     * @param subKakinIds 定期購入のSKUリスト
     * @return nullの時は取得できていない。
     */
    public Inventory getSubSubscriptionsInventory(List<String> subKakinIds) {
        final String LOCAL_TAG = TAG + "#getSubSubscriptionInventory";
        Inventory inv = null;
        DebugLogger.d(LOCAL_TAG, "購入情報の取得を開始");
        DebugLogger.d(LOCAL_TAG, "start");
        try {
            // The item list is null and only the subscription ids are queried. Only IabException
            // is caught here, unlike getInventory.
            inv = iabHelper.queryInventory(true, null, subKakinIds);
        } catch (IabException e) {
            e.printStackTrace();
            DebugLogger.w(LOCAL_TAG, "IabResult = " + e.getResult());
        }
        DebugLogger.d(LOCAL_TAG, "end");
        return inv;
    }

    /**
     * 購入完了時に呼び出して貰うメソット
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // Returns the helper's answer unchanged, so the calling activity should forward its
        // activity results here for the purchase flow to finish.
        boolean ret = iabHelper.handleActivityResult(requestCode, resultCode, data);
        return ret;
    }

    /**
     * 購入する
     */
    public void launchPurchaseFlow(String kakinId,
            int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        final String LOCAL_TAG = TAG + "#launchPurchaseFlow";
        DebugLogger.d(LOCAL_TAG, "start");

        DebugLogger.i(LOCAL_TAG, "次の課金IDのアイテムを購入します。");
        DebugLogger.i(LOCAL_TAG, kakinId);
        DebugLogger.d(LOCAL_TAG, "end");

        // The activity is read from the weak reference at call time, so it is null if the activity
        // has already been collected or cleared by disponse.
        iabHelper.launchPurchaseFlow(activity.get(), kakinId, requestCode,
                listener, extraData);
    }

    /**
     * 定期購入をする
     */
    public void launchSubscriptionPurchaseFlow(String kakinId,
            int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        final String LOCAL_TAG = TAG + "#launchSubscriptionPurchaseFlow";
        DebugLogger.d(LOCAL_TAG, "start");

        DebugLogger.i(LOCAL_TAG, "次の課金IDのアイテムを購入します。");
        DebugLogger.i(LOCAL_TAG, kakinId);
        DebugLogger.d(LOCAL_TAG, "end");

        // Same as launchPurchaseFlow, but starts the subscription flow for the given id.
        iabHelper.launchSubscriptionPurchaseFlow(activity.get(), kakinId, requestCode,
                listener, extraData);
    }

    // --------------------------------------------------------------
    // アクセッサ
    // --------------------------------------------------------------
    /** 購入セットアップなどのエラーがあった時のリスナーを設定します。 */
    public void setOnSetupErrorListener(OnSetupErrorListener setupOnErrorListener){
        // Replaces the listener used by the setup callback. Passing null silences setup errors,
        // because the callback checks for null before notifying.
        this.onSetupErrorListener = setupOnErrorListener;
    }
}
