/*
 * Controls navigation inside a WebView: it shows a spinner dialog while pages load and turns links
 * marked with Define.MODE_NATIVE into app actions. urlLoading matches each URL against function
 * markers and forwards most of them to the OnLoadingUrlListener through post. Book links first
 * fetch book data on a GetBookStatusThread, save it to a local file and only then notify the
 * listener. Store links and external links open through Intents on the Activity. The Activity and
 * listener are held weakly, and mWaitDialog is shared between page loads and book fetches.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.co.bravazo.android.fortune_lib.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.model.thread.GetBookStatusThread;
import jp.co.bravazo.android.fortune_lib.model.thread.SendTrackAnalyticsThread;

import org.json.JSONObject;

public class CustomWebViewClient extends WebViewClient{

    private static final String TAG = CustomWebViewClient.class.getSimpleName();

    /**
     * Weak, so this client does not keep the Activity alive; once it is collected, review prompts
     * and external links are skipped.
     */
    private WeakReference<Activity> activity;
    /**
     * Also weak: if the listener is collected, post silently drops notifications.
     */
    private WeakReference<CustomWebViewClient.OnLoadingUrlListener> listener;
    /**
     * Only one dialog exists at a time, because createLoadingDialog closes the previous one before
     * replacing this field.
     */
    private ProgressDialog mWaitDialog;
    // GetBookStatusThread holds its listener only weakly; this keeps the one in flight alive
    private GetBookStatusThread.OnGetBookStatusFinishListener bookStatusListener;

    public interface OnLoadingUrlListener {
        /**
         * function is the Define marker that matched the URL, so implementations can switch on it.
         */
        void onLoadingUrl(WebView web, String url, String function);
    }

    public CustomWebViewClient(Activity activity, OnLoadingUrlListener listener) {
        super();
        this.activity = new WeakReference<Activity>(activity);
        this.listener = new WeakReference<OnLoadingUrlListener>(listener);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A redirect or new navigation starts another page, which replaces the dialog rather than
        // stacking a second one.
        createLoadingDialog();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        closeLoadingDialog();
    }

    /**
     * Entry point before API 21; both overloads share urlLoading. Returning true stops the WebView
     * from loading the URL itself, and a null or empty URL returns false so the WebView proceeds.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean isHandled = false;
        if (!StringUtility.isNullOrEmpty(url)) {
            isHandled = urlLoading(view, url);
        }
        return isHandled;
    }

    @RequiresApi(api = 21)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean isHandled = false;
        // The request's Uri is flattened to a string so the same substring matching applies.
        String url = request.getUrl().toString();
        if (!StringUtility.isNullOrEmpty(url)) {
            isHandled = urlLoading(view, url);
        }
        return isHandled;
    }

    private boolean urlLoading(WebView view, String url) {

        String logTag = TAG.concat("#urlLoading");
        Log.d(logTag, "start urlLoading");

        DebugLogger.i(logTag, "url = ", url);
        // Starts true, so any native-mode URL counts as handled even when no function marker
        // matches or the matching branch does nothing.
        boolean isHandled = true;
        if (url.contains(Define.MODE_NATIVE)) {
            // Markers are matched with contains and the first match wins, so reordering these
            // checks can change which function a URL triggers.
            if (url.contains(Define.FUNC_OPEN_MENU_LIST)) {
                post(view, url, Define.FUNC_OPEN_MENU_LIST);
            } else if (url.contains(Define.FUNC_OPEN_MENU)) {
                // Analytics are started on their own thread before the listener hears of the menu.
                sendAnalytics(view.getContext(), url);
                post(view, url, Define.FUNC_OPEN_MENU);
            } else if (url.contains(Define.FUNC_OPEN_BOOK_MENU_SCHEDULE)) {
                loadBookScheduleUrl(view, url);
            } else if (url.contains(Define.FUNC_OPEN_BOOK)) {
                loadOpenBookUrl(view, url);
            } else if (url.contains(Define.FUNC_OPEN_SELF_PROFILE)) {
                // 何もしない
            } else if (url.contains(Define.FUNC_OPEN_SETTINGS)) {
                // 何もしない
            } else if (url.contains(Define.FUNC_OPEN_SAFARI)) {
                startOpenSafari(url);
            } else if (url.contains(Define.FUNC_OPEN_RESULT)) {
                post(view, url, Define.FUNC_OPEN_RESULT);
            }
        } else if (url.contains("market://") || url.contains("https://play.google.com/")) {
            startOpenGooglePlay(url);
        } else {
            // Returning false lets the WebView load any other URL normally.
            isHandled = false;
            Log.w(logTag, "不明なURL url = ".concat(url));
        }
        return isHandled;
    }

    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Both error overloads only log and leave the WebView's own error handling in place.
        super.onReceivedError(view, errorCode, description, failingUrl);
        String logTag = TAG.concat("#onReceivedError");
        Log.d(logTag, "start onReceivedError");
        String errorCodeString = StringUtility.append("errorCode = ", errorCode);
        Log.w(logTag, errorCodeString);
        String errorDescription = StringUtility.append("description", description);
        Log.w(logTag, errorDescription);
        String errorFailingUrl = StringUtility.append("failingUrl", failingUrl);
        Log.w(logTag, errorFailingUrl);
        Log.d(logTag, "end onReceivedError");
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        String logTag = TAG.concat("#onReceivedError");
        Log.d(logTag, "start onReceivedError");
        String requestToString = StringUtility.append("WebResourceRequest = ", request);
        Log.w(logTag, requestToString);
        String errorToString = StringUtility.append("WebResourceError", error);
        Log.w(logTag, errorToString);
        Log.d(logTag, "end onReceivedError");
    }

    private void post(WebView web, String url, String function) {
        // Resolved on every call because the referent may be collected between navigations.
        OnLoadingUrlListener l = listener.get();
        if (l != null) {
            l.onLoadingUrl(web, url, function);
        }
    }

    /**
     * ローディング中のダイアログを表示する
     */
    private void createLoadingDialog() {
        // Closing first keeps page loads and book fetches from leaving behind a dialog that this
        // field no longer references and so cannot dismiss.
        closeLoadingDialog();
        mWaitDialog = new ProgressDialog(activity.get());
        mWaitDialog.setMessage("読み込み中");
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitDialog.show();
    }

    /**
     * ローディングダイアログを閉じる
     */
    private void closeLoadingDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later close call does nothing.
        mWaitDialog = null;
    }

    private void sendAnalytics(Context context, String url) {
        String logTag = TAG.concat("#sendAnalytics");
        // Takes the text after the first "?". With no "?", indexOf gives -1, so the offset is 0
        // and the whole URL is parsed as the query.
        String tmpStr = url.substring(url.indexOf("?") + 1);

        HashMap<String, String> analyticsParams =
                Utility.getQueryCustomMap(tmpStr);
        // Tracking is sent only when the "_tec" parameter is present; otherwise the parameters are
        // just logged.
        if (analyticsParams.get("_tec") != null) {
            UserJsonBean user = new UserJsonBean(context);
            SendTrackAnalyticsThread thread = new SendTrackAnalyticsThread(context, user, analyticsParams);
            thread.start();
        } else {
            Log.w(logTag, "_tec is null params = ".concat(analyticsParams.toString()));
        }
    }

    /**
     * 本のスケジュール画面用に本情報を取得する
     * @param web
     * @param url
     */
    private void loadBookScheduleUrl(WebView web, String url) {
        // No book name is passed for the schedule screen.
        startGetBookStatusThread(web, url, null, Define.FUNC_OPEN_BOOK_MENU_SCHEDULE);
    }

    /**
     * 本を開くURLのパラメータに従って本情報を取得する
     * @param web
     * @param url
     */
    private void loadOpenBookUrl(WebView web, String url) {
        String tmpStr = url.substring(url.indexOf("?") + 1);
        HashMap<String, String> params =
                Utility.getQueryCustomMap(tmpStr);
        // Without "book_name" nothing happens, although urlLoading has already reported the URL as
        // handled.
        if (params.containsKey("book_name")) {
            String targetName = params.get("book_name");
            // Only the presence of "require_review" matters; its value is ignored.
            if (params.containsKey("require_review")) {
                // アプリ評価の要求対象
                requestReview(web, url, targetName);
            } else {
                startGetBookStatusThread(web, url, targetName, Define.FUNC_OPEN_BOOK);
            }
        }
    }

    /**
     * 本を開く前にアプリ評価を要求する
     * @param web
     * @param url
     * @param targetName
     */
    private void requestReview(final WebView web, final String url, final String targetName) {
        final Activity act = activity.get();
        if (act != null) {
            final SharedPreferences mPrefs =
                    act.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
            // The prompt is skipped only once "is_reviewed" has been stored as true; until then,
            // every review-flagged book link asks again.
            boolean isContains = mPrefs.contains("is_reviewed");
            boolean isReviewed = mPrefs.getBoolean("is_reviewed", false);
            if (isContains && isReviewed) {
                // すでにアプリの評価が終わっている場合はアプリを評価してもらう言い回し画面を表示しない
                startGetBookStatusThread(web, url, targetName, Define.FUNC_OPEN_BOOK);
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(act);

                // The text comes from the "review_request_text" preference and falls back to the
                // built-in message when that is missing or empty.
                String msg = mPrefs.getString("review_request_text", "");
                if (StringUtility.isNullOrEmpty(msg)) {
                    msg = "より良いアプリにするために是非レビューにご協力ください！\n";
                    msg = msg.concat("ご協力いただいた方全員に【特別な鑑定】をプレゼントいたします。\n");
                }
                dialog.setTitle("アプリ評価のお願い");
                dialog.setMessage(msg);

                dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // commit writes synchronously, so the flag is stored before the store
                        // Activity takes over and the next tap will not prompt again.
                        mPrefs.edit().putBoolean("is_reviewed", true).commit();
                        Uri uri = Uri.parse("market://details?id=" + act.getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        act.startActivity(intent);
                        // The book fetch continues after launching the store, completing the
                        // original request.
                        startGetBookStatusThread(web, url, targetName, Define.FUNC_OPEN_BOOK);
                    }
                });
                dialog.setNegativeButton("後で", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only closes the dialog: no book is fetched and the flag stays
                        // unset.
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        }
    }

    private void startGetBookStatusThread(final WebView web, final String url, String targetName, final String function) {
        // The dialog shown here is closed in the callback. The listener is saved in
        // bookStatusListener, replacing any earlier one.
        createLoadingDialog();
        GetBookStatusThread thread = new GetBookStatusThread(web.getContext(), targetName ,
                bookStatusListener = new GetBookStatusThread.OnGetBookStatusFinishListener() {
                    @Override
                    public void onGetBookStausFinish(JSONObject bookJson) {
                        closeLoadingDialog();
                        // The listener is notified only when the book JSON was non-null and
                        // written successfully; otherwise the tap ends with no further action.
                        boolean isSaved = saveBookJson(web.getContext(), bookJson);
                        if (isSaved) {
                            post(web, url, function);
                        }
                    }
                });
        thread.start();
    }

    /**
     * SafariでURL開く
     */
    private void startOpenSafari(String url) {
        Activity act = activity.get();
        if (act != null) {
            // The target comes from the "url" query parameter, URL-decoded as UTF-8, and only http
            // and https targets are opened.
            String tmpStr = url.substring(url.indexOf("?") + 1);
            HashMap<String, String> queryCustomMap = Utility.getQueryCustomMap(tmpStr);
            try
            {
                Uri uri = Uri.parse(URLDecoder.decode(queryCustomMap.get("url"), "UTF-8"));
                String scheme = uri.getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    Log.w(TAG.concat("#startOpenSafari"), "不明なURL url = ".concat(uri.toString()));
                    return;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                act.startActivity(i);
            } catch(Exception e) {
                // A missing "url" parameter makes decode throw, and a device with no matching
                // Activity throws on startActivity; both end here.
                e.printStackTrace();
            }
        }
    }

    /**
     * GooglePlayを開く
     * @param url
     */
    private void startOpenGooglePlay(String url) {
        Activity act = activity.get();
        if (act != null) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Accepts market: URIs, or https URIs whose host is play.google.com. An https link to
            // another host that merely contains the store address in its query is rejected.
            boolean isGooglePlay = "market".equalsIgnoreCase(scheme)
                    || ("https".equalsIgnoreCase(scheme) && "play.google.com".equalsIgnoreCase(uri.getHost()));
            if (!isGooglePlay) {
                Log.w(TAG.concat("#startOpenGooglePlay"), "不明なURL url = ".concat(url));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            act.startActivity(intent);
        }
    }

    /**
     * 本情報の保存処理
     * @param bookJson
     */
    private static boolean saveBookJson(Context context, JSONObject bookJson) {
        String logTag = TAG.concat("#saveBookJson");
        boolean isSaved = true;
        if (bookJson != null) {
            try {
                Utility.writeLocalData(bookJson.toString(), context
                        , FileNameConstants.BOOK_SAVED_FILE_NAME);
            } catch (BravazoServerException e) {
                e.printStackTrace();
                Log.w(logTag, "book情報の保存に失敗しました");
                isSaved = false;
            }
        } else {
            // 本情報がnullの場合はfalse
            isSaved = false;
        }
        return isSaved;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The inherited behaviour cancels the load, so a page with a certificate error is not
        // shown; this override only adds logging.
        super.onReceivedSslError(view, handler, error);
        String logTag = TAG.concat("#onReceivedSslError");
        Log.d(logTag, "start onReceivedSslError");
        Log.w(logTag, "SslErrorHandler = ".concat(handler.toString()));
        Log.w(logTag, "SslError = ".concat(error.toString()));
        Log.d(logTag, "end onReceivedSslError");
    }
}
