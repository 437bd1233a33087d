/*
 * Turns actions started from a WebView into screen changes. Some func methods pass only a
 * back-stack tag straight to a MainActivity start method. The others first parse the URL's query
 * string into a name-value map and pass on the menu_code, book_name or page_code they find. The
 * activity is held through a weak reference taken at construction, and every call fetches it again
 * through getMainActivity. When a required parameter is missing, a warning is logged and no screen
 * is opened or updated.
 */
package jp.co.bravazo.android.fortune_lib.model.fragment;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.co.bravazo.android.fortune_lib.activity.MainActivity;
import jp.co.bravazo.android.fortune_lib.fragment.BookFragment;
import jp.co.bravazo.android.fortune_lib.fragment.TopFragment;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;

/**
 * WebViewで占いのアクションを実現するロジック
 *
 */
public class CustomWebViewClientLogic {

    /**
     * デバッグ用
     */
    private static final String TAG = CustomWebViewClientLogic.class.getSimpleName();

    /**
     * ロジック内で利用するActivityへの参照
     */
    private WeakReference<MainActivity> activity = null;

    /**
     * Wrapping the activity in a WeakReference means this object does not keep it from being
     * collected.
     */
    public CustomWebViewClientLogic(MainActivity activity) {

        this.activity = new WeakReference<MainActivity>(activity);

    }

    /**
     * クエリ文字列を連想配列にして返す
     * 解析に失敗した場合はnullを返す
     *
     * @param url クエリ文字列が含まれるURL
     * @return nameをキーとして値を持つ連想配列
     */
    @SuppressWarnings("Since15")
    private static HashMap<String, String> getUrlQueryMap(String url) {

        HashMap<String, String> map = null;
        String query = null;
        try {
            // Everything after the first '?' counts as the query. With no '?', indexOf gives -1
            // and substring(0) passes the whole URL on. For example, "x?menu_code=12&page_code=a"
            // yields "menu_code=12&page_code=a".
            query = url.substring(url.indexOf("?") + 1);
            map = StringUtility.convertStringToQueryParameterMap(query);

        } catch (Exception ex) {
            // Any exception while slicing or parsing leaves map as null, and that null is what the
            // method returns.
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * メニュー一覧を表示する
     *
     * @param backStackTag バックスタックタグ
     */
    public void funcOpenMenuList(String backStackTag) {
        // Only the back-stack tag is forwarded; no URL data is involved.
        getMainActivity().startMenuListFragment(backStackTag);
    }

    /**
     * 占い詳細を表示する
     *
     * @param url クエリ文字列が含まれるURL
     * @param function ファンクション名
     * @param backStackTag バックスタックタグ
     */
    public void funcOpenMenu(String url, String function, String backStackTag) {
        String logTag = TAG.concat("#funcOpenMenu");

        HashMap<String, String> map = getUrlQueryMap(url);

        // Only a non-null menu_code opens the detail screen. The second argument is always the
        // empty string.
        if (map.get("menu_code") != null) {
            getMainActivity().startFortuneDetailFragment(map.get("menu_code"), "", backStackTag);
        } else {
            Log.w(logTag, "メニューコードが見つかりませんでした");
        }
    }


    /**
     * Book(noticeタイプ)を表示する
     * noticeタイプではbookNameを使わないため空文字（""）を指定する
     *
     * @param url クエリ文字列が含まれるURL
     * @param function ファンクション名
     * @param backStackTag バックスタックタグ
     */
    public void funcOpenBookMenuSchedule(String url, String function, String backStackTag) {

        // url and function are not read. Notice mode always opens with an empty book name, as the
        // method comment describes.
        getMainActivity().startBookFragment(BookFragment.BOOK_MODE_NOTICE, "", backStackTag);
    }

    /**
     * Bookを表示する
     *
     * @param url クエリ文字列が含まれるURL
     * @param function ファンクション名
     * @param backStackTag バックスタックタグ
     */
    public void funcOpenBook(String url, String function, String backStackTag) {
        String logTag = TAG.concat("#funcOpenBook");

        HashMap<String, String> map = getUrlQueryMap(url);

        // book_name is passed on as-is in normal mode, so an empty value such as "book_name="
        // still opens a book with "".
        String bookName = map.get("book_name");
        if (bookName != null) {

            getMainActivity().startBookFragment(BookFragment.BOOK_MODE_NORMAL, bookName, backStackTag);
        } else {
            Log.w(logTag, "ブックネームが見つかりませんでした");
        }
    }

    /**
     * トップの結果を更新する
     *
     * @param url クエリ文字列が含まれるURL
     * @param function ファンクション名
     * @param fragment 結果を表示するトップフラグメント
     */
    public void funcOpenResultFromTop(String url, String function, TopFragment fragment) {
        String logTag = TAG.concat("#funcOpenResultFromTop");

        HashMap<String, String> map = getUrlQueryMap(url);

        String menuCode = map.get("menu_code");
        String pageCode = map.get("page_code");

        //pageCodeがセットされていなかった場合はresultとして処理
        if (pageCode == null || pageCode.equals("")) {
            // An absent or empty page_code defaults to "result". For example, "?menu_code=5" leads
            // to doFortune("5", "result"). menu_code has no default and is still required.
            pageCode = "result";
        }

        if (menuCode != null) {
            // The outcome is shown inside the TopFragment that was passed in, not by starting a
            // screen through MainActivity.
            fragment.doFortune(menuCode, pageCode);
        } else {
            Log.w(logTag, "メニューコードが見つかりませんでした");
        }
    }

    // ----------------------------------------------
    // ユーティリティメソッド
    // ----------------------------------------------

    /**
     * MainActivityを返す
     * @return ロジックに対応したActivity
     */
    private MainActivity getMainActivity() {

        // Returns whatever the weak reference still holds at the moment of the call.
        return this.activity.get();
    }
}
