/*
 * Supplies a ViewPager with three pages, each a new NavigationParentFragment whose argument Bundle
 * carries its position under "page_num".
 */
package jp.co.bravazo.android.fortune_lib.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import jp.co.bravazo.android.fortune_lib.fragment.NavigationParentFragment;

public class CustomPagerAdapter extends FragmentStatePagerAdapter{

    public CustomPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        NavigationParentFragment fragment = new NavigationParentFragment();

        // Cases 0 to 2 store the position itself. The default, which stores 3, is reached only for
        // positions at or beyond the count of 3 from getCount.
        switch(position) {
            case 0:
                createBuldleArgs(bundle, 0);
                break;
            case 1:
                createBuldleArgs(bundle, 1);
                break;
            case 2:
                createBuldleArgs(bundle, 2);
                break;
            default:
                createBuldleArgs(bundle, 3);
                break;
        }
        // Arguments are attached before the fragment is returned and added, as setArguments
        // requires.
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        // Fixes the page count, so the positions passed to getItem run 0, 1 and 2.
        return 3;
    }

    /**
     * 引数に従ってBundleを作成する
     * @param bundle
     * @param position
     */
    public void createBuldleArgs(Bundle bundle, int position) {
        bundle.putInt("page_num", position);
    }
}
