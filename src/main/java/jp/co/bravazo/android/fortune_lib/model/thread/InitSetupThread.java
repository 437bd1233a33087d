/*
 * Performs app startup on a worker thread. It starts push token registration, downloads and saves
 * the menu when the current menu version is above the stored one, makes sure a user is registered,
 * and reports success or an error code to the listener on the main thread. Shared state lives in
 * the fortune_pref preferences: menu_version, user_id, user_token, c2dm_enable and
 * c2dm_registration_id. User registration proceeds only when a menu is available, either just
 * written or already on disk. Any unexpected exception is caught and reported as
 * ERROR_CODE_UNKNOWN.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_lib.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.FileUtility;
import jp.co.bravazo.android.fortune_lib.util.MenuUtility;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.fortune_lib.util.notification.NotificationUtility;

import org.json.JSONObject;

/**
 * 初期セットアップスレッド
 *
 * (メニュー取得とユーザー登録を行う。)
 */
public class InitSetupThread extends Thread {

    private static final String TAG = InitSetupThread.class.getSimpleName();

    /**
     * These codes go to onSetupFinished with isSuccess false. 100 means no menu could be fetched
     * or found locally, and 101 means user registration failed. 102 means the context had been
     * collected, and 103 covers any other exception.
     */
    private static final int ERROR_CODE_GET_MENU = 100;
    private static final int ERROR_CODE_REGISTER_USER = 101;
    private static final int ERROR_CODE_CONTEXT_IS_NULL = 102;
    private static final int ERROR_CODE_UNKNOWN = 103;

    /**
     * The only code sent with isSuccess true; it is public so listeners can compare against it.
     */
    public static final int ERROR_CODE_NONE = -1;

    private WeakReference<Context> context;
    private WeakReference<OnInitSetupFinishListner> listner;
    private Handler uiHandler;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param listener 初期セットアップ後のリスナー
     */
    public InitSetupThread(Context context, OnInitSetupFinishListner listener) {
        this.context = new WeakReference<>(context);
        this.listner = new WeakReference<>(listener);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        String METHOD_TAG = TAG.concat("#run");
        DebugLogger.d(METHOD_TAG, "start run");

        final Context context = this.context.get();
        if (context == null) {
            // Without a context nothing else runs, and only this failure is posted.
            afterInitSetUp(false, ERROR_CODE_CONTEXT_IS_NULL);
        } else {
            try {
                SharedPreferences prefs = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);

                // プッシュ通信設定
                registerGCM(context, prefs);

                // registerGCM above only starts an asynchronous token request and returns at once.
                // Its result may therefore arrive after registerUser below has already read
                // c2dm_registration_id.
                int version = MenuUtility.getMenuVersion(context);
                // A missing stored version reads as 0, so on first run any version above 0 counts
                // as an update. For example, stored 3 and current 4 fetches the menu, while stored
                // 4 and current 4 skips the fetch.
                int savedVersion = prefs.getInt("menu_version", 0);

                boolean isUpdate = savedVersion < version;

                // Starts true, so when no update is needed the existing menu is taken as
                // available.
                boolean isGetMenu = true;
                if (isUpdate) {
                    JSONObject menuJson = getMenu(context);
                    isGetMenu = writerMenuJsonFile(context, menuJson);
                    // The version is stored only once its menu is written, so a failed fetch is
                    // retried on the next run. commit() writes synchronously, which only blocks
                    // this worker thread.
                    if (isGetMenu) {
                        prefs.edit().putInt("menu_version", version).commit();
                    }
                }
                // A failed fetch is tolerated when an older menus file is on disk. Only with
                // neither a new menu nor a local file does setup fail with ERROR_CODE_GET_MENU.
                if (isGetMenu || FileUtility.existLocalFile(context, FileNameConstants.FILE_NAME_MENUS_JSON)) {
                    boolean isRegister = registerUser(context, prefs);
                    
                    if (!isRegister) {
                        afterInitSetUp(false, ERROR_CODE_REGISTER_USER);
                    } else {
                        afterInitSetUp(true, ERROR_CODE_NONE);
                    }
                } else {
                    afterInitSetUp(false, ERROR_CODE_GET_MENU);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                afterInitSetUp(false, ERROR_CODE_UNKNOWN);
            }
            DebugLogger.d(METHOD_TAG, "end run");
        }
    }

    /**
     * Runs only when c2dm_enable is true, which is also the default when the key was never set.
     * The success listener runs on the main thread, as Play services tasks do without an executor,
     * so the server calls are made on separately started threads. A token is registered as new
     * when none is stored, and replaced through updateRegistrationId when it differs from the
     * stored one. An unchanged token causes no call. The token is saved only after the server call
     * returns, so if the process stops first the next run repeats the registration.
     */
    private static void registerGCM(final Context context, SharedPreferences pref) {
        final String METHOD_TAG = TAG.concat("#registerGCM");
        boolean pushEnable = pref.getBoolean("c2dm_enable", true);
        if (pushEnable) {
            Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();

            task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    if (instanceIdResult != null) {
                        final SharedPreferences prefs = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
                        final String savedPushToken = prefs.getString("c2dm_registration_id", null);
                        final String token = instanceIdResult.getToken();

                        DebugLogger.d(TAG.concat("#onSuccess"), "savedPushToken[" + savedPushToken + "]");
                        DebugLogger.d(TAG.concat("#onSuccess"), "token[" + token + "]");

                        String notificationStatus;
                        if (StringUtility.isNullOrEmpty(savedPushToken)) {
                            notificationStatus = "new";
                        } else if (savedPushToken.equals(token)) {
                            return;
                        } else {
                            notificationStatus = "update";
                        }

                        if ("new".equals(notificationStatus)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    NotificationUtility.regist(context, token);
                                    prefs.edit().putString("c2dm_registration_id", token).apply();
                                }
                            }).start();
                        } else if ("update".equals(notificationStatus)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    NotificationUtility.updateRegistrationId(context, savedPushToken, token);
                                    prefs.edit().putString("c2dm_registration_id", token).apply();
                                }
                            }).start();
                        } else {
                            Log.w(TAG.concat("#onSuccess"), "[想定外のステータス]");
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null when MenuUtility.getMenuList throws BravazoServerException. writerMenuJsonFile
     * then treats that null as a failed fetch.
     */
    private static JSONObject getMenu(Context context) {
        JSONObject menuList = null;
        try {
            menuList = MenuUtility.getMenuList(context);
        } catch (BravazoServerException ex) {
            ex.printStackTrace();
        }
        return menuList;
    }

    /**
     * Returns false when there is no menu (a failed fetch) or on BravazoServerException from the
     * write.
     */
    private static boolean writerMenuJsonFile(Context context, JSONObject json) {
        boolean result = false;
        if (json == null) {
            return result;
        }
        try {
            Utility.writeLocalData(json.toString(), context, FileNameConstants.FILE_NAME_MENUS_JSON);
            result = true;
        } catch (BravazoServerException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reuses user_id and user_token only when both keys are stored. If either is missing, a new
     * user is registered and both keys are overwritten with commit before continuing. A
     * registration failure returns false, which leads to ERROR_CODE_REGISTER_USER. When a push
     * token is stored, it is then sent with the user credentials through updateDeviceId. A failure
     * there is only printed, and the method still returns true.
     */
    private static boolean registerUser(Context context, SharedPreferences prefs) {
        String userId;
        String userToken;

        try {
            if (prefs.contains("user_id") && prefs.contains("user_token")) {
                // ユーザー登録済み
                userId = prefs.getString("user_id", "");
                userToken = prefs.getString("user_token", "");
            } else {
                // ユーザー登録処理
                UserJsonBean userBean = UserUtility.resistUser(context);

                userId = userBean.getId();
                userToken = userBean.getToken();

                // プリファレンスに値を保存
                SharedPreferences.Editor e = prefs.edit();
                e.putString("user_id", userId);
                e.putString("user_token", userToken);
                e.commit();
            }
        } catch (BravazoServerException ex) {
            ex.printStackTrace();
            return false;
        }

        try {
            if (prefs.contains("c2dm_registration_id")) {
                String deviceId = prefs.getString("c2dm_registration_id", "");
                UserUtility.updateDeviceId(context, userId, userToken, deviceId);
            }
        } catch (BravazoServerException ex) {
            ex.printStackTrace();
        }

        return true;
    }
    
    /**
     * Posts the outcome to the main thread only if the listener is still referenced. Each outcome
     * of run, including the collected-context case and the exception handler, reaches this method
     * once.
     */
    private void afterInitSetUp(final boolean isSuccess, final int code) {
        final OnInitSetupFinishListner l = listner.get();
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onSetupFinished(isSuccess, code);
                }
            });
        }
    }

    /**
     * 初期セットアップ完了後のリスナー
     *
     */
    public interface OnInitSetupFinishListner {
        /**
         * 初期セットアップ完了後のコールバック
         * @param isSuccess 成功したかどうか
         * @param code エラーコード 成功時は ERROR_CODE_NONE(-1)
         */
        void onSetupFinished(boolean isSuccess, int code);
    }

}
