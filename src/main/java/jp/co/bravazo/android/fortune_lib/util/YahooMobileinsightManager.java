/*
 * Sends analytics to the Yahoo MobileInsight SDK. init registers the app with the id and secret
 * from string resources, purchaseTracking reports one menu purchase, and userDataTracking copies
 * the user's id, gender and birth year into the SDK's user data. All three methods are static and
 * keep no state of their own.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.app.Application;
import android.content.Context;

import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.ipob00.R;
import jp.co.yahoo.android.mobileinsight.MICurrency;
import jp.co.yahoo.android.mobileinsight.MIUserData;
import jp.co.yahoo.android.mobileinsight.MobileInsight;
import jp.co.yahoo.android.mobileinsight.defaultevent.MIEventItems;
import jp.co.yahoo.android.mobileinsight.defaultevent.MIPurchaseEvent;

/**
 * Yahoo社のマーケ、運用解析SDK連携
 *
 */
public class YahooMobileinsightManager {

    private static final String TAG = YahooMobileinsightManager.class.getSimpleName();


    /**
     * 初期化処理
     */
    public static void init(Application application) {

        Context context = application.getApplicationContext();

        DebugLogger.d(TAG.concat("#init"),"context.getString(R.string.ymi_app_id)["+context.getString(R.string.ymi_app_id)+"]");
        // シークレットはログに出さない
        DebugLogger.d(TAG.concat("#init"),"context.getString(R.string.ymi_app_secret)[***]");
        MobileInsight.init(
                application, context.getString(R.string.ymi_app_id), context.getString(R.string.ymi_app_secret)
        );
    }

    /**
     * 購入トラッキング処理
     */
    public static void purchaseTracking(Menu menu) {
        DebugLogger.d(TAG.concat("#purchaseTracking"),"log start");
        // Each call records a single item made of the menu code, its price and a quantity of 1,
        // reported in yen by the event below.
        MIEventItems items = new MIEventItems(menu.getCode(), menu.getPrice(), 1);
        MIPurchaseEvent event = new MIPurchaseEvent(MICurrency.JPY, items);
        event.setNewCustomer(false);
        event.setIn(null);
        event.setOut(null);
        event.setId(null);
        MobileInsight.addEvent(event);
        DebugLogger.d(TAG.concat("#purchaseTracking"),"log end");
    }

    /**
     * ユーザ情報トラッキング
     */
    public static void userDataTracking(UserJsonBean user) {
        DebugLogger.d(TAG.concat("#userDataTracking"),"log start");

        ProfileJsonBean profile = user.getSelfProfile();

        //ユーザー情報
        MIUserData data = MobileInsight.getUserData();

        data.setId(user.getId());
        // 性別
        if (profile.getSex() == 0) {
            data.setGender(0);
        } else if (profile.getSex() == 1) {
            data.setGender(1);
        }

        // 生年月日
        String birthDay = profile.getBirthDate();
        // Only an eight-character date is used, and its first four characters become the birth
        // year, e.g. 19850412 gives 1985; parseInt throws NumberFormatException if those
        // characters are not digits.
        if (!StringUtility.isNullOrEmpty(birthDay) && birthDay.length() == 8) {
            data.setBirth(Integer.parseInt(birthDay.substring(0, 4)));
        }

        MobileInsight.setUserData(data);
        DebugLogger.d(TAG.concat("#userDataTracking"),"log end");
    }
}
