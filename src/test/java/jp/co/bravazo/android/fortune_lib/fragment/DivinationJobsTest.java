/*
 * Walks a user through the menu list, a menu's detail screen, divining, buying, results and
 * history, checking the screens, the local files and the server. IabHelper's store answer decides
 * whether a purchase goes through: storeAnswersPaid sells every product asked for, and the @After
 * method clears the answer so each test starts unpaid. The helpers open a detail screen and wait
 * until its price is shown, read the result JSON from the current fragment's arguments, and look
 * for receipt_ files, which stay on disk while a receipt has not been registered. Server failures
 * are set up with Servers.control("fail_next...") before the step that should fail.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import static jp.co.bravazo.android.fortune_lib.AppDriver.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravazo.android.fortune_lib.AppDriver;
import jp.co.bravazo.android.fortune_lib.Servers;
import jp.co.bravazo.android.fortune_lib.activity.MainActivity;
import jp.co.bravazo.android.fortune_lib.billing.IabHelper;
import jp.co.bravazo.android.fortune_lib.billing.Purchase;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.util.FortuneUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.ipob00.R;
import jp.co.yahoo.android.mobileinsight.MobileInsight;
import jp.co.yahoo.android.mobileinsight.defaultevent.MIPurchaseEvent;

/** Menu list, menu detail, purchase, result and history, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class DivinationJobsTest {

    @After
    public void storeAnswersUnpaidAgain() {
        // A null answer puts the store back to unpaid, which paidMenuUnpaidIsCancelled relies on,
        // so a paid answer never carries over into the next test.
        IabHelper.setStoreAnswer(null);
    }

    /** Test code only: the store sells what it is asked for. */
    private static void storeAnswersPaid() {
        // The answer builds a Purchase whose JSON repeats the requested sku and developer payload,
        // and derives its token and signature from the sku, so a sku x gives token-x and
        // signature-x.
        IabHelper.setStoreAnswer((sku, payload) -> {
            try {
                return new Purchase(new JSONObject().put("productId", sku).put("developerPayload", payload)
                        .put("purchaseToken", "token-" + sku).toString(), "signature-" + sku);
            } catch (Exception e) {
                // A JSONException thrown by put becomes a test failure, because the lambda cannot
                // throw checked exceptions.
                throw new AssertionError(e);
            }
        });
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static FortuneDetailFragment openDetail(MainActivity main, String menuCode) throws Exception {
        main.startFortuneDetailFragment(menuCode, "", "STACK_TAG_MENU_DETAIL");
        // The wait is on a non-empty price text as well as on the fragment, so the detail data is
        // on screen before the caller reads any of it.
        AppDriver.idleUntil(() -> current(main) instanceof FortuneDetailFragment
                && text(main, R.id.do_fortune_price_text).length() > 0);
        return (FortuneDetailFragment) current(main);
    }

    private static String resultJson(MainActivity main) {
        // The result fragment is opened with the result JSON under result_data_key, so this reads
        // back exactly what was passed to it.
        return current(main).getArguments().getString("result_data_key");
    }

    private static boolean receiptsLeft(MainActivity main) {
        // Any private file whose name starts with receipt_ is a purchase receipt that has not yet
        // been registered with the server.
        for (String name : main.fileList()) {
            if (name.startsWith("receipt_")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void menuListShowsCategoriesAndOpensDetail() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        main.startMenuListFragment("STACK_TAG_MENU_LIST");
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = main.findViewById(R.id.listview_menu_list);
        // Category headings and menus share one list: category_renai is at 0, its menus at 1 and
        // 2, and the next category, category_aisyo, is at 3, for nine rows in all.
        assertEquals(9, list.getCount());
        assertEquals("category_renai", list.getItemAtPosition(0));
        assertEquals("m_renai_free", list.getItemAtPosition(1));
        assertEquals("category_aisyo", list.getItemAtPosition(3));
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.menu_list_row_title);
        // The $%INAME%$ placeholder in a menu title is replaced by the saved nickname. Without a
        // profile it stays as it is, as the next test shows.
        assertEquals("はなこさんの今月の恋愛運", title.getText().toString());

        // Clicking row 1 opens that menu's detail, which receives m_renai_free under
        // menu_code_key.
        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("m_renai_free", current(main).getArguments().getString("menu_code_key"));
    }

    @Test
    public void menuListWithoutProfileShowsTitles() throws Exception {
        MainActivity main = AppDriver.launch().get();
        main.startMenuListFragment("STACK_TAG_MENU_LIST");
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = main.findViewById(R.id.listview_menu_list);
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.menu_list_row_title);
        assertEquals("$%INAME%$さんの今月の恋愛運", title.getText().toString());
    }

    @Test
    public void freeMenuDivinesAndOpensItsResult() throws Exception {
        MainActivity main = AppDriver.launchRegistered(true);
        openDetail(main, "m_renai_free");
        assertEquals("はなこさんの今月の恋愛運", text(main, R.id.menu_list_row_title));
        assertTrue(text(main, R.id.fortune_detail_items_text).startsWith("◆今月の恋愛運"));
        assertEquals("鑑定料金 : 無料", text(main, R.id.do_fortune_price_text));
        Spinner self = main.findViewById(R.id.buy_fortune_spinner_self);
        assertEquals("はなこ", self.getSelectedItem().toString());

        // Tapping the divine image on a free menu divines at once and opens ResultFragment, with
        // no dialog in between.
        AppDriver.tap(main.findViewById(R.id.fortune_menu_do_fortune_img));
        AppDriver.idleUntil(() -> current(main) instanceof ResultFragment);

        FortuneResult result = new FortuneResult(new JSONObject(resultJson(main)));
        assertEquals("m_renai_free", result.getMenuId());
        // The result page URL carries result_id set to the result's unique id, with & on both
        // sides so that it is a whole parameter.
        assertTrue(shadowOf((WebView) main.findViewById(R.id.result_webview)).getLastLoadedUrl()
                .contains("&result_id=" + result.getUniqueId() + "&"));
    }

    @Test
    public void profileChecksBeforeDivining() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        // This user has no partner, so opening m_aisyo_free leads to profile input under the tag
        // FRAGMENT_TAG_PROFILE_INPUT_CREATE_Y instead of the detail screen.
        main.startFortuneDetailFragment("m_aisyo_free", "", "STACK_TAG_MENU_DETAIL");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof ProfileInputFragment);
        assertEquals("FRAGMENT_TAG_PROFILE_INPUT_CREATE_Y", current(main).getTag());

        openDetail(main, "m_renai_free");
        Spinner self = main.findViewById(R.id.buy_fortune_spinner_self);
        // An empty adapter leaves the self spinner with no selection, so the tap must stop at the
        // "select yourself" dialog and stay on the detail screen.
        self.setAdapter(new ArrayAdapter<Object>(main, R.layout.spinner_item, new ArrayList<>()));
        AppDriver.tap(main.findViewById(R.id.fortune_menu_do_fortune_img));
        assertEquals("あなたを選択してください。", shadowOf(AppDriver.dialog(main)).getMessage());
        assertTrue(current(main) instanceof FortuneDetailFragment);
    }

    private static void buy(MainActivity main) throws Exception {
        // On a paid menu the tap first shows the carrier purchase caution, and its positive button
        // starts the purchase with the current store answer.
        AppDriver.tap(main.findViewById(R.id.fortune_menu_do_fortune_img));
        AppDriver.idleUntil(() -> AppDriver.dialog(main) != null);
        assertEquals(main.getString(R.string.carrier_purchase_caution), shadowOf(AppDriver.dialog(main)).getMessage());
        AppDriver.clickDialog(main, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void paidMenuUnpaidIsCancelled() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        openDetail(main, "m_renai_paid");
        assertEquals("鑑定料金 : ￥360", text(main, R.id.do_fortune_price_text));

        buy(main);
        // With no store answer the purchase ends in the cancelled dialog, the detail screen stays
        // on top and no receipt file is left behind.
        AppDriver.idleUntil(() -> AppDriver.dialog(main) != null);
        assertEquals("鑑定がキャンセルされました。", shadowOf(AppDriver.dialog(main)).getMessage());
        assertTrue(current(main) instanceof FortuneDetailFragment);
        assertFalse(receiptsLeft(main));
    }

    @Test
    public void paidMenuPaidIsRegisteredAndOpens() throws Exception {
        storeAnswersPaid();
        MainActivity main = AppDriver.launchRegistered(false);
        openDetail(main, "m_renai_paid");
        // Events are counted before the purchase so that only those logged by the purchase are
        // scanned below.
        int logged = FirebaseAnalytics.getInstance(main).getLoggedEvents().size();

        buy(main);
        AppDriver.idleUntil(() -> current(main) instanceof ResultFragment);

        String resultId = new FortuneResult(new JSONObject(resultJson(main))).getUniqueId();
        // The newest entry in the server history must be this result with permission granted, and
        // no receipt may be left, which means the receipt was accepted.
        FortuneResult onServer = new FortuneResult(FortuneUtility.getHistory(main, main.getUserJsonBean()).getJSONObject(0));
        assertEquals(resultId, onServer.getUniqueId());
        assertTrue(onServer.isHasPermission());
        assertFalse(receiptsLeft(main));
        // the purchase reaches the analytics stand-ins: Firebase gets "BuyFortune" at the tap and
        // again once bought
        int buys = 0;
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(main).getLoggedEvents();
        for (Pair<String, Bundle> event : events.subList(logged, events.size())) {
            if (event.second != null && "BuyFortune".equals(event.second.getString("action"))) {
                assertEquals(360L, event.second.getLong("value"));
                buys++;
            }
        }
        assertEquals(2, buys);
        List<Object> yahoo = MobileInsight.getEvents();
        // The last MobileInsight event must be a purchase event for the menu that was bought.
        assertEquals("m_renai_paid", ((MIPurchaseEvent) yahoo.get(yahoo.size() - 1)).getItems().getId());
    }

    @Test
    public void receiptTheServerRefusedIsResentOnHistory() throws Exception {
        storeAnswersPaid();
        MainActivity main = AppDriver.launchRegistered(false);
        openDetail(main, "m_jinsei_paid");
        // fail_next is set after the detail screen has loaded, so only the receipt registration
        // made by the purchase fails.
        Servers.control("fail_next?path=/fortune/register_receipt.html");

        buy(main);
        AppDriver.idleUntil(() -> current(main) instanceof ResultFragment);
        // The result still opens, but the receipt file stays on disk and the history entry has no
        // permission yet.
        assertTrue(receiptsLeft(main));
        assertFalse(new FortuneResult(FortuneUtility.getHistory(main, main.getUserJsonBean()).getJSONObject(0)).isHasPermission());

        // Opening the purchase history sends the saved receipt again. Once the file is gone, the
        // history entry has permission.
        AppDriver.openDrawerRow(main, "購入履歴");
        AppDriver.idleUntil(() -> !receiptsLeft(main));
        assertTrue(new FortuneResult(FortuneUtility.getHistory(main, main.getUserJsonBean()).getJSONObject(0)).isHasPermission());
    }

    @Test
    public void resultPageUsesPageCodeAndMissingMenuGoesBack() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        // divine is called directly to get result JSON for two free menus without going through
        // the screens.
        String free = FortuneUtility.divine(main, main.getUserJsonBean(), main.getMenu().getMenuFromCode("m_renai_free"),
                main.getUserJsonBean().getSelfProfile(), null);
        String life = FortuneUtility.divine(main, main.getUserJsonBean(), main.getMenu().getMenuFromCode("m_jinsei_free"),
                main.getUserJsonBean().getSelfProfile(), null);

        // With page code "daily" the m_renai_free result loads page.html with page_code=daily. For
        // m_jinsei_free, though, the URL carries page_code=result_life even though "daily" was
        // passed.
        main.startResultFragment("m_renai_free", free, "daily", "STACK_TAG_RESULT");
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((WebView) main.findViewById(R.id.result_webview)).getLastLoadedUrl();
        assertTrue(url.startsWith("https://localhost/app/page.html?page_code=daily&result_id="));
        main.startResultFragment("m_jinsei_free", life, "daily", "STACK_TAG_RESULT");
        shadowOf(Looper.getMainLooper()).idle();
        url = shadowOf((WebView) main.findViewById(R.id.result_webview)).getLastLoadedUrl();
        assertTrue(url.contains("page_code=result_life&result_id=" + new FortuneResult(new JSONObject(life)).getUniqueId()));

        // With an empty menu code the result cannot be shown. Pressing OK on the error dialog pops
        // back, leaving the two earlier results on the back stack with a ResultFragment on top.
        main.startResultFragment("", free, "STACK_TAG_RESULT"); // a result with no menu code
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("結果の表示に失敗しました。", shadowOf(AppDriver.dialog(main)).getMessage());
        AppDriver.clickDialog(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(main) instanceof ResultFragment);
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void historyListsAndReopensResults() throws Exception {
        MainActivity main = AppDriver.launchRegistered(true);
        // A compatibility menu divined for self and the first partner gives the history exactly
        // one entry.
        FortuneUtility.divine(main, main.getUserJsonBean(), main.getMenu().getMenuFromCode("m_aisyo_free"),
                main.getUserJsonBean().getSelfProfile(), main.getUserJsonBean().getPartnerProfile().get(0));

        AppDriver.openDrawerRow(main, "購入履歴");
        // The wait covers both the fragment switch and the list filling, because the history
        // arrives after the screen opens.
        AppDriver.idleUntil(() -> current(main) instanceof HistoryFragment
                && ((ListView) main.findViewById(R.id.hisory_list)).getCount() == 1);
        ListView list = main.findViewById(R.id.hisory_list);
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The row shows both names, a line beginning with the divination date label and the title
        // with the nickname filled in, and history.json is kept locally with the menu code in it.
        assertEquals("【あなた】はなこ 【あの人】たろう",
                ((TextView) row.findViewById(R.id.history_person_data)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.history_fortune_date)).getText().toString().startsWith("【鑑定日時】"));
        assertEquals("はなこさんとあの人の相性", ((TextView) row.findViewById(R.id.menu_list_row_title)).getText().toString());
        assertTrue(Utility.loadLocalData(main, "history.json").contains("m_aisyo_free"));

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof ResultFragment);
    }

    @Test
    public void emptyHistoryPopsBack() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        AppDriver.openDrawerRow(main, "購入履歴");
        // An empty history shows the "no history to show" dialog, and its OK button pops back to
        // TopFragment.
        AppDriver.idleUntil(() -> AppDriver.dialog(main) != null);
        assertEquals("表示できる鑑定履歴がありません。", shadowOf(AppDriver.dialog(main)).getMessage());

        AppDriver.clickDialog(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(main) instanceof TopFragment);
    }
}
