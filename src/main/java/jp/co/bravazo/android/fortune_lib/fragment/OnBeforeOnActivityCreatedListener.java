/*
 * Single-method listener interface that receives the Fragment concerned.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.support.v4.app.Fragment;

public interface OnBeforeOnActivityCreatedListener {
    void onBeforeOnActivityCreated(Fragment fragment);
}
