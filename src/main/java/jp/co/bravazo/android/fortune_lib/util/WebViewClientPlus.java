/*
 * Drives a WebView's page loads and link taps. While the first page in the history loads, it shows
 * a titled Dialog and closes it when the page finishes or the main frame fails; a failure also
 * shows an error toast. Link handling is split over two shouldOverrideUrlLoading overloads that
 * run the same steps: mailto links and native inquiry links open a mail app through
 * startMailActivity, and any other URL is loaded back into the same WebView. The dialog field is
 * the only state the load callbacks share, and dismissDialog is the single place that closes and
 * clears it.
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;

import jp.co.bravazo.android.ipob00.R;

public class WebViewClientPlus extends WebViewClient {

    private final static String TAG = WebViewClientPlus.class.getSimpleName();

    /**
     * Query parameters of the last native inquiry URL; each inquiry replaces the whole map, and
     * only the addr and app_name keys are read.
     */
    private HashMap<String, String> map;

    //ページ読み込み用ダイアログ
    private Dialog dialog = null;

    /**
     * WebView用ダイアログを非表示にします。
     */
    private void dismissDialog() {
        if (dialog != null) {
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
            // Clearing the reference whether or not the dialog was showing turns later calls into
            // no-ops, so both the finish and the error callbacks can run for one load.
            dialog = null;
        }
    }

    /**
     * Webページの読み込み開始ハンドラ<br>
     * ダイアログを表示します。
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // canGoBack is false only while the view has no earlier history entry, so the dialog
        // appears for the first page and not for later navigation inside the WebView.
        if (!view.canGoBack()) {
            // A first page that redirects starts twice; the earlier dialog is closed first.
            dismissDialog();
            dialog = new Dialog(view.getContext());
            dialog.setTitle("ページを読み込んでいます。");
            dialog.show();
        }
    }
    /**
     * Webページの読み込み完了ハンドラ<br>
     * ダイアログを非表示にします。
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if(dialog!=null){
            dismissDialog();
        }
    }
    /**
     * Webページの読み込みエラーハンドラ<br>
     * ダイアログを非表示にしエラーのトーストを表示します。
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback receives no request, so it reacts to every reported error without
        // checking whether the main frame failed.
        if (dialog != null) {
            dismissDialog();
        }
        // The toast is shown even when no dialog was open, for example for a failure after
        // navigating inside the view.
        Toast.makeText(view.getContext(), "ページの読み込みに失敗しました。", Toast.LENGTH_LONG).show();
    }

    /**
     * Webページの読み込みエラーハンドラ<br>
     * ダイアログを非表示にしエラーのトーストを表示します。
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A failed image or other subresource does not fail the page.
        if (!request.isForMainFrame()) {
            return;
        }
        if (dialog != null) {
            dismissDialog();
        }
        Toast.makeText(view.getContext(), "ページの読み込みに失敗しました。", Toast.LENGTH_LONG).show();
    }

    /**
     * メールアプリを起動します。メールアプリの無い端末ではトーストで知らせます。
     */
    private static void startMailActivity(WebView view, Intent intent) {
        try {
            // The activity is started from the application context, outside any Activity, so both
            // callers set FLAG_ACTIVITY_NEW_TASK on the intent first; Android refuses such a start
            // without it.
            view.getContext().getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app can take the intent, the tap ends in this toast instead of an
            // uncaught exception.
            Toast.makeText(view.getContext(), "メールアプリが見つかりませんでした。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * url起動時のイベントフック
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true at the end tells the WebView not to load the URL itself, so a URL that
        // reaches the final branch is loaded explicitly with loadUrl and stays inside this view.
        if(url != null){
            String logTag = TAG.concat("#shouldOverrideUrlLoading");
            DebugLogger.d(logTag,"start shouldOverrideUrlLoading");
            DebugLogger.d(logTag,"url = ".concat(url));
            if(url.startsWith("mailto:")){
                //問合せメール
                Uri uri = Uri.parse(url);
                // ACTION_SENDTO with the mailto URI lets the mail app take the recipient and any
                // other fields from the link itself.
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startMailActivity(view, intent);
            }else if(url.contains(Define.MODE_NATIVE)) {
                if (url.contains(Define.FUNC_SEND_INQUIRY)) {
                    // Everything after the first ? is treated as the query, e.g.
                    // ...?addr=x&app_name=y gives addr=x&app_name=y; with no ? indexOf returns -1
                    // and the whole URL is passed on.
                    String tmpStr = url.substring(url.indexOf("?") + 1);
                    map = Utility.getQueryCustomMap(tmpStr);
                    // Without an addr value the inquiry link does nothing, but it is still
                    // consumed because the method returns true.
                    if (map.get("addr") != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // message/rfc822 combined with ACTION_SEND limits the chooser to apps that
                        // handle e-mail messages.
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{map.get("addr")});
                        String appName = Utility.decodeUrl(map.get("app_name"), "UTF-8");
                        // The subject wraps the decoded app_name in 【】 followed by お問い合わせ, e.g.
                        // app_name=y gives 【y】 お問い合わせ; when decoding yields null, the app's own
                        // app_name string resource is used instead.
                        String subjectAppName = (appName == null)
                                ? "【" + view.getContext().getApplicationContext().getResources().getString(R.string.app_name) + "】 お問い合わせ"
                                : "【" + appName + "】 お問い合わせ";
                        intent.putExtra(Intent.EXTRA_SUBJECT, subjectAppName);
                        intent.putExtra(Intent.EXTRA_TEXT, Utility.infoMailBody(view.getContext()));
                        startMailActivity(view, intent);
                    }
                }
            }else{
                view.loadUrl(url);
            }
        }
        return true;
    }

    /**
     * リソースリクエスト時イベントフック
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // This newer form of the callback receives a WebResourceRequest and runs the same mailto,
        // native inquiry and loadUrl steps as the String overload, so a change to one branch must
        // be made in both.
        String logTag = TAG.concat("#shouldOverrideUrlLoading");
        Log.d(logTag,"start shouldOverrideUrlLoading");
        String url = request.getUrl().toString();
        if(url != null) {
            Log.d(logTag, "url = ".concat(url));
            if (url.startsWith("mailto:")) {
                //問合せメール
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startMailActivity(view, intent);
            } else if (url.contains(Define.MODE_NATIVE)) {
                if (url.contains(Define.FUNC_SEND_INQUIRY)) {
                    String tmpStr = url.substring(url.indexOf("?") + 1);
                    map = Utility.getQueryCustomMap(tmpStr);
                    if (map.get("addr") != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{map.get("addr")});
                        String appName = Utility.decodeUrl(map.get("app_name"), "UTF-8");
                        String subjectAppName = (appName == null)
                                ? "【" + view.getContext().getApplicationContext().getResources().getString(R.string.app_name) + "】 お問い合わせ"
                                : "【" + appName + "】 お問い合わせ";
                        intent.putExtra(Intent.EXTRA_SUBJECT, subjectAppName);
                        intent.putExtra(Intent.EXTRA_TEXT, Utility.infoMailBody(view.getContext()));
                        startMailActivity(view, intent);
                    }
                }
            } else {
                view.loadUrl(url);
            }
        }
        return true;
    }
}
