/*
 * Holds app-wide constants: negative drawer tags, positive screen ids from 1 to 17, function-name
 * strings, a return-mode string and a date pattern. Each row of the drawer table ends in either a
 * screen id or one of the negative tags, so the sign of that value separates special rows from
 * rows that open a screen.
 */
package jp.co.bravazo.android.fortune_lib.util;

import jp.co.bravazo.android.ipob00.R;

public class Define {
    /**
     * DEFINE for DrawerItem Type
     */
    final static public int TAG_DRAWER_CATEGORY = -1;
    final static public int TAG_DRAWER_PUSH = -2;
    final static public int TAG_DRAWER_INQUIRY = -3;

    /**
     * Drawer rows in display order. Section headers use icon 0, an empty second argument, the
     * heading text in the third argument and TAG_DRAWER_CATEGORY. Selectable rows put their label
     * in the second argument. Only the first row has an icon resource. The DISPLAY_ constants are
     * declared further down, but they are compile-time constants referenced by qualified name, so
     * their real values are used here, not 0.
     */
    final static public CustomDrawerItem[] mCustomDrawerItem = {
            new CustomDrawerItem(R.mipmap.ic_menu_home, "ホーム", "", Define.DISPLAY_TOP),
            new CustomDrawerItem(0, "", "プロフィール", Define.TAG_DRAWER_CATEGORY),
            new CustomDrawerItem(0, "あなたの情報", "", Define.DISPLAY_SELF_PROFILE),
            new CustomDrawerItem(0, "お相手の情報", "", Define.DISPLAY_PARTNER_PROFILE_LIST),
            new CustomDrawerItem(0, "", "購入", Define.TAG_DRAWER_CATEGORY),
            new CustomDrawerItem(0, "購入履歴", "", Define.DISPLAY_HISTORY),
            new CustomDrawerItem(0, "", "監修者", Define.TAG_DRAWER_CATEGORY),
            new CustomDrawerItem(0, "監修者紹介", "", Define.DISPLAY_AUGUR),
            new CustomDrawerItem(0, "", "その他", Define.TAG_DRAWER_CATEGORY),
            new CustomDrawerItem(0, "利用規約", "", Define.DISPLAY_TOS),
            new CustomDrawerItem(0, "お知らせ通知設定", "", Define.TAG_DRAWER_PUSH),
            new CustomDrawerItem(0, "FAQ・ヘルプ", "", Define.TAG_DRAWER_INQUIRY),
    };

    /**
     * DEFINE for Activity Display Position
     */
    final static public int DISPLAY_SPLASH = 1;
    final static public int DISPLAY_NAVIGATION = 2;
    final static public int DISPLAY_TOP = 3;
    final static public int DISPLAY_INPUT_PROFILE = 4;
    final static public int DISPLAY_HISTORY = 5;
    final static public int DISPLAY_AUGUR = 6;
    final static public int DISPLAY_TOS = 7;
    final static public int DISPLAY_SELF_PROFILE = 8;
    final static public int DISPLAY_PARTNER_ADD_PROFILE = 9;
    final static public int DISPLAY_PARTNER_UPDATE_PROFILE = 10;
    final static public int DISPLAY_PARTNER_PROFILE_LIST = 11;
    final static public int DISPLAY_MENU_LIST = 12;
    final static public int DISPLAY_MENU_DETAIL = 13;
    final static public int DISPLAY_RESULT = 14;
    final static public int DISPLAY_BOOK_STATUS = 15;
    final static public int DISPLAY_BOOK_NOTICE = 16;
    final static public int DISPLAY_INQUIRY = 17;

    /**
     * DEFINE for Function Name
     */
    final static public String FUNC_OPEN_SAFARI = "open_safari";
    final static public String FUNC_OPEN_SELF_PROFILE = "open_self_profile";
    final static public String FUNC_OPEN_BOOK = "open_book";
    final static public String FUNC_OPEN_BOOK_MENU_SCHEDULE = "open_book_menu_schedule";
    final static public String FUNC_OPEN_MENU_LIST = "open_menu_list";
    final static public String FUNC_OPEN_MENU = "open_menu";
    final static public String FUNC_OPEN_RESULT = "open_result";
    final static public String FUNC_OPEN_SETTINGS = "open_settings";
    final static public String FUNC_SEND_INQUIRY = "send_inquiry";

    /**
     * DEFINE for Define Function Retrun Mode
     */
    final static public String MODE_NATIVE = "native";

    /**
     * DEFINE for Date Format
     */
    final static public String CUSTOM_DATE_FORMAT = "yyyy/MM/dd";
}
