/*
 * Runs PurchaseFinishedWorkerThread on a registered app after the store has answered a purchase.
 * It checks that a payload made for another menu is refused, and that an item the store still
 * holds is registered and consumed. finish starts the thread and waits until its callback sets
 * bought. permitted reads the permission flag of the first history entry. The @After step sets the
 * store answer back to null so a held item cannot carry into the next test.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravazo.android.fortune_lib.AppDriver;
import jp.co.bravazo.android.fortune_lib.activity.MainActivity;
import jp.co.bravazo.android.fortune_lib.billing.BilingUtility;
import jp.co.bravazo.android.fortune_lib.billing.IabHelper;
import jp.co.bravazo.android.fortune_lib.billing.IabResult;
import jp.co.bravazo.android.fortune_lib.billing.Purchase;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.util.FortuneUtility;

/** The checks that run after the store answers a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFinishedWorkerThreadTest {
    /**
     * Null until the callback runs; finish polls it.
     */
    private Boolean bought;
    private int code;

    @After
    public void storeAnswersUnpaidAgain() {
        IabHelper.setStoreAnswer(null);
    }

    /**
     * A store purchase whose JSON holds productId and developerPayload, with a signature derived
     * from the payload.
     */
    private static Purchase purchase(String sku, String payload) throws Exception {
        return new Purchase(new JSONObject().put("productId", sku).put("developerPayload", payload).toString(),
                "signature-" + payload);
    }

    private void finish(MainActivity main, Purchase purchase, FortuneResult result, Menu menu, IabResult answer)
            throws Exception {
        new PurchaseFinishedWorkerThread(main, purchase, result, main.getUserJsonBean(), menu, answer,
                (ok, response) -> {
                    bought = ok;
                    code = response;
                }).start();
        AppDriver.idleUntil(() -> bought != null);
    }

    /**
     * Divining a menu adds a result to the user's history, which permitted reads later.
     */
    private static FortuneResult divine(MainActivity main, Menu menu) throws Exception {
        return new FortuneResult(new JSONObject(FortuneUtility.divine(main, main.getUserJsonBean(), menu,
                main.getUserJsonBean().getSelfProfile(), null)));
    }

    private static boolean permitted(MainActivity main) throws Exception {
        return new FortuneResult(FortuneUtility.getHistory(main, main.getUserJsonBean()).getJSONObject(0)).isHasPermission();
    }

    @Test
    public void payloadOfAnotherMenuIsRefused() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        Menu menu = main.getMenu().getMenuFromCode("m_renai_paid");
        Menu other = main.getMenu().getMenuFromCode("m_jinsei_paid");
        FortuneResult result = divine(main, menu);

        // The SKU is the love menu's, but the payload was made for m_jinsei_paid. The thread
        // reports failure with BILLING_RESPONSE_VERIFY_PAYLOAD_ERROR, and the result gains no
        // permission.
        finish(main, purchase(menu.requestServiceId(main.getResources()), BilingUtility.createDeveloperPayLoad(main, other)),
                result, menu, new IabResult(0, "Success"));

        assertFalse(bought);
        assertEquals(PurchaseFinishedWorkerThread.BILLING_RESPONSE_VERIFY_PAYLOAD_ERROR, code);
        assertFalse(permitted(main));
    }

    @Test
    public void alreadyOwnedItemIsRegisteredAndConsumed() throws Exception {
        MainActivity main = AppDriver.launchRegistered(false);
        Menu menu = main.getMenu().getMenuFromCode("m_aisyo_paid");
        String sku = menu.requestServiceId(main.getResources());
        String payload = BilingUtility.createDeveloperPayLoad(main, menu);
        // bought earlier, never consumed: the store still holds it
        IabHelper.setStoreAnswer((s, p) -> {
            try {
                return purchase(s, p);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // This purchase flow leaves the item held by the store before the worker runs.
        main.getBillingClient().launchPurchaseFlow(sku, 1, (r, p) -> { }, payload);
        FortuneResult result = divine(main, main.getMenu().getMenuFromCode("m_renai_paid"));

        // No Purchase object is passed and the answer is code 7, "Item already owned". The thread
        // still reports success with code 7 and grants permission, and afterwards the inventory no
        // longer holds the purchase.
        finish(main, null, result, menu, new IabResult(7, "Item already owned"));

        assertTrue(bought);
        assertEquals(7, code);
        assertTrue(permitted(main));
        assertNull(main.getBillingClient().getInventory(sku).getPurchase(sku));
    }
}
