/*
 * Shows the top page in a WebView and turns the page's navigation callbacks into in-app screens.
 * The page URL carries the stored user id and token. CustomWebViewClient reports each URL change
 * to onLoadingUrl with a function name, which is dispatched to CustomWebViewClientLogic. When the
 * activity is created, a background thread also fetches the review request text into shared
 * preferences, and an app introduction dialog may be shown once. doFortune shows a progress dialog
 * and starts GetDivineThread, storing fortuneMenu and pageCode for onGetDivine, which parses the
 * result, closes the dialog and opens the result screen. onResume reloads the page on a new day,
 * and onDestroy tears the WebView down.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.bravazo.android.fortune_lib.constants.FragmentConstants.BackStackTag;
import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.model.fragment.CustomWebViewClientLogic;
import jp.co.bravazo.android.fortune_lib.model.option.Option;
import jp.co.bravazo.android.fortune_lib.model.thread.GetDivineThread;
import jp.co.bravazo.android.fortune_lib.util.CustomWebViewClient;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.fortune_lib.util.JsonUtility;
import jp.co.bravazo.android.fortune_lib.util.OptionUtility;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_lib.view.dialog.ProgressDialogFragment;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONObject;

/**
 * TOPフラグメント
 */
public class TopFragment extends BaseFragment
        implements CustomWebViewClient.OnLoadingUrlListener, GetDivineThread.OnGetDivineFinishListener {

    /**
     * Prefix for the per-method log tags built with concat.
     */
    private static final String TAG = TopFragment.class.getSimpleName();

    /**
     * Assigned in afterOnActivityCreated and set back to null by destroyWebView, so callers such
     * as pageReload must check for null.
     */
    private WebView topWebView = null;

    /**
     * Set by doFortune and read by onGetDivine, which passes its code to the result screen.
     */
    private Menu fortuneMenu = null;

    /**
     * Set by doFortune and forwarded by onGetDivine; the FUNC_OPEN_RESULT branch of onLoadingUrl
     * resets it to an empty string.
     */
    private String pageCode = null;

    // ダイアログのID
    private static final int DIALOG_ID_APP_LINK = 100;

    /**
     * Maximum value handed to the progress dialog, which is created in spinner style.
     */
    private static final int PROGRESS_MAX = 100;

    /**
     * The same tag is used to show the progress dialog and later to find and dismiss it, so both
     * uses must match.
     */
    private static final String DIALOG_TAG_GET_DIVINE_PROGRESS = "DIALOG_TAG_GET_DIVINE_PROGRESS";

    /**
     * Screen name reported to Firebase each time the view is created.
     */
    private static final String GA_PAGE_CODE = "トップ";

    /**
     * {@inheritDoc}
     *
     * @param inflater           Layoutをinflateするinflater
     * @param container          Fragmentが貼り付けられる親のLayout
     * @param savedInstanceState インスタンスの復元データ
     * @return 貼り付けるview
     */
    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String logTag = TAG.concat("#onCreateView");
        Log.d(logTag, "start onCreateView");

        // 特に設定は無し
        View view = inflater.inflate(R.layout.fragment_top, null);

        // The screen view is tracked on every view creation, including recreation.
        FirebaseManager.getInstance(getContext()).trackScreenView(GA_PAGE_CODE);

        Log.d(logTag, "end onCreateView");

        return view;
    }

    /**
     * onActivityCreatedの後処理を追加する
     */
    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        String logTag = TAG.concat("#afterOnActivityCreated");
        Log.d(logTag, "start afterOnActivityCreated");
        super.afterOnActivityCreated(savedInstanceState);

        // WebView
        topWebView = getActivity().findViewById(R.id.top_webview);
        // JavaScript is turned on before any URL is loaded, so the top page's scripts run from the
        // first load.
        topWebView.getSettings().setJavaScriptEnabled(true);

        // データ
        SharedPreferences prefs = getActivity().getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        // Missing user_id or user_token preferences become empty values in the URL rather than
        // failing.
        String url = createTopUrl(prefs);

        // ページ読み込み設定
        CustomWebViewClient customWebViewClient = new CustomWebViewClient(getActivity(), this);
        // The client is set before loadUrl so that URL changes from the first load already reach
        // onLoadingUrl on this fragment.
        topWebView.setWebViewClient(customWebViewClient);
        topWebView.loadUrl(url);

        // レビュー依頼文言取得
        getReviewMessage();

        // アプリリンク確認ダイアログ
        checkAppLinkDialog();

        Log.d(logTag, "end afterOnActivityCreated");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // WebView teardown runs after the base class's onDestroy.
        super.onDestroy();
        // WebViewの破棄
        destroyWebView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onDialogButtonClick(DialogFragment dialogFragment, DialogInterface dialog, int which, int dialogId) {
        // 他アプリ紹介ダイアログ
        if (dialogId == DIALOG_ID_APP_LINK) {
            // Dialog ids other than DIALOG_ID_APP_LINK are ignored.
            onAppLinkDialogClick(dialog, which);
        }
        // Returns false for every dialog id, including the handled one.
        return false;
    }

    /**
     * WebViewのUrlが変化した時のアクションを記述する
     *
     * @param webView      WebView
     * @param url          呼び出されたurl
     * @param functionName url判定後のアクションを定義した関数名
     */
    @Override
    public void onLoadingUrl(WebView webView, String url, String functionName) {

        String logTag = TAG.concat("#onLoadingUrl");
        DebugLogger.d(logTag, "url = ".concat(url));
        DebugLogger.d(logTag, "function = ".concat(functionName));

        // A new logic object bound to the main activity is created for each callback.
        CustomWebViewClientLogic logic = new CustomWebViewClientLogic(getMainActivity());

        // Dispatches on the function name the client resolved. Each navigating branch passes
        // STACK_TAG_TOP_FRAGMENT as the back stack tag.
        if (functionName.equals(Define.FUNC_OPEN_MENU_LIST)) {
            logic.funcOpenMenuList(BackStackTag.STACK_TAG_TOP_FRAGMENT);
        } else if (functionName.equals(Define.FUNC_OPEN_MENU)) {
            logic.funcOpenMenu(url, functionName, BackStackTag.STACK_TAG_TOP_FRAGMENT);
        } else if (functionName.equals(Define.FUNC_OPEN_BOOK_MENU_SCHEDULE)) {
            logic.funcOpenBookMenuSchedule(url, functionName, BackStackTag.STACK_TAG_TOP_FRAGMENT);
        } else if (functionName.equals(Define.FUNC_OPEN_BOOK)) {
            logic.funcOpenBook(url, functionName, BackStackTag.STACK_TAG_TOP_FRAGMENT);
        } else if (functionName.equals(Define.FUNC_OPEN_SELF_PROFILE) || functionName.equals(Define.FUNC_OPEN_SETTINGS)) {
            // 特に何もしない
        } else if (functionName.equals(Define.FUNC_OPEN_RESULT)) {
            // Clears any page code left from an earlier doFortune call before the result is opened
            // from the top page. funcOpenResultFromTop receives this fragment itself.
            this.pageCode = "";
            logic.funcOpenResultFromTop(url, functionName, this);
        } else {
            // Unknown function names are only logged, together with their URL, and cause no
            // navigation.
            Log.w(logTag, "不明なfunction function = ".concat(functionName));
            Log.w(logTag, "url = ".concat(url));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the current page only when Utility.isAnotherDay reports a date change. Otherwise
        // the page is left as it was.
        if (Utility.isAnotherDay(getContext())) {
            pageReload();
        }
    }

    /**
     * トップページ再読み込み
     */
    public void pageReload() {
        String logTag = TAG.concat("#pageReload");
        DebugLogger.i(logTag, "top page 再読み込み : ", this.topWebView);
        // The WebView is null before afterOnActivityCreated and after destroyWebView, so a reload
        // at those times is skipped.
        if(this.topWebView != null) {
            this.topWebView.reload();
        }
    }

    /**
     * アプリダウンロードダイアログを判断し表示する
     *
     */
    private void checkAppLinkDialog() {

        // 他アプリ紹介ダイアログが表示可能かチェック
        if (isAppLinkDialog()) {
            // Covers both showing the dialog and writing the preference. Any exception is reported
            // to Firebase twice, once as an event and once as a screen path carrying the trace.
            try {
                // ダイアログを表示
                showAppLinkDialog();
                // ダイアログを表示した時点で、データをクリアし次回表示しないようにする
                SharedPreferences.Editor e = getActivity().getSharedPreferences(
                        "fortune_pref", Context.MODE_PRIVATE).edit();
                // Clearing the flag makes isAppLinkDialog return false from now on, until
                // something stores is_app_link as true again.
                e.putBoolean("is_app_link", false);
                // commit writes synchronously, so the flag is saved before this method returns.
                e.commit();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseManager.getInstance(getContext()).trackEvent("Exception", "createAppLinkDialog", Utility.getTrace(e), 0);
                FirebaseManager.getInstance(getContext()).trackScreenView("/Exception?msg=" + Utility.getTrace(e));
            }
        }
    }

    /**
     * Top画面用URL作成
     *
     * @param prefs SharedPreferences
     * @return url
     */
    private String createTopUrl(SharedPreferences prefs) {

        String url = StringUtility.append("https://",
                getString(R.string.server_host),
                "/app/page.html?",
                "&user_id=", prefs.getString("user_id", ""),
                "&user_token=", prefs.getString("user_token", ""));

        return url;
    }

    /**
     * WebViewの破棄
     */
    private void destroyWebView() {
        // The null check makes repeated calls harmless, because the field is cleared at the end.
        if (topWebView != null) {
            // Loading is stopped and both clients are detached before destroy, so no further page
            // callbacks reach this fragment.
            topWebView.stopLoading();
            topWebView.setWebChromeClient(null);
            topWebView.setWebViewClient(null);
            topWebView.destroy();
            topWebView = null;
        }
    }

    /**
     * レビュー依頼文言を取得
     */
    private void getReviewMessage() {
        final String logTag = TAG.concat("#getReviewMessage");
        // メインスレッドのハンドラ
        final Handler uiHandler = new Handler(Looper.getMainLooper());

        // The option lookup runs off the main thread. Its result is posted to the main looper
        // through uiHandler.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // オプション情報の取得
                    Option op = OptionUtility.getOption(getContext());
                    // If there is no option or its contents are empty, nothing is written, and any
                    // earlier review_request_text stays in place.
                    if(op == null || op.getContents().isEmpty()) {
                        Log.w(logTag, "オプション情報を取得できませんでした");
                        return;
                    }
                    Log.d(logTag, "Option = " + op.toString());
                    // Only the first contents entry is read.
                    final String message = op.getContents().get(0).getReview_request_text();
                    // データ保存
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The context is checked when the posted task runs on the main thread,
                            // because the fragment may have been detached while the lookup was
                            // running.
                            Context context = getContext();
                            // フラグメントが破棄されているなら保存しない
                            if (context == null) {
                                return;
                            }
                            SharedPreferences prefs = context
                                    .getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor e = prefs.edit();
                            e.putString("review_request_text", message);
                            e.commit();
                        }
                    });
                } catch (Exception e) {
                    // Failures are only printed, and nothing is stored.
                    e.printStackTrace();
                }
            }
        });
        // The thread is started without a kept reference, so it is never joined or interrupted.
        t.start();
    }

    /**
     * 他アプリ紹介ダイアログ表示可否
     *
     * @return 表示可：true、表示不可：false
     */
    private boolean isAppLinkDialog() {

        String logTag = TAG.concat("#isAppLinkDialog");

        // SharedPreferences
        SharedPreferences pref = getActivity().getSharedPreferences(
                "fortune_pref",
                Context.MODE_PRIVATE);

        // SharedPreferencesのデータ参照
        String packageName = pref.getString("app_link_package", "");

        // getApplicationInfo throws NameNotFoundException when the package is absent, and that
        // exception is the only path that can lead to showing the dialog.
        PackageManager pm = getActivity().getPackageManager();
        try {
            // 指定したパッケージがインストールされているか確認
            pm.getApplicationInfo(packageName, 0);
            Log.i(logTag, "インストール済：" + packageName);
            // If the app is already installed, the dialog is never shown, whatever the flag or
            // dates say.
            return false;           // すでにインストール済なのでダイアログは表示しない
        } catch (PackageManager.NameNotFoundException e) {
            // 指定したパッケージがインストールされていない
            e.printStackTrace();
            Log.d(logTag, "インストールされていない：" + packageName);

            // 指定アプリインストール後は出力しないようにする
            // SharedPreferencesのデータ参照  指定したアプリがインストールされていない場合は常に出力
            boolean isAppLink = pref.getBoolean("is_app_link", false);
            // is_app_link defaults to false, so the dialog appears only after something has stored
            // true.
            if (!isAppLink) {
                Log.i(logTag, "紹介ダイアログ出力対象外");
                return false;   // 出力対象外
            } else {
                // 指定期間内かチェック
                try {
                    String sd = pref.getString("app_link_start_date", "2001/01/01 00:00");
                    String ed = pref.getString("app_link_end_date", "2030/01/01 00:00");

                    // getString returns a stored empty string instead of the default, so empty
                    // values are replaced here with the same wide defaults.
                    sd = sd.length() > 0 ? sd : "2001/01/01 00:00";
                    ed = ed.length() > 0 ? ed : "2030/01/01 00:00";

                    // now is only logged; the comparison below uses the Calendar time instead.
                    String now = Utility.getCurrentDate();
                    // Stored dates must match this pattern; if parsing fails, the catch below is
                    // reached and the method returns false.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

                    Log.d(logTag, "sd: " + sd);
                    Log.d(logTag, "ed: " + ed);
                    Log.d(logTag, "now: " + now);

                    Date dsd = sdf.parse(sd);
                    Date ded = sdf.parse(ed);
                    Calendar calendar = Calendar.getInstance();
                    Date dnow = calendar.getTime();

                    Log.d(logTag, "dsd: " + dsd.getTime());
                    Log.d(logTag, "ded: " + ded.getTime());
                    Log.d(logTag, "dnow: " + dnow.getTime());

                    // Both bounds are exclusive. With the defaults, from 2001/01/01 00:00 to
                    // 2030/01/01 00:00, any current time strictly between them returns true, and a
                    // time exactly equal to either bound returns false.
                    if (dsd.getTime() < dnow.getTime() && dnow.getTime() < ded.getTime()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e1) {
                    // A parse failure falls through to the final return false.
                    Log.e(logTag, "parse exception");
                    e1.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * アプリダウンロードダイアログが選択されたイベント
     *
     * @param dialog
     * @param which
     */
    private void onAppLinkDialogClick(DialogInterface dialog, int which) {

        // アプリをダウンロードする
        if (which == DialogInterface.BUTTON_POSITIVE) {

            // フラグメント用SharedPreferencesを生成
            SharedPreferences pref = getActivity().getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);

            // SharedPreferencesに紹介アプリのパッケージ名を取り出す
            String appName = pref.getString("app_link_package", "");

            // The tap is tracked before the store page is opened.
            FirebaseManager.getInstance(getContext()).trackEvent("他アプリ紹介", "tap", "TOP画面", 0);

            // 端末にインストール済のマーケットで該当アプリのページを開く
            Uri uri = Uri.parse("market://details?id=" + appName);
            // Opens the app_link_package id through the market details URI scheme.
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }

    /**
     * アプリ紹介ダイアログ
     */
    private void showAppLinkDialog() {
        // フラグメント用SharedPreferencesを生成
        SharedPreferences prefs = getActivity().getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        // SharedPreferencesから表示するメッセージを取得する
        String msg = prefs.getString("app_link_msg", "");

        // ダイアログの表示
        MessageDialogFragment dialog = MessageDialogFragment
                .newInstance(null, msg, "アプリを見る", "閉じる", false, DIALOG_ID_APP_LINK, getMainActivity());
        // Shown with no tag. Its button clicks are matched by DIALOG_ID_APP_LINK in
        // onDialogButtonClick.
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Starts a fortune for the menu with the given code. It shows the progress dialog first,
     * stores the menu and page code for onGetDivine, then starts GetDivineThread with the user,
     * that menu, the self profile, null and this listener. The result arrives asynchronously in
     * onGetDivine.
     */
    public void doFortune(String menuCode, String pageCode) {

        // 占い処理開始のメッセージを表示
        showDivineProgressDialog();

        // ユーザー情報
        UserJsonBean user = super.getUser();

        // これから占うメニュー
        MenuJsonBean menuJsonbean = super.getMenu();
        // Resolved from the menu bean supplied by BaseFragment.
        this.fortuneMenu = menuJsonbean.getMenuFromCode(menuCode);

        this.pageCode = pageCode;

        // ユーザーのプロフィールノード取得
        ProfileJsonBean selfProfile = user.getSelfProfile();

        // 占い
        GetDivineThread divineThread = new GetDivineThread(getContext(), user, this.fortuneMenu, selfProfile, null, this);
        divineThread.start();
    }

    /**
     * 鑑定取得完了処理
     *
     * @param divine 鑑定結果
     */
    @Override
    public void onGetDivine(String divine) {
        String logTag = TAG.concat("#onGetDivine");
        // If the fragment is detached or has no activity when the result arrives, all handling is
        // skipped, including closing the dialog.
        if (isDetached() || getActivity() == null) {
            // フラグメントが破棄されているなら後続処理は行わない
            return;
        }

        try {

            // Null, empty or unparseable results are thrown into the catch block, which closes the
            // progress dialog.
            if (StringUtility.isNullOrEmpty(divine)) {
                throw new Exception("鑑定結果の取得に失敗");
            }

            JSONObject json = JsonUtility.createJSONObject(divine);
            if (json == null) {
                throw new Exception("鑑定結果の解析に失敗");
            }

            FortuneResult fortuneResult = new FortuneResult(json);
            // The dialog is closed before the permission check. When permission is missing,
            // closing the dialog is the only visible effect.
            dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
            if (fortuneResult.isHasPermission()) {
                getMainActivity().startResultFragment(fortuneMenu.getCode(),
                        fortuneResult.getResultForJsonText(),
                        this.pageCode,
                        BackStackTag.STACK_TAG_TOP_FRAGMENT);
            }
        } catch (Exception e) {
            Log.e(logTag, "error : ", e);
            e.printStackTrace();
            // Closes the dialog on every failure path, so the non-cancelable spinner does not stay
            // on screen.
            dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
        }
    }

    /**
     * 占い処理中ダイアログを表示する
     *
     */
    private void showDivineProgressDialog() {

        String title = "鑑定中";
        String mes = "しばらくお待ちください。";

        ProgressDialogFragment dialogFragment = ProgressDialogFragment
                .newInstance(title, mes, PROGRESS_MAX, ProgressDialog.STYLE_SPINNER, true);
        // Not cancelable, so only dismissProgressDialog can close it.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), DIALOG_TAG_GET_DIVINE_PROGRESS);
    }

    /**
     * プログレスダイアログを閉じる
     *
     * @param dialogTag ダイアログ識別タグ
     */
    private void dismissProgressDialog(String dialogTag) {

        FragmentManager fm = getFragmentManager();
        // getFragmentManager returns null when the fragment is not attached; in that case nothing
        // is dismissed.
        if (fm == null) {
            return;
        }
        // Returns null if the dialog is already gone, so a second dismiss call does nothing.
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) fm.findFragmentByTag(dialogTag);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * 表示番号の取得
     *
     * @return 表示番号(TOP画面=3)
     */
    @Override
    public int getDisplayId() {
        return Define.DISPLAY_TOP;
    }
}
