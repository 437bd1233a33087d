/*
 * Downloads two JSON documents over plain HTTP GET from a fixed static host: the full menu list
 * and the menu version record. Both URLs are built from the same host plus the s3_env and
 * server_app_unique string resources, so changing either resource moves both requests together. A
 * null response or a body that is not valid JSON becomes a BravazoServerException. getMenuVersion
 * is the public entry for the version. It catches that exception and falls back to 0. The class
 * holds only constants, so its methods can be called in any order.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.content.Context;

import jp.co.bravazo.android.fortune_lib.json.MenuVersionJsonBean;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * メニューに関する便利機能を提供します。
 *
 */
public class MenuUtility {

    private static final String TAG = MenuUtility.class.getSimpleName();

    /**
     * Host shared by both request URLs below.
     */
    private static final String S3_SEVER = "static.app-server.example";

    private MenuUtility() {}

    /**
     * サーバーからメニュー一覧を取得します。
     * @param context
     * @return メニューが格納されているJSONObject
     * @throws BravazoServerException
     */
    public static JSONObject getMenuList(Context context) throws BravazoServerException {
        final String logTag = TAG.concat("#getMenuList");

        String url = StringUtility.append("http://", S3_SEVER, "/",
                                          context.getResources().getString(R.string.s3_env), "/",
                                          context.getResources().getString(R.string.server_app_unique),
                                          "/menu/menus_android.json");
        DebugLogger.i(logTag, StringUtility.append("url =   ", url));
        String response = ConnectionUtility.startHttpGet(url, null);
        // ConnectionUtility.startHttpGet signals a failed request with null, which is turned into
        // an exception here.
        if (response == null) {
            throw new BravazoServerException("通信に失敗しました。");
        }
        JSONObject menuJson = null;
        try {
            menuJson = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            // The raw response text is appended to the message so the unparsable body can be
            // inspected from the exception.
            throw new BravazoServerException("menu.jsonの生成に失敗しました。\n response = ".concat(response));
        }
        return menuJson;
    }

    /**
     * サーバー上のメニューバージョン情報を取得します。
     * @param context
     * @return　メニューバージョン情報
     * @throws BravazoServerException
     */
    private static MenuVersionJsonBean getMenuVersionJson(Context context) throws BravazoServerException {
        final String logTag = TAG.concat("#getMenuVersionJson");
        MenuVersionJsonBean versionJson = null;
        String url = StringUtility.append("http://", S3_SEVER, "/",
                                          context.getResources().getString(R.string.s3_env), "/",
                                          context.getResources().getString(R.string.server_app_unique),
                                          "/menu/menu_version_android.json");
        DebugLogger.d(logTag, StringUtility.append("url = ", url));
        String response = ConnectionUtility.startHttpGet(url, null);
        if (response == null) {
            throw new BravazoServerException("メニューバージョンの取得に失敗しました。");
        }
        try {
            JSONObject obj = new JSONObject(response);
            // The parsed object is handed to MenuVersionJsonBean, whose own JSONException is
            // caught by the same block.
            versionJson = new MenuVersionJsonBean(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new BravazoServerException("menu_version_android.jsonの生成に失敗しました。 \n response = ".concat(response), e);
        }
        return versionJson;
    }

    /**
     * A return of 0 means either the server reported version 0 or the request or parse failed,
     * since the exception is only printed.
     */
    public static int getMenuVersion(Context context) {
        int ret = 0;
        try {
            MenuVersionJsonBean versionJsonBean = MenuUtility.getMenuVersionJson(context);
            ret = versionJsonBean.getVersion();
        } catch (BravazoServerException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
