/*
 * Fetches the values the app needs on first display from the API host named by the server_host
 * resource. It sends a GET to /app/options.html with device_type=android and wraps the JSON reply
 * in an Option. A failed request and an unparsable body both end as null, so callers must
 * null-check rather than catch.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.model.option.Option;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionUtility {

    private static final String TAG = OptionUtility.class.getSimpleName();

    private OptionUtility() {}

    /**
     * APIサーバーから初期表示時に必要となる値を取得する
     * @return 取得できなかった場合はnull
     */
    public static Option getOption(Context context) {
        String host = context.getResources().getString(R.string.server_host);
        String url = "http://".concat(host).concat("/app/options.html");
        String deviceTypeAndroid = "android";

        // The only parameter is device_type, fixed to "android".
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        Pair<String, String> deviceType = new Pair<String, String>("device_type", deviceTypeAndroid);
        params.add(deviceType);

        String response = ConnectionUtility.startHttpGet(url, params);
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                return new Option(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
