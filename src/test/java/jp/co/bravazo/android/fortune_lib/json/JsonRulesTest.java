/*
 * Checks MenuJsonBean, BookMenuStatusJsonBean and FortuneResult against hand-built JSON. menu()
 * builds minimal menu entries for the category lists and lookups. status() builds book entries
 * that are written to the local file "book.json" and read back through the application context.
 */
package jp.co.bravazo.android.fortune_lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.bravazo.android.fortune_lib.json.book.BookMenuStatus;
import jp.co.bravazo.android.fortune_lib.json.book.BookMenuStatusJsonBean;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResultItem;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.util.Utility;

/** The rules the menu, book and result data rest on. */
@RunWith(RobolectricTestRunner.class)
public class JsonRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A menu entry with the given code, category and list flag, and an empty fortune_items array.
     */
    private static String menu(String code, String category, boolean shown) {
        return "{\"_id\":\"" + code + "\",\"menu_category\":\"" + category + "\",\"is_show_list\":" + shown
                + ",\"fortune_items\":[]}";
    }

    private static List<String> codes(List<Menu> menus) {
        List<String> codes = new ArrayList<>();
        for (Menu menu : menus) {
            codes.add(menu.getCode());
        }
        return codes;
    }

    @Test
    public void menuCategoryListsAndLookup() throws Exception {
        MenuJsonBean menus = new MenuJsonBean(new JSONObject("{\"info\":{\"version\":4},\"menus\":["
                + menu("a", "renai", true) + "," + menu("b", "renai_aisyo", true) + ","
                + menu("c", "jinsei", false) + "," + menu("d", "jinsei", true) + "]}"));

        assertEquals(4, menus.getVersion());
        // The renai list takes both the "renai" and "renai_aisyo" categories, while the aisyo list
        // takes only "renai_aisyo". The jinsei list leaves out c because its is_show_list is
        // false, yet getMenuFromCode still finds c.
        assertEquals(List.of("a", "b"), codes(menus.getMenuListRenai()));
        assertEquals(List.of("b"), codes(menus.getMenuListAisyo()));
        assertEquals(List.of("d"), codes(menus.getMenuListJinsei()));
        assertEquals("c", menus.getMenuFromCode("c").getCode());
        // An empty code gives null, but an unknown code gives a Menu whose code is null.
        assertNull(menus.getMenuFromCode(""));
        assertNull(menus.getMenuFromCode("unknown").getCode());
    }

    /**
     * A book entry with its published flag and a publish_date in epoch seconds.
     */
    private static String status(boolean published, long sec) {
        return "{\"published\":" + published + ",\"read\":false,\"publish_date\":{\"sec\":" + sec + "}}";
    }

    @Test
    public void bookEntriesSortByDateAndNoticeKeepsUnpublished() throws Exception {
        // Entries are written out of date order: late at 300000, early at 100000, middle at 200000
        // seconds.
        Utility.writeLocalData("{\"late\":" + status(false, 300000) + ",\"early\":" + status(true, 100000)
                + ",\"middle\":" + status(false, 200000) + "}", app, "book.json");
        BookMenuStatusJsonBean book = new BookMenuStatusJsonBean(app);

        List<String> sorted = new ArrayList<>();
        for (BookMenuStatus status : book.getSortedBookList()) {
            sorted.add(status.getMenuCode());
        }
        // Sorted ascending by publish_date: 100000, 200000, 300000.
        assertEquals(List.of("early", "middle", "late"), sorted);
        // The notice list keeps only the two unpublished entries, earliest first, so middle comes
        // before late; the full list still has all three.
        List<BookMenuStatus> notice = book.getSortedNoticeBookList();
        assertEquals(2, notice.size());
        assertEquals("middle", notice.get(0).getMenuCode());
        assertEquals(3, book.getBookMenuStatusList().size());
    }

    @Test
    public void resultItemsFollowTheirNumbersAndDateText() throws Exception {
        // Items are keyed item2, item1 and item5, in that written order; item5 has no index.
        FortuneResult result = new FortuneResult(new JSONObject("{\"insert_date\":{\"sec\":3600},\"update_date\":{\"sec\":7200},\"result\":{"
                + "\"item2\":{\"title\":\"二\",\"text\":\"t2\",\"index\":9},"
                + "\"item1\":{\"title\":\"一\",\"text\":\"t1\",\"index\":8},"
                + "\"item5\":{\"title\":\"五\",\"text\":\"t5\"}}}"));

        List<FortuneResultItem> items = result.getResultItemList();
        // Only item1 and item2 come out, ordered by the number in their key; item5 is left out.
        assertEquals(2, items.size());
        assertEquals("一", items.get(0).getTitle());
        assertEquals("二", items.get(1).getTitle());
        // insert_date 3600 seconds is 01:00 UTC. It is shown as 10:00, nine hours ahead, in the
        // "yyyy.MM.dd HH:mm" shape.
        assertEquals("1970.01.01 10:00", result.getFortuneDateStr());
        assertEquals(7200, result.getUpdateDate());

        // When transit holds hdate and htime, the date text is built from them instead of from
        // insert_date: "20260102" and "0930" become "2026.01.02 09:30".
        FortuneResult transit = new FortuneResult(new JSONObject(
                "{\"insert_date\":{\"sec\":3600},\"transit\":{\"hdate\":\"20260102\",\"htime\":\"0930\"}}"));
        assertEquals("2026.01.02 09:30", transit.getFortuneDateStr());
    }
}
