/*
 * Menu item that keeps only its title, read from the "title" key with "" as fallback.
 */
package jp.co.bravazo.android.fortune_lib.json.menu;

import org.json.JSONObject;

import jp.co.bravazo.android.fortune_lib.util.JsonUtility;

/**
 * メニューの占い項目
 */
public class FortuneItem {
    // 項目名
    private String title;

    public FortuneItem(JSONObject jsonObject) {
        this.title = JsonUtility.getString(jsonObject, "title", "");
    }

    public String getTitle() {
        return title;
    }
}
