package jp.co.bravazo.android.fortune_lib.fragment;

import static jp.co.bravazo.android.fortune_lib.AppDriver.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.bravazo.android.fortune_lib.AppDriver;
import jp.co.bravazo.android.fortune_lib.Servers;
import jp.co.bravazo.android.fortune_lib.activity.MainActivity;
import jp.co.bravazo.android.fortune_lib.json.book.BookMenuStatus;
import jp.co.bravazo.android.fortune_lib.json.book.BookMenuStatusJsonBean;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;
import jp.co.bravazo.android.fortune_lib.util.notification.FCMService;
import jp.co.bravazo.android.ipob00.R;

/** The top screen: its page, the links in it, the review text and the app-link dialog. */
@RunWith(RobolectricTestRunner.class)
public class TopJobTest {

    /** Taps a link in the top page. */
    private static void tapLink(MainActivity main, String link) {
        // The client comes from the Robolectric shadow. shouldOverrideUrlLoading returning true
        // means the app handles the link itself instead of loading it in the WebView.
        WebView web = main.findViewById(R.id.top_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, link));
    }

    /**
     * Waits until the current fragment is of the given class and returns it cast, so callers can
     * read its arguments.
     */
    private static <T extends Fragment> T follow(MainActivity main, String link, Class<T> screen) throws Exception {
        tapLink(main, link);
        AppDriver.idleUntil(() -> screen.isInstance(current(main)));
        return screen.cast(current(main));
    }

    /**
     * Back press, then wait until the top screen is current again.
     */
    private static void back(MainActivity main) throws Exception {
        main.onBackPressed();
        AppDriver.idleUntil(() -> current(main) instanceof TopFragment);
    }

    @Test
    public void topPageAndItsLinks() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        SharedPreferences prefs = main.getSharedPreferences("fortune_pref", 0);
        assertTrue(current(main) instanceof TopFragment);
        String url = shadowOf((WebView) main.findViewById(R.id.top_webview)).getLastLoadedUrl();
        // The page URL carries user_id and user_token from the "fortune_pref" preferences as query
        // parameters, after a literal "?&".
        assertEquals("https://localhost/app/page.html?&user_id=" + prefs.getString("user_id", "")
                + "&user_token=" + prefs.getString("user_token", ""), url);
        // The review request text arrives asynchronously and is stored in preferences, so the test
        // waits for the key to appear.
        AppDriver.idleUntil(() -> prefs.contains("review_request_text"));
        assertTrue(prefs.getString("review_request_text", "").startsWith("いつもご利用"));

        follow(main, "native://open_menu_list", MenuListFragment.class);
        back(main);
        FortuneDetailFragment detail = follow(main, "native://open_menu?menu_code=m_jinsei_free", FortuneDetailFragment.class);
        assertEquals("m_jinsei_free", detail.getArguments().getString("menu_code_key"));
        back(main);
        BookFragment book = follow(main, "native://open_book?book_name=book_2027", BookFragment.class);
        assertEquals("book_2027", book.getArguments().getString("book_name"));
        back(main);
        BookFragment schedule = follow(main, "native://open_book_menu_schedule", BookFragment.class);
        // open_book_menu_schedule opens the same BookFragment, with book_mode "notice".
        assertEquals("notice", schedule.getArguments().getString("book_mode"));
        back(main);
        ResultFragment result = follow(main, "native://open_result?menu_code=m_renai_free", ResultFragment.class);
        // The result_data_key argument holds the result data, which contains the menu code.
        assertTrue(result.getArguments().getString("result_data_key").contains("m_renai_free"));
        back(main);
        // a paid menu's result has no permission yet: its progress dialog closes, the top screen stays
        tapLink(main, "native://open_result?menu_code=m_renai_paid");
        // Waits until the fragment tagged DIALOG_TAG_GET_DIVINE_PROGRESS is gone before checking
        // that the top screen stayed.
        AppDriver.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_GET_DIVINE_PROGRESS") == null);
        assertTrue(current(main) instanceof TopFragment);
    }

    /**
     * Builds the row from the adapter with a null convertView, so its title can be read even if
     * the row is not laid out on screen.
     */
    private static String rowTitle(MainActivity main, int listId, int position, int titleId) {
        android.widget.ListView list = main.findViewById(listId);
        return ((android.widget.TextView) list.getAdapter().getView(position, null, list).findViewById(titleId))
                .getText().toString();
    }

    @Test
    public void nicknameIsShownAsWrittenInTitles() throws Exception {
        // The nickname contains "$1". If the title template were filled through a regex
        // replacement, "$1" would be read as a group reference, so each title must show it
        // verbatim.
        MainActivity main = AppDriver.launchRegistered("ゆう$1", false);
        follow(main, "native://open_menu_list", MenuListFragment.class);
        assertEquals("ゆう$1さんの今月の恋愛運", rowTitle(main, R.id.listview_menu_list, 1, R.id.menu_list_row_title));
        back(main);
        follow(main, "native://open_menu?menu_code=m_renai_free", FortuneDetailFragment.class);
        assertEquals("ゆう$1さんの今月の恋愛運",
                ((android.widget.TextView) main.findViewById(R.id.menu_list_row_title)).getText().toString());
        back(main);
        follow(main, "native://open_book?book_name=book_2027", BookFragment.class);
        assertTrue(rowTitle(main, R.id.book_list, 0, R.id.book_title).contains("ゆう$1さんの"));
        back(main);
        // Divining the free love menu directly gives the purchase history one row, which the test
        // waits for before reading its title.
        jp.co.bravazo.android.fortune_lib.util.FortuneUtility.divine(main, main.getUserJsonBean(),
                main.getMenu().getMenuFromCode("m_renai_free"), main.getUserJsonBean().getSelfProfile(), null);
        AppDriver.openDrawerRow(main, "購入履歴");
        AppDriver.idleUntil(() -> ((android.widget.ListView) main.findViewById(R.id.hisory_list)).getCount() == 1);
        assertEquals("ゆう$1さんの今月の恋愛運", rowTitle(main, R.id.hisory_list, 0, R.id.menu_list_row_title));
    }

    @Test
    public void appLinkMessageShowsItsDialogOnce() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        // The push data carries type "3", a package, a message, and start and end times s_d and
        // e_d that span the test run. It is delivered by calling FCMService.onMessageReceived on a
        // service built with Robolectric.
        Map<String, String> data = new HashMap<>();
        data.put("type", "3");
        data.put("package", "jp.example.companion");
        data.put("message", "姉妹アプリが出ました");
        data.put("s_d", "2001/01/01 00:00");
        data.put("e_d", "2099/01/01 00:00");
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage("sender", data));

        // The first top screen shows the message; after the negative button, a second top screen
        // shows no dialog.
        main.startTopFragment(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("姉妹アプリが出ました", shadowOf(AppDriver.dialog(main)).getMessage());
        AppDriver.clickDialog(main, android.content.DialogInterface.BUTTON_NEGATIVE);

        main.startTopFragment(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppDriver.dialog(main));
    }

    /**
     * Finds the entry by menu code rather than by position. It clicks the row and drains the
     * looper, and fails if no row has that code.
     */
    private static void tapBookEntry(MainActivity main, String menuCode) {
        android.widget.ListView list = main.findViewById(R.id.book_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((BookMenuStatus) list.getItemAtPosition(i)).getMenuCode().equals(menuCode)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no book entry " + menuCode);
    }

    @Test
    public void bookListOpensPublishedEntriesOnly() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        // a refused book status closes the loading dialog and leaves the top screen
        Servers.control("fail_next?path=/user/book_status.html");
        tapLink(main, "native://open_book?book_name=book_2027");
        // The latest dialog here is the loading dialog opened by the link.
        AppDriver.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(current(main) instanceof TopFragment);

        follow(main, "native://open_book?book_name=book_2027", BookFragment.class);
        // The book's three entries are both stored locally and listed.
        assertEquals(3, new BookMenuStatusJsonBean(main).getBookMenuStatusList().size());
        assertEquals(3, ((android.widget.ListView) main.findViewById(R.id.book_list)).getCount());

        tapBookEntry(main, "m_renai_free");
        AppDriver.idleUntil(() -> current(main) instanceof FortuneDetailFragment);
        // Opening the published entry m_renai_free sets its "read" flag in the stored book status.
        assertTrue(UserUtility.getBookStatus(main, main.getUserJsonBean(), "book_2027")
                .getJSONObject("m_renai_free").getBoolean("read"));
        main.onBackPressed();
        AppDriver.idleUntil(() -> current(main) instanceof BookFragment);

        // For the unpublished m_jinsei_paid entry, a "Coming Soon!" dialog appears whose message
        // contains the stored publish date text.
        tapBookEntry(main, "m_jinsei_paid");
        String date = new BookMenuStatusJsonBean(main).getBookStatus("m_jinsei_paid").getPublishDateStr();
        assertEquals("Coming Soon!", shadowOf(AppDriver.dialog(main)).getTitle());
        assertTrue(shadowOf(AppDriver.dialog(main)).getMessage().toString().contains(date));
        AppDriver.clickDialog(main, android.content.DialogInterface.BUTTON_POSITIVE);

        // For m_jinsei_free, an "お知らせ" dialog appears. Its positive button starts an activity for
        // the market page of jp.example.companion, while the book screen stays current.
        tapBookEntry(main, "m_jinsei_free");
        AppDriver.idleUntil(() -> AppDriver.dialog(main) != null);
        assertEquals("お知らせ", shadowOf(AppDriver.dialog(main)).getTitle());
        AppDriver.clickDialog(main, android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=jp.example.companion",
                shadowOf(main).getNextStartedActivity().getData().toString());
        assertTrue(current(main) instanceof BookFragment);
    }
}
