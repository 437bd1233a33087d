/*
 * Renders one navigation page chosen by the page_num argument. Pages 0 to 2 pick background
 * pager01 to pager03 and tag the layout "1" to "3". Only page 2 shows the profile button. That
 * button opens profile input when UserUtility.createUserBean returns null, and the top screen
 * otherwise. The screen view is reported to Firebase.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.fortune_lib.util.OnTouchToRolloverListener;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;
import jp.co.bravazo.android.ipob00.R;

public class NavigationParentFragment extends BaseFragment {
    private static final String TAG = NavigationParentFragment.class.getSimpleName();

    private static final String GA_PAGE_CODE = "ナビゲーションページ(親)";

    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseManager.getInstance(this.getContext()).trackScreenView(GA_PAGE_CODE);

        int loadPageId = 0;
        // getInt returns 0 when the key is absent, and any exception, such as missing arguments,
        // is caught, so the page falls back to the first one.
        try {
            loadPageId = this.getArguments().getInt("page_num", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        View view = inflater.inflate(R.layout.fragment_navigation_parent, null);

        // 各ページ用のイメージリソースの設定
        RelativeLayout rl = view.findViewById(R.id.paget_main_contents);
        // ユーザプロフ画面切り替えボタン
        ImageView iv = view.findViewById(R.id.toProfile_btn);
        // The rollover touch listener is attached on every page, although the button is hidden on
        // pages 0 and 1.
        iv.setOnTouchListener(new OnTouchToRolloverListener());

        switch (loadPageId) {
            case 0:
                rl.setBackgroundResource(R.drawable.pager01);
                // Tags are one-based strings, one higher than the page index.
                rl.setTag("1");
                iv.setVisibility(View.GONE);
                break;
            case 1:
                rl.setBackgroundResource(R.drawable.pager02);
                rl.setTag("2");
                iv.setVisibility(View.GONE);
                break;
            case 2:
                rl.setBackgroundResource(R.drawable.pager03);
                rl.setTag("3");
                iv.setVisibility(View.VISIBLE);
                iv.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        onProfileClick(v);
                    }
                });
                break;
            // An unknown page index gets the first background but no tag, and the button keeps the
            // visibility set in the layout.
            default:
                rl.setBackgroundResource(R.drawable.pager01);
                break;
        }

        return view;
    }

    private void onProfileClick(View v){
        final String logTag = TAG.concat("#onProfileClick");
        DebugLogger.d(logTag, "プロフィール入力へ");
        // A null bean is taken to mean no saved profile, which sends the user to profile input
        // instead of the top screen.
        UserJsonBean user = UserUtility.createUserBean(this.getContext());

        if (user == null) {
            this.getMainActivity().startProfileInputIFragment(null);
        } else {
            this.getMainActivity().startTopFragment(null);
        }
    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_NAVIGATION;
    }
}
