/*
 * Performs HTTP POST and GET requests with retries and returns the response body as a string, or
 * null when every attempt fails. Each public method builds the parameter string or query URL once,
 * then calls a private single-attempt method up to five times, sleeping 2000 ms after each
 * failure. An attempt fails when it throws or when isResponseOk sees any status other than 200.
 * Calls block the calling thread for the whole network exchange and for the retry waits.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.support.v4.util.Pair;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class ConnectionUtility {

    private static final String TAG = ConnectionUtility.class.getSimpleName();

    private ConnectionUtility() {
        super();
    }

    /**
     * POST通信をリトライ付きで開始する
     * @param address
     * @param parameters
     * @param contentType
     * @param isRedirects
     * @return
     */
    public static String startHttpPost(String address
            , List<Pair<String, String>> parameters
            , String contentType
            , boolean isUrlEncode
            , boolean isRedirects) {
        // The result stays null unless some attempt receives a 200 response. If all five attempts
        // fail, the loop sleeps five times, including after the last attempt, so the retry waits
        // alone add 10,000 ms.
        String response = null;
        int retryCount = 5;
        int retryIntervalMillis = 2000;
        int roopCount = 0;
        // The body is built once outside the loop, so every retry sends the identical parameter
        // string.
        String postParameter = createPostParameter(parameters, isUrlEncode);

        while (roopCount < retryCount) {
            response = ConnectionUtility.startHttpPost(address, postParameter, contentType, isRedirects);
            if (response != null) {
                break;
            }
            roopCount++;
            sleep(retryIntervalMillis);
        }

        return response;
    }

    /**
     * Makes a single POST attempt and returns the body on status 200, otherwise null. Any
     * MalformedURLException or IOException is printed and also yields null, which the caller
     * treats as a reason to retry.
     */
    private static String startHttpPost(String sendUrl
            , String postParameter
            , String contentType
            , boolean isRedirects) {

        String logTag = TAG.concat("#startHttpPost");
        String response = null;
        DebugLogger.i(logTag, "sendUrl = ", sendUrl);

        try {
            // URL作成、POST/GET生成の基本
            URL url = new URL(sendUrl);
            // Webページと通信を行うためのオブジェクトの生成
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Output must be enabled for getOutputStream to accept the request body; input is
            // enabled for reading the response.
            conn.setDoInput(true);
            conn.setDoOutput(true);   // POST/GETによって変化させる部分
            conn.setRequestMethod("POST");
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            // When isRedirects is false, a 3xx response is returned as-is, and isResponseOk then
            // treats it as a failure.
            conn.setInstanceFollowRedirects(isRedirects);

            // Each attempt can wait up to 5 s to connect and 5 s per read before an IOException
            // ends it.
            conn.setConnectTimeout(5 * 1000);  // 5 seconds
            conn.setReadTimeout(5 * 1000);

            // 通信書き込み
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());

            // ParameterがnullでないときPostParameterを渡す
            if (!StringUtility.isNullOrEmpty(postParameter)) {
                out.write(postParameter);
            }
            out.flush(); // 送信

            // Reading the status forces the request to complete, so the flush above must come
            // first. The body is read only after a 200.
            boolean isResponseOk = ConnectionUtility.isResponseOk(conn);
            if (isResponseOk) {
                response = IOUtility.convertInputStreamToString(conn.getInputStream());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * GET通信をリトライ付きで開始する
     * @param address
     * @param parameters
     * @return
     */
    public static String startHttpGet(String address
            , List<Pair<String, String>> parameters) {
        // Convenience overload that leaves parameter values unencoded.
        return startHttpGet(address, parameters, false);
    }

    /**
     * GET通信をリトライ付きで開始する
     * @param address
     * @param parameters
     * @return
     */
    public static String startHttpGet(String address
            , List<Pair<String, String>> parameters
            , boolean isUrlEncode) {
        String response = null;
        int retryCount = 5;
        int retryIntervalMillis = 2000;
        int roopCount = 0;
        // The full URL, query included, is built once and reused by every attempt. Retry timing
        // matches the POST variant.
        String sendUrl = createGetUrl(address, parameters, isUrlEncode);

        while (roopCount < retryCount) {
            response = ConnectionUtility.startHttpGet(sendUrl);
            if (response != null) {
                break;
            }
            roopCount++;
            sleep(retryIntervalMillis);
        }

        return response;
    }

    /**
     * POST要求のパラメータを作成する
     * @param parameters
     * @param isUrlEncode
     * @return
     */
    private static String createPostParameter(List<Pair<String, String>> parameters, boolean isUrlEncode) {
        // Produces "k1=v1&k2=v2" from the pairs in list order. When isUrlEncode is true, only
        // values are encoded as UTF-8 form data and keys are appended unchanged. Example: [("a","x
        // y"),("b","1")] with encoding gives "a=x+y&b=1". A null or empty list gives an empty
        // string.
        String logTag = TAG.concat("#createPostParameter");
        StringBuilder sb = new StringBuilder();

        if (parameters != null && 1 <= parameters.size()) {
            String value;
            Pair<String, String> p;
            int size = parameters.size();
            for (int i = 0; i < size; i++) {
                p = parameters.get(i);
                // A pair with a null value is omitted entirely, key included.
                if (p.second == null) continue;
                value = null;
                if (isUrlEncode) {
                    // 値部分のみエンコード
                    try {
                        value = URLEncoder.encode(p.second, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // If encoding fails, value stays null and the pair is dropped after the
                        // warning.
                        e.printStackTrace();
                        Log.w(logTag, "パラメータのエンコードに失敗しました。param = ".concat(p.toString()));
                    }
                } else {
                    value = p.second;
                }
                if (value != null) {
                    sb.append(p.first);
                    sb.append("=");
                    sb.append(value);
                    // The separator check uses the pair's index in the original list, so "&"
                    // follows every appended pair except the one at the last index.
                    if (i != parameters.size() - 1) {
                        sb.append("&");
                    }
                }
            }
        }
        DebugLogger.d(logTag, "url = ".concat(sb.toString()));
        return sb.toString();
    }

    /**
     * GET要求のURLを作成する
     * @param address
     * @param parameters
     * @param isUrlEncode
     * @return
     */
    private static String createGetUrl(String address, List<Pair<String, String>> parameters, boolean isUrlEncode) {
        String logTag = TAG.concat("#createGetUrl");
        // With no parameters, the address is returned unchanged and no "?" is added.
        String getUrl = address;

        if (parameters != null && 1 <= parameters.size()) {
            StringBuilder sb = new StringBuilder(address);
            String value;
            Pair<String, String> p;

            // Query assembly follows the same rules as createPostParameter; for example,
            // ("q","a&b") with encoding appends "?q=a%26b" to the address.
            sb.append("?");
            int size = parameters.size();
            for (int i = 0; i < size; i++) {
                p = parameters.get(i);
                if (p.second == null) continue;
                value = null;
                if (isUrlEncode) {
                    // 値部分のみエンコード
                    try {
                        value = URLEncoder.encode(p.second, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.w(logTag, "パラメータのエンコードに失敗しました。param = ".concat(p.toString()));
                    }
                } else {
                    value = p.second;
                }
                if (value != null) {
                    sb.append(p.first);
                    sb.append("=");
                    sb.append(value);
                    if (i != parameters.size() - 1) {
                        sb.append("&");
                    }
                }
            }
            getUrl = sb.toString();
        }
        DebugLogger.d(logTag, "url = ".concat(getUrl));
        return getUrl;
    }

    /**
     * Makes a single GET attempt. Only a read timeout is set, so connecting uses the platform
     * default. Every exception is printed and turns into null, and the connection is disconnected
     * in all cases.
     */
    private static String startHttpGet(String sendUrl) {
        String logTag = TAG.concat("#startHttpGet");

        HttpURLConnection conn = null;
        String response = null;
        try {
            DebugLogger.i(logTag, "sendUrl = ", sendUrl);
            // URL作成、POST/GET生成の基本
            URL url = new URL(sendUrl);
            // Webページと通信を行うためのオブジェクトの生成
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setReadTimeout(5 * 1000);   // 読み込み時のタイムアウト設定

            // 接続
            conn.connect();
            boolean isResponseOk = isResponseOk(conn);
            if (isResponseOk) {
                response = IOUtility.convertInputStreamToString(conn.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    /**
     * 不正なステータスが帰ってきた場合のエラーハンドリングをする
     * @param response
     * @return
     * @throws IOException
     */
    private static boolean isResponseOk(HttpURLConnection response) throws IOException {
        // getResponseCode sends the request if it has not gone yet and may throw IOException,
        // which reaches the caller's catch. Only 200 counts as success, so a 201 or 204 also
        // returns false and causes a retry.
        String logTag = TAG.concat("#isResponseOk");
        int statusCode = response.getResponseCode();

        DebugLogger.i(logTag, "url = " , response.getURL());
        DebugLogger.i(logTag, StringUtility.append("statusCode = ", String.valueOf(statusCode)));

        boolean ret = false;
        // Headers are read only for debug logging and do not affect the result.
        Map<String, List<String>> headers = response.getHeaderFields();
        if (headers != null) {
            DebugLogger.i(logTag, "レスポンスヘッダーを出力");
            DebugLogger.i(logTag, headers.toString());
        }

        if (HttpURLConnection.HTTP_OK == statusCode) {
            ret = true;
        } else {
            Log.w(logTag, "response error");
            Log.w(logTag, StringUtility.append("error code = ", String.valueOf(statusCode)));
        }
        return ret;
    }

    /**
     * Interruption ends the wait early and is printed; the retry loop carries on with its next
     * attempt.
     */
    private final static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
