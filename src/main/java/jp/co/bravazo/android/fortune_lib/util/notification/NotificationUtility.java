/*
 * Registers this device's push registration id with the server named by the c2dm_register_url
 * resource and keeps the last accepted id in the fortune_pref preferences. regist chooses between
 * a first registration with status "0" and an update with status "1" that also sends the old id.
 * Both go through sendRegistrationId, which POSTs the parameters built by Utility.createHttpParams
 * and reports success only for HTTP 200. The id is stored only after the server accepts it, so a
 * failed send is tried again on the next call.
 */
package jp.co.bravazo.android.fortune_lib.util.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.ipob00.R;

/**
 * GCMの、RegistrationIDの登録、更新を行う。
 *
 */
public class NotificationUtility {

    private static final String TAG = NotificationUtility.class.getSimpleName();

    /**
     * Sent as the status parameter: "0" for a first registration, "1" for replacing a stored id.
     */
    public static final String STATUS_REGIST = "0";
    public static final String STATUS_UPDATE = "1";

    private static final String PARAM_NAME_DEVICE_TYPE = "device_type";
    private static final String PARAM_NAME_APP_PACKAGE = "app_package";
    private static final String PARAM_NAME_DEVICE_ID = "device_id";
    private static final String PARAM_NAME_STATUS = "status";
    private static final String PARAM_NAME_ACCESS_TOKEN = "access_token";
    private static final String PARAM_NAME_VERSION = "version";
    private static final String PARAM_NAME_FLAG = "flag";

    /**
     * REGIST_ID登録<br>
     */
    public static boolean regist(Context context, String registrationId) {
        String logTag = NotificationUtility.TAG.concat("#regist");
        DebugLogger.d(logTag, "GCMRegistrationIdManager.regist called");
        // Stays false when the stored id already equals the new one, so a false result means
        // either that nothing was sent or that the send failed.
        boolean result = false;
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        
        pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        editor = pref.edit();
        
        if (pref.contains("c2dm_registration_id")) {
            // 既にレジストレーションIDを保存済みの場合。
            // IDの比較を行う。
            String prefRegistrationId = pref.getString("c2dm_registration_id", "");
            // An empty stored id counts as a change, so it is sent as an update with old_device_id
            // set to the empty string rather than as a new registration.
            if (prefRegistrationId.equals("") || !prefRegistrationId.equals(registrationId)) {
                DebugLogger.d(logTag, "ID更新処理");
                result = updateRegistrationId(context, prefRegistrationId, registrationId);
                if (result) {
                    DebugLogger.d(logTag, "更新成功したのでプレファレンスに保存");
                    // 成功の場合、今回受信した登録IDをプレファレンスに保存する。
                    editor.putString("c2dm_registration_id", registrationId);
                    editor.commit();
                } else {
                    Log.w(logTag, "更新失敗したので保存せず終了");
                }
            } else {
                // 前回通信と同じIDなので何もしない。
                DebugLogger.d(logTag, "ID登録済みなので終了");
            }
        } else {
            // レジストレーションIDを保存してない場合
            DebugLogger.d(logTag, "ID新規登録");
            result = registRegistrationId(context, registrationId);
            if (result) {
                DebugLogger.d(logTag, "登録成功したのでプレファレンスに保存");
                editor.putString("c2dm_registration_id", registrationId);
                editor.commit();
            } else {
                Log.w(logTag, "登録失敗したので保存せず終了");
            }
        }
        return result;
    }

    /**
     * REGIST_ID登録<br>
     */
    private static boolean registRegistrationId(Context context, String newRegistrationId) {
        // A null old id keeps old_device_id out of the request.
        return NotificationUtility.sendRegistrationId(context, null, newRegistrationId, STATUS_REGIST);
    }

    /**
     * REGIST_ID更新<br>
     * 
     * @param oldfRegistrationId
     *            古いレジストレーションID
     * @param newRegistrationId
     *            新しいレジストレーションID
     */
    public static boolean updateRegistrationId(Context context, String oldfRegistrationId, String newRegistrationId) {
        return NotificationUtility.sendRegistrationId(context, oldfRegistrationId, newRegistrationId, STATUS_UPDATE);
    }

    private static boolean sendRegistrationId(Context context, String oldRegistrationId, String registrationId,
        String status) {

        String logTag = NotificationUtility.TAG.concat("#sendRegistrationId");

        HttpURLConnection urlCon = null;
        boolean ret = false;
        try {
            // This is blocking network I/O; on the main thread Android throws
            // NetworkOnMainThreadException, which the catch below turns into a false result.
            URL url = new URL(context.getResources().getString(R.string.c2dm_register_url));
            urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setRequestMethod("POST");
            urlCon.setDoOutput(true);
            // パッケージ取得(バージョン)
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);

            // 通知設定取得
            SharedPreferences pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
            boolean status_flag = pref.getBoolean("c2dm_enable", true);

            // The server is told whether push is enabled: "1" when c2dm_enable is true or unset,
            // "0" when it is false.
            String flagStatus;
            if (status_flag) {
                flagStatus = "1";
            } else {
                flagStatus = "0";
            }

            // LinkedHashMap keeps insertion order, so the encoded body lists the parameters in the
            // order they are put below.
            LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
            if (oldRegistrationId != null) {
                postParams.put("old_device_id", oldRegistrationId);
            }
            postParams.put(PARAM_NAME_DEVICE_TYPE, "3");
            postParams.put(PARAM_NAME_APP_PACKAGE, context.getResources().getString(R.string.app_package));
            postParams.put(PARAM_NAME_DEVICE_ID, registrationId);
            postParams.put(PARAM_NAME_STATUS, status);
            postParams.put(PARAM_NAME_ACCESS_TOKEN, context.getString(R.string.push_access_token));
            postParams.put(PARAM_NAME_VERSION, packageInfo.versionName);
            postParams.put(PARAM_NAME_FLAG, flagStatus);
            String httpParams = Utility.createHttpParams(postParams);
            DebugLogger.i(logTag, StringUtility.append("url : ", url.toString()));
            // アクセストークンはログに出さない
            DebugLogger.i(logTag, StringUtility.append("httpParams : ",
                    httpParams.replace(context.getString(R.string.push_access_token), "***")));

            // PrintStream encodes the body with the platform default charset; closing it finishes
            // the request body before the response code is read.
            PrintStream ps = new PrintStream(urlCon.getOutputStream());
            ps.print(httpParams);
            ps.close();

            // Any status other than 200, including other 2xx codes, counts as failure.
            if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                DebugLogger.i(logTag, "http status 200");
                ret = true;
            } else {
                DebugLogger.w(logTag, "bad response status!! status[",
                        String.valueOf(urlCon.getResponseCode()), "]");
                ret = false;
            }
        } catch (Exception e) {
            // Every exception, from a malformed URL to an I/O error, ends here and leaves ret
            // false.
            e.printStackTrace();
        } finally {
            if (urlCon != null) {
                // disconnect runs on both success and failure, releasing the connection.
                urlCon.disconnect();
            }
        }
        return ret;
    }

}
