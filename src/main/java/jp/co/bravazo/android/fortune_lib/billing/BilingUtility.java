/*
 * Static billing helpers that cannot be instantiated. consume passes a purchase straight to
 * IabHelper for synchronous consumption. createDeveloperPayLoad builds a payload from a fixed app
 * id, the menu code and the menu's request service id. verifyDeveloperPayload rebuilds that
 * payload for the same menu and compares it with the one stored on the purchase, so both calls
 * must be given the same menu.
 */
package jp.co.bravazo.android.fortune_lib.billing;

import android.content.Context;
import android.util.Log;

import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;

/**
 * Billingに関するUtility
 *
 */
public class BilingUtility {
	/** インスタンス化禁止 */
	private BilingUtility(){}

    private static final String TAG = BilingUtility.class.getSimpleName();

    /**
     * 消費します。
     * @param iabHelper
     * @param itemInfo
     * @throws IabException
     */
    public static void consume(IabHelper iabHelper, Purchase itemInfo) throws IabException{
        // A blocking call that fails by throwing IabException instead of returning a result.
        iabHelper.consume(itemInfo);
    }

    /**
     * developerPayloadの作成<br>
     * 認証の時に使ったりします。
     * @param context
     * @param menu
     * @return
     */
    public static String createDeveloperPayLoad(Context context, Menu menu){
        final String LOCAL_TAG = TAG + "#createDeveloperPayLoad";
        final String LOCAL_APP_ID = "Bravazo_App_id";


        // The request id comes from the app resources, so the payload depends on both the menu and
        // the resource values in the build.
        String requestId = menu.requestServiceId(context.getResources());
        /* 結合 */
        String payload = StringUtility.append(LOCAL_APP_ID + ":", menu.getCode(), "_", requestId );

        DebugLogger.i(LOCAL_TAG, "payload = ", payload);
        return payload;
    }

    /**
     * 購入情報時に使うdeveloperPayloadを判定<br>
     * true: developerPayloadが問題ない
     * false: 改ざんされている可能性あり
     * @param purchase
     * @param menu
     * @return
     */
    public static boolean verifyDeveloperPayload(Context context, Purchase purchase, Menu menu) {
        final String LOCAL_TAG = TAG + "#verifyDeveloperPayload";
        DebugLogger.d(LOCAL_TAG, "start");
        boolean ret  = true;

        // The expected value is recomputed, not stored, so it matches only if the menu code and
        // request id are the same as when the purchase was started.
        String payload = createDeveloperPayLoad(context, menu);
        String developerPayload = purchase.getDeveloperPayload();
        DebugLogger.i(LOCAL_TAG, "payload = ".concat(payload));
        DebugLogger.i(LOCAL_TAG, "developerPayload = ".concat(developerPayload));

        // An exact, case-sensitive match is required, and any difference makes the method return
        // false.
        if (payload.equals(developerPayload)) {
            ret = true;
            Log.i(LOCAL_TAG, "verifyDeveloperPayload:OK");
        } else {
            ret = false;
            Log.w(LOCAL_TAG, "verifyDeveloperPayload:NG");
        }

        DebugLogger.d(LOCAL_TAG, "end");
        return ret;
    }
}
