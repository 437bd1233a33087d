/*
 * Exercises the app's server utilities end to end: user registration, saving self and partner
 * profiles, free and paid divination, receipt registration, history, and book publishing status.
 * Each test starts from `registerUser`, so every test works with a newly registered user and its
 * own id and token. The profile and divination tests first call `saveProfiles`. In every case the
 * server's JSON answer is written to a local file (`user.json`, `menus.json` or `book.json`)
 * before the matching bean is built from the application, and the bean is then read back.
 */
package jp.co.bravazo.android.fortune_lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.bravazo.android.fortune_lib.AppDriver;
import jp.co.bravazo.android.fortune_lib.Servers;
import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.PurchaseReceiptBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.book.BookMenuStatus;
import jp.co.bravazo.android.fortune_lib.json.book.BookMenuStatusJsonBean;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;

/** The app's server calls, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    /**
     * Robolectric's application serves as the Context for every utility call and local-file write
     * below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set again before each test, so no user, profile or result carries over between tests.
     */
    private UserJsonBean user;

    @Before
    public void registerUser() throws Exception {
        // Runs before registration in every setup, so the registration call always comes after the
        // start.
        Servers.start();
        user = UserUtility.resistUser(app);
    }

    /**
     * Saves two profiles and returns the user as rebuilt from the written `user.json`. The last
     * flag is true for the first profile and false for the second. The assertions below show that
     * these become the self profile and the partner profile.
     */
    private UserJsonBean saveProfiles() throws Exception {
        UserUtility.updateProfile(app, user, AppDriver.profile("はなこ", "19900305", 1), true, true);
        JSONObject saved = UserUtility.updateProfile(app, user, AppDriver.profile("たろう", "19881111", 0), true, false);
        // Only the second response is written. The self-profile assertions in the first test show
        // that it still carries both profiles, not just the partner.
        Utility.writeLocalData(saved.toString(), app, "user.json");
        return UserUtility.createUserBean(app);
    }

    @Test
    public void profilesRoundTripThroughServerAndUserJson() throws Exception {
        UserJsonBean stored = saveProfiles();

        assertEquals(user.getId(), stored.getId());
        ProfileJsonBean self = stored.getSelfProfile();
        assertEquals("self", self.getProfileKey());
        assertEquals("はなこ", self.getNickname());
        assertEquals("19900305", self.getBirthDate());
        assertEquals(1, self.getSex());
        // Neither the kana last name nor the birth time is passed to `saveProfiles`, so these
        // expected values come from `AppDriver.profile` or `updateProfile`, not from the arguments
        // here.
        assertEquals("やまだ", self.getLastNameKana());
        assertEquals("0930", self.getBirthTime());
        assertEquals(1, stored.getPartnerProfile().size());
        ProfileJsonBean partner = stored.getPartnerProfile().get(0);
        assertEquals("たろう", partner.getNickname());
        assertEquals(0, partner.getSex());
        // The partner's key is not chosen by the test, so only its presence is checked, unlike the
        // fixed "self" key.
        assertFalse(partner.getProfileKey().isEmpty());
    }

    @Test
    public void divineFreeAndPaidThenReceiptAndHistory() throws Exception {
        UserJsonBean stored = saveProfiles();
        Utility.writeLocalData(MenuUtility.getMenuList(app).toString(), app, "menus.json");
        MenuJsonBean menus = new MenuJsonBean(app);
        ProfileJsonBean self = stored.getSelfProfile();

        // The free compatibility menu is divined with the saved partner; the paid menu below gets
        // null for the partner.
        FortuneResult free = new FortuneResult(new JSONObject(FortuneUtility.divine(app, stored,
                menus.getMenuFromCode("m_aisyo_free"), self, stored.getPartnerProfile().get(0))));
        FortuneResult paid = new FortuneResult(new JSONObject(FortuneUtility.divine(app, stored,
                menus.getMenuFromCode("m_renai_paid"), self, null)));

        assertTrue(free.isHasPermission());
        assertEquals("たろう", free.getyProfile().getNickname());
        // The first result item's text is expected to open with the self nickname followed by
        // "さんの運命数は", e.g. "はなこさんの運命数は…".
        assertEquals("ふたりの相性", free.getResultItemList().get(0).getTitle());
        assertTrue(free.getResultItemList().get(0).getText().startsWith("はなこさんの運命数は"));
        // A paid result starts without permission; the receipt registered below is what grants it.
        assertFalse(paid.isHasPermission());

        PurchaseReceiptBean receipt = new PurchaseReceiptBean();
        receipt.setFortuneResultId(paid.getUniqueId());
        receipt.setSignature("signature");
        // The productId is one of the SKUs in `IabHelper.CATALOG`. The receipt is tied to the paid
        // result through its unique id, set above.
        receipt.setOriginalJson("{\"productId\":\"ipob00_renai_01\"}");
        receipt.setUserId(stored.getId());
        receipt.setUserToken(stored.getToken());
        assertTrue(FortuneUtility.registerReceipt(app, receipt));

        JSONArray history = FortuneUtility.getHistory(app, stored);
        // One history entry for each `divine` call above.
        assertEquals(2, history.length());
        // Index 0 is expected to be the newest entry, so it must be the paid result, the later of
        // the two calls.
        FortuneResult newest = new FortuneResult(history.getJSONObject(0));
        assertEquals(paid.getUniqueId(), newest.getUniqueId());
        // The same result that `divine` returned without permission now reports it, because the
        // receipt was registered.
        assertTrue(newest.isHasPermission());
    }

    @Test
    public void bookStatusTellsPublishedFromFuture() throws Exception {
        // The book status for "book_2027" is written to `book.json` before
        // `BookMenuStatusJsonBean` is built from the application.
        Utility.writeLocalData(UserUtility.getBookStatus(app, user, "book_2027").toString(), app, "book.json");

        BookMenuStatusJsonBean book = new BookMenuStatusJsonBean(app);
        BookMenuStatus past = book.getBookStatus("m_jinsei_free");
        BookMenuStatus future = book.getBookStatus("m_jinsei_paid");

        // The expected count of three and the published/unpublished split come from the menu codes
        // the server serves for this book, not from anything the test sets.
        assertEquals(3, book.getBookMenuStatusList().size());
        assertTrue(past.isPublished());
        assertFalse(past.isRead());
        assertFalse(future.isPublished());
        // An unpublished entry must have its publish date after the current time.
        assertTrue(future.getPublishDate().after(new java.util.Date()));
    }
}
