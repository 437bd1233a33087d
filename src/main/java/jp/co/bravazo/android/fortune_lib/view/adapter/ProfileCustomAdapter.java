/*
 * Shows each ProfileJsonBean in one-line rows, using the nickname its toString returns as the row
 * text.
 */
package jp.co.bravazo.android.fortune_lib.view.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;

/**
 * プロフィール一覧のアダプター
 * 各行にプロフィールのニックネーム(ProfileJsonBean#toString)を表示する
 */
public class ProfileCustomAdapter extends ArrayAdapter<ProfileJsonBean> {

    public ProfileCustomAdapter(Context context, List<ProfileJsonBean> profiles) {
        // The list is handed to ArrayAdapter as given.
        super(context, android.R.layout.simple_list_item_1, profiles);
    }
}
