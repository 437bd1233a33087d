/*
 * Wraps one integer menu version read from a JSON object. The version can be replaced later
 * through its setter.
 */
package jp.co.bravazo.android.fortune_lib.json;

import jp.co.bravazo.android.fortune_lib.util.JsonUtility;

import org.json.JSONObject;

/**
 * メニューバージョンのJSONBean
 *
 */
public class MenuVersionJsonBean {
    private static final String TAG = MenuVersionJsonBean.class.getSimpleName();

    private static final String KEY_VERSION = "version";
    private int version;

    public MenuVersionJsonBean(JSONObject jsonObject) {
        // Reads the "version" key through JsonUtility, passing 0 as the fallback value.
        this.version = JsonUtility.getInt(jsonObject, KEY_VERSION, 0);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
