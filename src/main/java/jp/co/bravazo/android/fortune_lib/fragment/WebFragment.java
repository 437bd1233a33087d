/*
 * Shows one of two web pages, the terms of service or the FAQ/inquiry page, in a WebView. A
 * factory method stores a mode and a URL from string resources in the fragment arguments. The mode
 * picks the layout in afterOnCreateView and the display id in getDisplayId. afterOnActivityCreated
 * appends the app version to the stored URL and loads it, and onDestroy tears the WebView down.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.WebViewClientPlus;
import jp.co.bravazo.android.ipob00.R;

/**
 * Web系フラグメント
 */
public class WebFragment extends BaseFragment {

    private static final String TAG = WebFragment.class.getSimpleName();

    /**
     * Argument key for the page mode, which is read by both afterOnCreateView and getDisplayId.
     */
    private static final String ARGS_WEB_PAGE_MODE = "args_web_page_mode";

    private static final String WEB_PAGE_MODE_TOS = "web_page_mode_tos";

    private static final String WEB_PAGE_MODE_FAQ = "web_page_mode_faq";

    /**
     * Argument key for the base URL, to which the version parameter is appended before loading.
     */
    private static final String ARGS_WEB_PAGE_URL = "args_web_page_url";

    /**
     * Set in afterOnActivityCreated and cleared by destroyWebView.
     */
    private WebView wv;

    /**
     * ＊＊＊利用約款の新規インスタンス作成
     *
     * @param context コンテキスト
     * @return WebFragment インスタンス
     */
    public static WebFragment newKiyakuInstance(Context context) {
        WebFragment webTosFragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_WEB_PAGE_MODE, WEB_PAGE_MODE_TOS);
        // The terms URL comes from the kiyaku_url string resource.
        bundle.putString(ARGS_WEB_PAGE_URL, context.getResources().getString(R.string.kiyaku_url));
        webTosFragment.setArguments(bundle);
        return webTosFragment;
    }

    /**
     * ＊＊＊よくある質問の新規インスタンス作成
     *
     * @param context コンテキスト
     * @return WebFragment インスタンス
     */
    public static WebFragment newFaqInstance(Context context) {
        WebFragment webFaqFragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_WEB_PAGE_MODE, WEB_PAGE_MODE_FAQ);
        // The FAQ mode loads the inquiry_url string resource.
        bundle.putString(ARGS_WEB_PAGE_URL, context.getResources().getString(R.string.inquiry_url));
        webFaqFragment.setArguments(bundle);
        return webFaqFragment;
    }

    @Override
    /**
     * {@inheritDoc}
     *
     * @param inflater Layoutをinflateするinflater
     * @param container Fragmentが貼り付けられる親のLayout
     * @param savedInstanceState インスタンスの復元データ
     * @return 貼り付けるview
     */
    @Nullable
    protected View afterOnCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        String logTag = TAG.concat("#onCreateView");

        // レイアウトファイル
        View view = null;

        // フラグメント起動時の引数取得
        String mode = getArguments().getString(ARGS_WEB_PAGE_MODE, "");

        // An unknown or missing mode inflates nothing and returns a null view.
        if (mode.equals(WEB_PAGE_MODE_FAQ)) {
            view = inflater.inflate(R.layout.fragment_inquiry, null);
        } else if (mode.equals(WEB_PAGE_MODE_TOS)) {
            view = inflater.inflate(R.layout.fragment_tos, null);
        } else {
            Log.w(logTag, "不明なページモード");
            DebugLogger.w(logTag, "ページモード = ", mode);
        }

        return view;
    }

    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);

        // アプリバージョン取得
        PackageInfo packageInfo = null;
        try {
            packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // With versionName "1.2", for example, "&appv=1.2" is appended to the stored URL.
        String addVer = "&appv=".concat(packageInfo.versionName);

        wv = getActivity().findViewById(R.id.webview);
        // WebViewClientPlus is used with no overrides.
        wv.setWebViewClient(new WebViewClientPlus() {

        });

        wv.setClickable(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);

        // フラグメント起動時の引数取得
        String url = getArguments().getString(ARGS_WEB_PAGE_URL);

        // The stored URL is loaded with the version parameter added to its end.
        wv.loadUrl(url.concat(addVer));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // WebViewの破棄
        destroyWebView();
    }

    /**
     * 表示番号の取得
     *
     * @return 表示番号(FAQ画面=17, 利用約款画面=7)
     */
    @Override
    public int getDisplayId() {

        // 不明なモードの場合は0
        int displayId = 0;

        // フラグメント起動時の引数取得
        String mode = getArguments().getString(ARGS_WEB_PAGE_MODE, "");

        // The mode maps to a display id; any unknown mode keeps 0.
        if (mode.equals(WebFragment.WEB_PAGE_MODE_FAQ)) {
            displayId = Define.DISPLAY_INQUIRY;
        } else if (mode.equals(WEB_PAGE_MODE_TOS)) {
            displayId = Define.DISPLAY_TOS;
        }

        return displayId;
    }

    /**
     * WebViewの破棄
     */
    private void destroyWebView() {
        // The null guard makes repeated calls harmless. Clients are detached before destroy, and
        // the field is nulled afterward.
        if (wv != null) {
            wv.stopLoading();
            wv.setWebChromeClient(null);
            wv.setWebViewClient(null);
            wv.destroy();
            wv = null;
        }
    }
}
