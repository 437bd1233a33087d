/*
 * Shows an introduction screen: a transparent WebView loads the address in the
 * introduction_augur_uri string resource, and a text view shows the installed app's version name.
 * The screen view is reported to Firebase when the view is created.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.ipob00.R;

public class IntroductionFragment extends BaseFragment {

    private static final String GA_PAGE_CODE = "監修者紹介";

    @Nullable
    @Override
    protected View afterOnCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_introduction, null);
        FirebaseManager.getInstance(this.getContext()).trackScreenView(GA_PAGE_CODE);
        return view;
    }

    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);

        WebView wv = this.getActivity().findViewById(R.id.introduction_augur_webview);
        // A transparent background lets the layout behind the WebView show through the page.
        wv.setBackgroundColor(Color.TRANSPARENT);
        // Scroll bars are drawn over the content inside the padding, so they take no layout width.
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        wv.loadUrl(this.getString(R.string.introduction_augur_uri));

        PackageInfo packageInfo = null;
        TextView tv = this.getActivity().findViewById(R.id.app_version);
        try {
            // Reads this app's own package info; if the lookup throws NameNotFoundException, the
            // trace is printed.
            packageInfo = this.getActivity().getPackageManager().getPackageInfo(
                    this.getActivity().getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Example: a versionName of 1.2.0 is shown as "ver 1.2.0".
        tv.setText("ver ".concat(packageInfo.versionName));

    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_AUGUR;
    }
}
