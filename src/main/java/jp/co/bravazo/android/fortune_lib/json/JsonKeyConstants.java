/*
 * Collects the JSON key strings shared by the JSON beans as public constants. The class only holds
 * values: the private constructor blocks instances, and callers read the fields statically.
 */
package jp.co.bravazo.android.fortune_lib.json;

/**
 * JSONのキー情報を集めた定数クラス
 *
 */
public class JsonKeyConstants {
    /**
     * Private so the class cannot be instantiated.
     */
    private JsonKeyConstants() {
    }

    /** $id のキー */
    public static final String JSON_KEY_DOLLAR_ID = "$id";
    /** _idのキー */
    public static final String JSON_KEY_UNDER_ID = "_id";
    /** tokenのキー */
    public static final String JSON_KEY_TOKEN = "token";
    /** statusのキー */
    public static final String JSON_KEY_STATUS = "status";
    /** contentsのキー */
    public static final String JSON_KEY_CONTENTS = "contents";
    /** versionのキー */
    public static final String JSON_KEY_VERSION = "version";
    /** infoのキー */
    public static final String JSON_KEY_INFO = "info";
}
