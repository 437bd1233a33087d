package jp.co.bravazo.android.fortune_lib.fragment;

import android.support.v4.app.Fragment;

public interface OnBeforeOnActivityCreatedListener {
    /**
     * The single callback method shares the interface's name and takes the fragment.
     */
    void OnBeforeOnActivityCreatedListener(Fragment fragment);
}
