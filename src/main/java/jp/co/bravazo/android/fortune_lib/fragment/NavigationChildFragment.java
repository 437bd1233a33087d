/*
 * Hosts a three-page ViewPager with one indicator image per page. Pages come from
 * CustomPagerAdapter on the child fragment manager. The selected page's indicator uses
 * pctriconnormal and the other two use pctriconnormal_active. On every page change the listener
 * first sets all three indicators to the active drawable and then marks the selected one, so
 * exactly one indicator differs at any time. The screen view is reported to Firebase when the view
 * is created.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.bravazo.android.fortune_lib.util.CustomPagerAdapter;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.ipob00.R;

public class NavigationChildFragment extends BaseFragment {
    private static final String TAG = NavigationChildFragment.class.getSimpleName();

    private static final String GA_PAGE_CODE = "ナビゲーションページ(子)";

    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_child, null);
        FirebaseManager.getInstance(this.getContext()).trackScreenView(GA_PAGE_CODE);

        // Found in the freshly inflated view rather than the activity because the view is not
        // attached yet; final so the listener below can capture them.
        final ImageView activePage01 = view.findViewById(R.id.active_page01);
        final ImageView activePage02 = view.findViewById(R.id.active_page02);
        final ImageView activePage03 = view.findViewById(R.id.active_page03);

        // initialize image view
        activePage01.setImageResource(R.drawable.pctriconnormal);
        // The initial state matches page 0 being selected, since onPageSelected is not called for
        // the first page.
        activePage02.setImageResource(R.drawable.pctriconnormal_active);
        activePage03.setImageResource(R.drawable.pctriconnormal_active);

        // Create pager adapter
        // The pages are nested in this fragment, so they belong to its child fragment manager.
        CustomPagerAdapter cpa = new CustomPagerAdapter(this.getChildFragmentManager());
        ViewPager vp = view.findViewById(R.id.pager);
        vp.setAdapter(cpa);
        vp.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        Log.e("", "ページが切り替わった");
                        // 画像リソースの設定
                        activePage01.setImageResource(R.drawable.pctriconnormal_active);
                        activePage02.setImageResource(R.drawable.pctriconnormal_active);
                        activePage03.setImageResource(R.drawable.pctriconnormal_active);

                        switch (position) {
                            case 0:
                                activePage01.setImageResource(R.drawable.pctriconnormal);
                                break;
                            case 1:
                                activePage02.setImageResource(R.drawable.pctriconnormal);
                                break;
                            case 2:
                                activePage03.setImageResource(R.drawable.pctriconnormal);
                                break;
                            // A position beyond 2 marks the first indicator.
                            default:
                                activePage01.setImageResource(R.drawable.pctriconnormal);
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        final String logTag = TAG.concat("#onPageScrollStateChanged");
                        // Only the settled idle state is logged; dragging and settling states are
                        // ignored.
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            Log.d(logTag, "スクロールが落ち着いた");
                        }
                    }
                }
        );

        return view;
    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_NAVIGATION;
    }


}
