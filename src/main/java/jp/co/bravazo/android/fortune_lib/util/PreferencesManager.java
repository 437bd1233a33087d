/*
 * Holds string constants used as keys for values kept in the app's preference storage. It also
 * holds the preference file name and one method that builds a key for each menu. Code elsewhere
 * reads and writes stored values through these names, so changing a string orphans data already
 * saved under the old key.
 */
package jp.co.bravazo.android.fortune_lib.util;

public class PreferencesManager {

    /** 起動回数 */
    public static final String LAUNCH_DATE = "launch_date";

    public static final String IS_REVIEWED = "is_reviewed";

    /** メタップス配信用カウント */
    public static final String METAPS_COUNT = "metaps_cnt";

    /**
     * This has the same string as IS_BIG_BANNER, so both constants read and write one stored
     * value.
     */
    public static final String IS_PUSH_NOTICE = "is_big_banner";

    /**
     * Key for a flag recorded about whether Facebook is installed.
     */
    public static final String IS_INSTALLED_FACEBOOK = "is_installed_facebook";

    /** 初回インストールアプリのバージョン */
    public static final String FIRST_INSTALLED_APP_VERSION = "first_installed_app_version";

    /**
     * Separate from FIRST_INSTALLED_APP_VERSION; the two are stored under different keys.
     */
    public static final String IS_NEWLY_INSTALLED_APP = "is_newly_installed_app";

    /** 初回起動日 1970 1/1 からの経過時間 */
    public static final String FIRST_LAUNCH_DATE = "first_launch_date";

    /** レビュー依頼文章 */
    public static final String REVIEW_REQUEST_TEXT = "review_request_text";

    /** アプリリンクメッセージ */
    public static final String APP_LINK_MSG = "app_link_msg";

    /** アプリリンク PackageName */
    public static final String APP_LINK_PACKAGE = "app_link_package";

    /** アプリリンク 期間開始 */
    public static final String APP_LINK_START_DATE = "app_link_start_date";

    /** アプリリンク 期間終了 */
    public static final String APP_LINK_END_DATE = "app_link_end_date";

    /** アプリリンクチェックフラグ */
    public static final String IS_APP_LINK = "is_app_link";

    /** クライアント側で const_fortune_result_mobile に過去のデータが存在するかを表す */
    public static final String IS_CONVERTED = "is_converted";

    /** クライアント側で t_fortune_result_mobile に過去のデータが存在するかを表す */
    public static final String IS_NEW_HASH = "is_new_hash";

    /** 統合対応 紐付け時に unique_result_hash を作成するユーザーかを表す */
    public static final String IS_CREATE_HASH = "is_create_hash";

    /** 通知バージョン */
    public static final String LAST_INFORMED_VERSION = "last_informed_version";

    /**
     * The three BIG_BANNER_ keys hold the banner's message, image path and link URL, alongside
     * IS_BIG_BANNER.
     */
    public static final String BIG_BANNER_MSG = "big_banner_msg";

    public static final String BIG_BANNER_IMG_PATH = "big_banner_img_path";

    public static final String BIG_BANNER_URL = "big_banner_url";

    /**
     * Same string as IS_PUSH_NOTICE; see the note there.
     */
    public static final String IS_BIG_BANNER = "is_big_banner";

    /*
     * Preferenceに保存されているデータのキー.
     */
    public static final String PREF_C2DM_REGISTRATION_ID = "c2dm_registration_id";
    public static final String PREF_C2DM_ENABLE = "c2dm_enable";
    /**
     * Unlike its neighbours, this is the name of the preference file, not a key inside it.
     */
    public static final String PREF_FILE = "fortune_pref";
    public static final String PREF_USER_ID = "user_id";
    public static final String PREF_USER_TOKEN = "user_token";
    public static final String PREF_KEY_SAVED_RESULT_ID = "saved_result_id";
    /**
     * PREF_KEY_TOKEN ("access_token") and PREF_USER_TOKEN ("user_token") are distinct keys.
     */
    public static final String PREF_KEY_TOKEN = "access_token";
    public static final String PREF_IS_UPDATE_MENU = "is_update_menu";
    // IS_RELOAD_ に menuIdを追加
    public static String getReloadFlagKey(String menuId) {
        // For example, menuId "12" gives "IS_RELOAD_12". A null menuId gives "IS_RELOAD_null"
        // through string concatenation.
        return "IS_RELOAD_" + menuId;
    }
    /**
     * menu_version and menulist_version are different keys, so their values are stored apart.
     */
    public static final String PREF_MENU_VERSION = "menu_version";
    public static final String PREF_MENULIST_VERSION = "menulist_version";
}
