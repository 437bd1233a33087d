/*
 * Groups the string tags for the app's screens into two nested holders: FragmentTag values
 * identify fragment instances, and BackStackTag values name back-stack entries. The class has only
 * constants and a private constructor, so callers use the nested fields directly, as BookFragment
 * does with STACK_TAG_BOOK when it opens a fortune detail.
 */
package jp.co.bravazo.android.fortune_lib.constants;

/**
 * アプリ内フラグメントで利用可能な各種定数を定義する
 */
public class FragmentConstants {
    @SuppressWarnings("unused")
    private static final String TAG = FragmentConstants.class.getSimpleName();

    private FragmentConstants() {
    }

    /**
     * FragmentTag
     */
    public static final class FragmentTag {
        //アプリ初期表示画面フラグメントのタグ
        public static final String TOP = "FRAGMENT_TAG_TOP";
        //メニュー一覧画面フラグメントのタグ
        public static final String MENU_LIST = "FRAGMENT_TAG_MENU_LIST";
        //鑑定書一覧画面フラグメントのタグ
        public static final String BOOK = "FRAGMENT_TAG_BOOK";
        //プロフィール一覧画面フラグメントのタグ
        public static final String PROFILE_LIST = "FRAGMENT_TAG_PROFILE_LIST";
        //履歴一覧画面フラグメントのタグ
        public static final String HISTORY = "FRAGMENT_TAG_HISTORY";
        //プロフィール入力画面フラグメントのタグ
        public static final String PROFILE_INPUT_CREATE_Y = "FRAGMENT_TAG_PROFILE_INPUT_CREATE_Y";
        public static final String PROFILE_INPUT_CREATE_I = "FRAGMENT_TAG_PROFILE_INPUT_CREATE_I";
        public static final String PROFILE_INPUT_UPDATE_Y = "FRAGMENT_TAG_PROFILE_INPUT_UPDATE_Y";
        public static final String PROFILE_INPUT_UPDATE_I = "FRAGMENT_TAG_PROFILE_INPUT_UPDATE_I";
        //占い結果
        public static final String FORTUNE_DETAIL = "FRAGMENT_TAG_FORTUNE_DETAIL";
        //アプリ説明画面フラグメントのタグ
        public static final String INTRODUCTION = "FRAGMENT_TAG_INTRODUCTION";
        //利用規約画面フラグメントのタグ
        public static final String KIYAKU = "FRAGMENT_TAG_KIYAKU";
        // FAQ画面フラグメントのタグ
        public static final String FAQ = "FRAGMENT_TAG_FAQ";
        /**
         * Like every value in this holder, it is the field name with a FRAGMENT_TAG_ prefix, which
         * keeps all values here distinct.
         */
        public static final String RESULT = "FRAGMENT_TAG_RESULT";
        //BottomNavigationChild用フラグメントのタグ
        public static final String NAVIGATION_CHILD = "FRAGMENT_TAG_NAVIGATION_CHILD";
    }

    /**
     * BackStackTag
     */
    public static final class BackStackTag {
        /**
         * Most values here equal their field names, but a few differ; STACK_TAG_BOOK, for one,
         * holds "STACK_TAG_BOOK_STATUS". Compare against these constants rather than retyped
         * literals.
         */
        public static final String STACK_TAG_TOP_FRAGMENT = "STACK_TAG_TOP_FRAGMENT";
        //メニュー一覧画面フラグメントのタグ
        public static final String STACK_TAG_MENU_LIST = "STACK_TAG_MENU_LIST";
        //メニュー詳細
        public static final String STACK_TAG_MENU_DETAIL = "STACK_TAG_MENU_DETAIL";
        //鑑定書一覧画面フラグメントのタグ
        public static final String STACK_TAG_BOOK = "STACK_TAG_BOOK_STATUS";
        //鑑定の履歴フラグメント
        public static final String STACK_TAG_HISTORY = "STACK_TAG_HISTORY";

        //アプリ説明画面フラグメントのタグ
        public static final String STACK_TAG_INTRODUCTION = "STACK_TAG_INTRODUCTION";
        //利用規約画面フラグメントのタグ
        public static final String STACK_TAG_KIYAKU = "STACK_TAG_KIYAKU";

        // FAQ画面フラグメントのタグ
        public static final String STACK_TAG_FAQ = "STACK_TAG_FAQ";

        /**
         * The inquiry entry has no matching FragmentTag above, so it only names a back-stack
         * entry.
         */
        public static final String STACK_TAG_INQUIRY = "STACK_TAG_INQUIRY";
        //プロフィール入力画面フラグメントのタグ
        public static final String STACK_TAG_PROFILE_INPUT_CREATE_Y = "STACK_TAG_PROFILE_INPUT_CREATE_Y";
        /**
         * These four entries mirror the four PROFILE_INPUT_* fragment tags, one for each
         * CREATE/UPDATE and Y/I combination.
         */
        public static final String STACK_TAG_PROFILE_INPUT_CREATE_I = "STACK_TAG_PROFILE_INPUT_CREATE_I";
        public static final String STACK_TAG_PROFILE_INPUT_UPDATE_Y = "STACK_TAG_PROFILE_INPUT_UPDATE_Y";
        public static final String STACK_TAG_PROFILE_INPUT_UPDATE_I = "STACK_TAG_PROFILE_INPUT_UPDATE_I";

        /**
         * The partner entries (list, add, update) have no counterpart in FragmentTag.
         */
        public static final String STACK_TAG_PARTNER_PROFILE_LIST = "STACK_TAG_PARTNER_PROFILE_LIST";
        public static final String STACK_TAG_PARTNER_ADD_PROFILE = "STACK_TAG_PARTNER_ADD_PROFILE";
        public static final String STACK_TAG_PARTNER_UPDATE_PROFILE = "STACK_TAG_PARTNER_UPDATE_PROFILE";

        public static final String STACK_TAG_RESULT = "STACK_TAG_RESULT";
        //BottomNavigationChild用フラグメントのタグ
        public static final String STACK_TAG_NAVIGATION_CHILD = "STACK_TAG_NAVIGATION_CHILD ";
    }
}
