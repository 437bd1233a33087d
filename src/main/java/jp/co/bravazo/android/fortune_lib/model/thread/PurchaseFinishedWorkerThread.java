/*
 * Handles the outcome of a billing flow on a worker thread and reports a success flag and an error
 * code to a listener on the main thread. run takes one of three paths. An already-owned response
 * goes to billingAlreadyOwned. A verified, successful purchase goes to billingSuccess. Anything
 * else is reported as a failure. billingSuccess saves the receipt locally, consumes the item,
 * registers the receipt with the server, deletes the saved copy once registration succeeds, then
 * sends purchase events to Firebase, Facebook and YahooMobileinsightManager. Receipts left on file
 * after a failed registration are what billingAlreadyOwned and ResendReceiptThread later read.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.activity.MainActivity;
import jp.co.bravazo.android.fortune_lib.billing.BilingUtility;
import jp.co.bravazo.android.fortune_lib.billing.BillingClient;
import jp.co.bravazo.android.fortune_lib.billing.IabException;
import jp.co.bravazo.android.fortune_lib.billing.IabResult;
import jp.co.bravazo.android.fortune_lib.billing.Inventory;
import jp.co.bravazo.android.fortune_lib.billing.Purchase;
import jp.co.bravazo.android.fortune_lib.json.PurchaseReceiptBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.fortune_lib.util.FortuneUtility;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.YahooMobileinsightManager;
import jp.co.bravazo.android.ipob00.R;

/**
 * 購入処理終了のリザルトを受け取るrunnable<br>
 * 購入したアイテムの消費と、レシート送信を行う。
 */
public class PurchaseFinishedWorkerThread extends Thread {

    /**
     * 購入終了のリザルトを返却するリスナー<br>
     */
    public interface OnPurchaseResultListener {
        /**
         * 購入処理が終了すると呼ばれる<br>
         * @param purchaseResult 成否(true = 成功 false = 失敗)
         * @param errorCode エラーコード
         */
        void onPurchaseResult(boolean purchaseResult, int errorCode);
    }

    /**
     * Reported in place of the IabResult response code when verifyDeveloperPayload rejects the
     * purchase, so a listener can tell a payload rejection from a code that came from the billing
     * result.
     */
    public static final int BILLING_RESPONSE_VERIFY_PAYLOAD_ERROR = 100;

    private static final String TAG = PurchaseFinishedWorkerThread.class.getSimpleName();

    /** 購入情報のインスタンス */
    private Purchase purchaseInfo;
    /** Activityのインスタンス */
    private WeakReference<MainActivity> activity;
    /** 占い結果情報 */
    private FortuneResult fortuneResult;
    /** ユーザ情報 */
    private UserJsonBean user;
    /** メニューオブジェクト */
    private Menu menu;
    /** 購入結果 */
    private IabResult result;
    /**
     * Bound to the main looper at construction, so the thread can be built on any thread and every
     * listener callback still runs on the UI thread.
     */
    private Handler uiHandler;

    /**
     * Held weakly so the thread does not keep the caller alive; if the listener has been collected
     * by the time run ends, the result is dropped without notice.
     */
    private WeakReference<OnPurchaseResultListener> listener;

    /**
     * コンストラクタ
     * @param activity activityインスタンス
     * @param purchaseInfo 購入情報オブジェクト
     * @param fortuneResult 占い結果情報のインスタンス
     * @param user ユーザオブジェクト
     * @param menu メニューオブジェクト
     * @param result 購入結果
     * @param listener 購入の結果を返却するリスナー
     */
    public PurchaseFinishedWorkerThread(MainActivity activity, Purchase purchaseInfo, FortuneResult fortuneResult, UserJsonBean user, Menu menu, IabResult result, OnPurchaseResultListener listener) {
        // Also weak; when the activity has been collected, run does no billing work and posts no
        // result at all.
        this.activity = new WeakReference<MainActivity>(activity);
        this.purchaseInfo = purchaseInfo;
        this.fortuneResult = fortuneResult;
        this.user = user;
        this.menu = menu;
        this.result = result;
        this.listener = new WeakReference<OnPurchaseResultListener>(listener);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        final String logTag = TAG.concat("#run");

        DebugLogger.d(logTag, "start run");

        MainActivity activity = this.activity.get();
        if(activity != null) {
            boolean purchaseResult = false;
            // Starts as the raw billing response and reaches the listener unchanged, except on
            // payload rejection, where it becomes BILLING_RESPONSE_VERIFY_PAYLOAD_ERROR.
            int errorCode = result.getResponse();

            // 7 = 購入済みアイテムが存在する
            if(errorCode == 7) {
                // 既に購入済みの課金アイテムが存在する場合、消費処理を実行
                purchaseResult = billingAlreadyOwned(activity);
            } else if(purchaseInfo == null) {
                // Without purchase info there is nothing to verify or consume, so the listener
                // gets false with the original response code.
                Log.w(logTag, "購入情報が存在しませんでした。");
            } else {
                // 購入済みアイテムのDeveloperパラメータ検証処理
                boolean verifyDeveloper = BilingUtility.verifyDeveloperPayload(activity.getApplicationContext(), purchaseInfo, menu);
                // The payload is checked before result.isSuccess, so a rejected payload reports
                // code 100 even when the billing result itself succeeded.
                if(!verifyDeveloper) {
                    Log.w(logTag, "不正なペイロードな為、レシート登録できませんでした。");
                    errorCode = BILLING_RESPONSE_VERIFY_PAYLOAD_ERROR;
                } else {
                    // A verified payload with an unsuccessful result still reports false, with the
                    // raw response code.
                    if (result.isSuccess()) {
                        billingSuccess(activity, purchaseInfo);
                        purchaseResult = true;
                    } else {
                        Log.w(logTag, "購入処理に失敗しました");
                    }
                }
            }

            postResult(purchaseResult, errorCode);
        }

        DebugLogger.d(logTag, "end run");
    }

    /**
     * Reads the weak listener on the worker thread and captures it strongly in the posted
     * Runnable, so once posted the callback runs even if the caller drops its own reference.
     */
    private void postResult(final boolean purchaseResult, final int errorCode) {
        final OnPurchaseResultListener listener = this.listener.get();
        if(listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseResult(purchaseResult, errorCode);
                }
            });
        }
    }

    /**
     * 購入処理の成功時の処理
     * @param activity activityのインスタンス
     * @param purchase 購入オブジェクト
     */
    private void billingSuccess(MainActivity activity, Purchase purchase) {
        final String logTag = TAG.concat("#billingSuccess");
        // レシートの登録処理
        PurchaseReceiptBean receiptBean = new PurchaseReceiptBean();
        receiptBean.setFortuneResultId(fortuneResult.getUniqueId());
        receiptBean.setSignature(purchase.getSignature());
        receiptBean.setOriginalJson(purchase.getOriginalJson());
        receiptBean.setUserId(user.getId());
        receiptBean.setUserToken(user.getToken());

        DebugLogger.d(logTag, "start billingSuccess");

        // Written to local storage before consuming or registering, so a failed registration
        // afterwards still leaves a stored copy that getTargetReceipt and ResendReceiptThread can
        // find.
        FortuneUtility.savePurchaseReceipt(activity.getApplicationContext(), receiptBean);

        // On this path consumption comes before registration, and registration and the analytics
        // events run whatever consumePurchase returns.
        consumePurchase(activity.getBillingClient(), purchase);

        // Only a receipt the server accepted is removed from storage; on failure it stays on file
        // for a later resend or for billingAlreadyOwned to match by signature.
        boolean isRegist = register(activity.getApplicationContext(), receiptBean);
        if (isRegist) {
            FortuneUtility.deletePurchaseReceipt(activity.getApplicationContext(), receiptBean);
        }

        // The events are sent regardless of the registration outcome.
        sendFirebaseTrackEvent(activity.getApplicationContext());
        sendFaceBook(activity.getApplicationContext());

        YahooMobileinsightManager.purchaseTracking(menu);

        DebugLogger.d(logTag, "end billingSuccess");
    }

    /**
     * 既に課金済みのアイテムが存在した場合の復旧処理<br>
     * @param activity activityインスタンス
     * @return 復旧処理の処理結果
     */
    private boolean billingAlreadyOwned(MainActivity activity) {
        final String logTag = TAG.concat("#billingAlreadyOwned");
        // Stays true unless the owned purchase can't be found or its payload is rejected; a stored
        // receipt that fails to register still returns true, leaving the receipt on file and the
        // item unconsumed.
        boolean ret = true;

        // The SKU is derived from the menu through the app resources and is used both to query the
        // inventory and to pick the purchase out of it.
        String sku = menu.requestServiceId(activity.getResources());

        // 課金済みの情報を取得
        Inventory inventory = activity.getBillingClient().getInventory(sku);
        // A null purchase means the inventory holds nothing owned for this SKU; the whole
        // inventory is written to the debug log for tracing.
        Purchase purchase = inventory.getPurchase(sku);
        if(purchase == null) {
            Log.w(logTag, "購入済みのアイテム情報を取得できませんでした");
            // DebugLog
            DebugLogger.w(logTag, StringUtility.inventoryToString(inventory));
            ret = false;
        } else {
            // 購入済みアイテムに対応しているレシートが登録済みかチェック
            PurchaseReceiptBean targetReceiptBean = getTargetReceipt(activity.getApplicationContext(), purchase.getSignature());
            if(targetReceiptBean != null) {
                // 存在する場合、登録処理を行う
                boolean isRegister = register(activity.getApplicationContext(), targetReceiptBean);
                if (isRegister) {
                    // 登録完了時、レシート情報の削除
                    FortuneUtility.deletePurchaseReceipt(activity.getApplicationContext(), targetReceiptBean);
                    consumePurchase(activity.getBillingClient(), purchase);
                }
            } else {
                // 存在しない場合、改めて購入処理で買ったことにして処理する
                // 購入済みアイテムのDeveloperパラメータ検証処理
                boolean isVaild = BilingUtility.verifyDeveloperPayload(activity.getApplicationContext(), purchase, menu);
                if (isVaild) {
                    billingSuccess(activity, purchase);
                } else {
                    Log.w(logTag, "不正なペイロード");
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * 購入済みアイテムに対応するレシート情報が保存済みであるかチェック<br>
     * @param context context
     * @param signature 購入済みアイテムの署名
     * @return 検索レシート
     */
    private PurchaseReceiptBean getTargetReceipt(Context context, String signature) {
        PurchaseReceiptBean target = null;

        // Scans the user's saved receipts in order and returns the first whose signature equals
        // the given one, or null when none match or the list is empty.
        List<PurchaseReceiptBean> receiptlist = FortuneUtility.loadPurchaseReceipts(context, user);
        for(PurchaseReceiptBean receipt : receiptlist) {
            if(receipt.getSignature().equals(signature)) {
                target = receipt;
                break;
            }
        }

        return target;
    }

    /**
     * ファイルに保存したレシートのDB登録処理
     * @param context context
     * @param purchaseReceiptBean レシート
     */
    private boolean register(Context context, PurchaseReceiptBean purchaseReceiptBean) {
        final String logTag = TAG.concat("#register");
        // A server exception inside registerReceipt arrives here as false, so callers branch only
        // on the boolean.
        boolean isRegist = registerReceipt(context, purchaseReceiptBean);
        if (isRegist) {
            DebugLogger.i(logTag, "レシートの登録に成功しました。");

        } else {
            DebugLogger.w(logTag, "レシートの登録に失敗しました");
        }
        return isRegist;
    }

    /**
     * Firebaseへの購入完了をイベント送信する
     *
     * @param context context
     */
    private void sendFirebaseTrackEvent(Context context) {
        FirebaseManager fm = FirebaseManager.getInstance(context);
        final String category = "Buy";
        final String action = "BuyFortune";
        // The label passes the menu code, a full-width opening bracket, the title and a closing
        // bracket to StringUtility.append in that order; the event value is the menu price.
        final String label = StringUtility.append(menu.getCode(), "（", menu.getTitle(), "）");
        int value = menu.getPrice();
        fm.trackEvent(category, action, label, value);
    }

    /**
     * FaceBookへの購入完了通知
     */
    private void sendFaceBook(Context context) {
        final String logTag = TAG.concat("#sendFaceBook");

        String purchaseSendFlgKey = "is_installed_facebook";
        Log.d(logTag, "start sendFaceBook");

        SharedPreferences pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        // Defaults to true, so the Facebook purchase event is sent unless fortune_pref holds false
        // under is_installed_facebook.
        boolean purchaseSendFlg = pref.getBoolean(purchaseSendFlgKey, true);

        if (purchaseSendFlg) {
            Log.d(logTag, "facebook　飛ばす");
            String str = "facebook id[" +  context.getResources().getString(R.string.facebook_app_id) + "]";
            Log.i(TAG.concat("#check"), str);
            AppEventsLogger logger = AppEventsLogger.newLogger(context, context.getResources().getString(R.string.facebook_app_id), null);
            Bundle parameters = new Bundle();
            //　購入個数
            parameters.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "");
            //  Product category (e.g. apparel, electronics, music).
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, menu.getTitle());
            // 占い名
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, menu.getCode());

            // The amount is always logged in yen; an int price of 300 becomes BigDecimal 300 in
            // JPY.
            Currency currency = Currency.getInstance("JPY");

            // 購入した占いの値段
            logger.logPurchase(BigDecimal.valueOf(menu.getPrice()), currency, parameters);
        } else {
            Log.d(logTag, "facebook　飛ばさない");
        }

        Log.d(logTag, "end sendFaceBook");
    }

    /**
     * レシートの登録<br>
     * @param context context
     * @param purchaseReceiptBean purchaseReceipt購入したレシート
     * @return 登録結果
     */
    private static boolean registerReceipt(Context context, PurchaseReceiptBean purchaseReceiptBean) {
        // Turns a BravazoServerException into false, so callers can't tell a thrown error from a
        // false result.
        boolean isRegistered = false;
        try {
            isRegistered = FortuneUtility.registerReceipt(context, purchaseReceiptBean);
        } catch (BravazoServerException e) {
            e.printStackTrace();
        }

        return isRegistered;
    }

    /**
     * 購入したアイテムを消費<br>
     * @param purchaseInfo 購入した際のレシート
     * @return 消費完了呼び出し結果
     */
    private static boolean consumePurchase(BillingClient client, Purchase purchaseInfo) {
        final String logTag = TAG.concat("#consumePurchase");

        boolean isConsume = false;
        // Up to five attempts, with a 200 ms pause after each failure. Two failures then a success
        // take three calls and about 400 ms. Five failures take about 1 s, since the pause follows
        // the last attempt too.
        final int maxRetryCount = 5;
        for (int i = 0; i < maxRetryCount; i++) {
            try {
                client.consume(purchaseInfo);
                isConsume = true;
            } catch (IabException e) {
                e.printStackTrace();
                DebugLogger.w(logTag, "消費に失敗しました。");
                try {
                    // An interrupt during the pause is swallowed, and the loop goes on to the next
                    // attempt.
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }
            // Reached only when consume did not throw; a caught exception skips it through
            // continue.
            break;
        }
        if (isConsume) {
            DebugLogger.i(logTag, "購入アイテムの消費に成功しました。");
        } else {
            Log.w(logTag, "アイテムの消費に失敗しました");
        }
        DebugLogger.i(logTag, "アイテム = ", purchaseInfo.toString());

        return isConsume;
    }
}
