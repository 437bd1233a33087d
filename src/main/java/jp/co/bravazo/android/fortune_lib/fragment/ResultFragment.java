/*
 * Shows a fortune result by loading a server page into a WebView with JavaScript enabled.
 * newInstance stores the menu code, the result data and a fallback page code as arguments. Once
 * the activity exists, the menu is looked up by its code. If no menu is found, an error dialog is
 * shown, and its button pops back to the previous screen. Otherwise a URL is built from the
 * result's unique id and the user's id and token, and loaded into the WebView. Links that the page
 * triggers arrive in onLoadingUrl and are handed to CustomWebViewClientLogic, and the WebView is
 * torn down in onDestroy.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.bravazo.android.fortune_lib.constants.FragmentConstants.BackStackTag;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.model.fragment.CustomWebViewClientLogic;
import jp.co.bravazo.android.fortune_lib.util.CustomWebViewClient;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.fortune_lib.util.JsonUtility;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONObject;

/**
 * 鑑定結果画面を表現するフラグメントクラス
 */
public class ResultFragment extends BaseFragment implements
        CustomWebViewClient.OnLoadingUrlListener {

    private static final String TAG = ResultFragment.class.getSimpleName();

    // GA用ページコード
    private static final String GA_PAGE_CODE = "鑑定結果";

    /**
     * Argument keys for the Bundle that newInstance fills and afterOnActivityCreated and
     * getPageCode read.
     */
    private static final String KEY_RESULT_MENU_CODE_KEY = "result_menu_code_key";
    private static final String KEY_RESULT_DATA_KEY = "result_data_key";
    private static final String KEY_RESULT_PAGE_KEY = "result_page_key";

    /**
     * AlertDialog ID データ取得エラー表示
     */
    private static final int DIALOG_ID_SHOW_RESULT_ERROR = 100;

    // 結果表示画面
    private WebView resultWebView;

    /**
     * Uses "result" as the fallback page code, which applies only when the menu's options give no
     * result_page.
     */
    public static ResultFragment newInstance(String menuCode, String divine) {
        return newInstance(menuCode, divine, "result");
    }

    /**
     * All three values travel as fragment arguments, so they are kept when the system recreates
     * the fragment.
     */
    public static ResultFragment newInstance(String menuCode, String divine, String pageCode) {
        ResultFragment fragment = new ResultFragment();
        Bundle b = new Bundle();
        b.putString(KEY_RESULT_MENU_CODE_KEY, menuCode);
        b.putString(KEY_RESULT_DATA_KEY, divine);
        b.putString(KEY_RESULT_PAGE_KEY, pageCode);
        fragment.setArguments(b);

        return fragment;
    }

    @Nullable
    @Override
    protected View afterOnCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                     @Nullable Bundle savedInstanceState) {
        final String logTag = TAG + "#onCreateView";

        Log.d(logTag, "start onCreateView");

        View view = inflater.inflate(R.layout.fragment_result, null);

        Log.d(logTag, "end onCreateView");

        return view;
    }

    /**
     * Reads the menu code with an empty-string default, so a missing argument takes the error path
     * unless a menu has an empty code.
     */
    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);

        // GA タグ送信
        FirebaseManager.getInstance(getContext()).trackScreenView(GA_PAGE_CODE);

        // 鑑定結果を表示する
        String menuCode = getArguments().getString(KEY_RESULT_MENU_CODE_KEY, "");
        MenuJsonBean menuJson = super.getMenu();
        Menu menu = menuJson.getMenuFromCode(menuCode);

        // A menu code the loaded menu data does not know leads to the error dialog;
        // DIALOG_ID_SHOW_RESULT_ERROR makes its button call popBackStack.
        if (menu == null) {
            MessageDialogFragment msg = MessageDialogFragment.newInstance("表示失敗",
                    "結果の表示に失敗しました。", true, DIALOG_ID_SHOW_RESULT_ERROR, getMainActivity());
            msg.show(getFragmentManager(), null);
        } else {
            // The result string is parsed into JSON so that FortuneResult can supply the unique id
            // used in the URL.
            String displayDataForStr = getArguments().getString(KEY_RESULT_DATA_KEY);
            // 鑑定結果のデータからJSONを生成する
            JSONObject json = JsonUtility.createJSONObject(displayDataForStr);
            FortuneResult result = new FortuneResult(json);
            UserJsonBean user = super.getUser();
            // 結果のタイプ
            String pageCode = getPageCode(menu);
            // ユニークID
            String uniquId = result.getUniqueId();
            // ユーザID
            String userId = user.getId();
            // ユーザトークン
            String userToken = user.getToken();

            String resultUrl = StringUtility.append("https://", getResources().getString(R.string.server_host)
                    , "/app/page.html?"
                    , "page_code=", pageCode
                    , "&result_id=", uniquId
                    , "&user_id=", userId
                    , "&user_token=", userToken);

            // The WebView is kept in a field so that destroyWebView can release it in onDestroy.
            resultWebView = getActivity().findViewById(R.id.result_webview);

            // JavaScript を有効化
            resultWebView.getSettings().setJavaScriptEnabled(true);
            // The custom client passes page navigation to this fragment through onLoadingUrl.
            CustomWebViewClient customWebViewClient = new CustomWebViewClient(getActivity(),
                    this);
            // カスタムの WebViewClient をセットする
            resultWebView.setWebViewClient(customWebViewClient);
            // urlを読み込み
            resultWebView.loadUrl(resultUrl);
        }
    }

    /**
     * The parent's onDestroy runs first; the WebView is released afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // WebViewを破棄する
        destroyWebView();
    }

    /**
     * A non-null result_page in the menu options wins over the page code in the arguments. For
     * example, options {"result_page":"x"} give "x" even when "result" was passed to newInstance.
     */
    private String getPageCode(Menu menu) {
        // 結果ページのコードを決定する
        String pageCode;
        JSONObject option = menu.getOptions();
        // isNull is true both for a missing key and for a JSON null, so either one falls back to
        // the argument.
        if (option != null && !option.isNull("result_page")) {
            pageCode = JsonUtility.getString(option,
                    "result_page", "");
        } else {
            pageCode = getArguments().getString(KEY_RESULT_PAGE_KEY, "result");
        }
        return pageCode;
    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_RESULT;
    }


    @Override
    public void onLoadingUrl(WebView view, String url, String function) {
        final String logTag = TAG + "#onLoadingUrl";
        DebugLogger.d(logTag, "url = " + url);
        DebugLogger.d(logTag, "function = " + function);

        // A new logic object is made for each callback, bound to the current main activity.
        CustomWebViewClientLogic funcLogic = new CustomWebViewClientLogic(getMainActivity());

        // Every navigation below passes the result screen as the back stack tag. Self-profile and
        // settings requests are deliberately ignored, and any other function name is only logged.
        if (function.equals(Define.FUNC_OPEN_MENU_LIST)) {
            // メニュー一覧画面
            funcLogic.funcOpenMenuList(BackStackTag.STACK_TAG_RESULT);

        } else if (function.equals(Define.FUNC_OPEN_MENU)) {
            // メニュー画面
            funcLogic.funcOpenMenu(url, function, BackStackTag.STACK_TAG_RESULT);

        } else if (function.equals(Define.FUNC_OPEN_BOOK_MENU_SCHEDULE)) {
            // 鑑定結果と日付選択画面を表示する
            funcLogic.funcOpenBookMenuSchedule(url, function, BackStackTag.STACK_TAG_RESULT);

        } else if (function.equals(Define.FUNC_OPEN_BOOK)) {
            // 本画面
            funcLogic.funcOpenBook(url, function, BackStackTag.STACK_TAG_RESULT);
        } else if (function.equals(Define.FUNC_OPEN_SELF_PROFILE) || function.equals(Define.FUNC_OPEN_SETTINGS)) {
            // 何もしない
        } else {
            Log.w(logTag, "不明なfunction function = " + function);
            Log.w(logTag, "url = " + url);
        }
    }

    @Override
    public boolean onDialogButtonClick(DialogFragment dialogFragment, DialogInterface dialog, int which, int dialogId) {
        // Only the result-error dialog is handled; its button, whichever was pressed, returns to
        // the previous screen.
        switch (dialogId) {
            case DIALOG_ID_SHOW_RESULT_ERROR:
                // 一つ前の画面に戻る
                super.popBackStack();
                break;
        }

        return false;
    }

    /**
     * WebView を破棄する
     */
    private void destroyWebView() {
        // Loading is stopped and both clients are detached before destroy, so no late callback
        // reaches this fragment. Setting the field to null turns a second call into a no-op.
        if (resultWebView != null) {
            resultWebView.stopLoading();

            resultWebView.setWebChromeClient(null);
            resultWebView.setWebViewClient(null);
            resultWebView.destroy();
            resultWebView = null;
        }
    }

}
