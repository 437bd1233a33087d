/*
 * Calls FortuneDetailFragment's private validateProfile by reflection with users and menus built
 * by hand, and checks the result code for each case. user() overrides hasSelfProfile, so whether a
 * self profile exists is chosen apart from the JSON, and it adds a partner entry only on request;
 * menu() sets only the number of people. Setting the private isAfterValidate field to true acts as
 * a return from profile input, where a partner that is still missing yields INPUT_CANCELLED
 * instead of PARTNER_MISSING.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;

/** The order of the profile checks that run before a menu's detail screen shows. */
@RunWith(RobolectricTestRunner.class)
public class FortuneDetailRulesTest {
    /**
     * The codes that validateProfile returns, compared by value with its Integer result.
     */
    private static final int SELF_MISSING = 1;
    private static final int PARTNER_MISSING = 2;
    private static final int SUCCESS = 3;
    private static final int INPUT_CANCELLED = 4;
    private static final int MENU_NULL = 5;
    private static final int USER_NULL = 6;

    private final FortuneDetailFragment fragment = new FortuneDetailFragment();

    private int validate(UserJsonBean user, Menu menu) throws Exception {
        // validateProfile is private, so it is looked up with getDeclaredMethod and made
        // accessible before invoke, whose Integer result is then unboxed.
        Method method = FortuneDetailFragment.class.getDeclaredMethod("validateProfile", UserJsonBean.class, Menu.class);
        method.setAccessible(true);
        return (Integer) method.invoke(fragment, user, menu);
    }

    private static UserJsonBean user(boolean self, boolean partner) throws Exception {
        return new UserJsonBean(new JSONObject("{\"_id\":{\"$id\":\"u\"},\"token\":\"t\",\"profile\":{\"self\":{}"
                + (partner ? ",\"partners\":{\"p1\":{\"key\":\"p1\"}}" : "") + "}}")) {
            @Override
            public boolean hasSelfProfile() {
                return self;
            }
        };
    }

    private static Menu menu(int people) throws Exception {
        return new Menu(new JSONObject("{\"_id\":\"m\",\"people\":" + people + ",\"fortune_items\":[]}"));
    }

    @Test
    public void checksRunInOrderAndTurnIntoCancelOnReturn() throws Exception {
        // The checks run in a fixed order: a null menu wins even when the user is also null, a
        // null user comes next, and a missing self profile is reported before a missing partner. A
        // one-person menu needs no partner.
        assertEquals(MENU_NULL, validate(null, null));
        assertEquals(USER_NULL, validate(null, menu(1)));
        assertEquals(SELF_MISSING, validate(user(false, false), menu(2)));
        assertEquals(PARTNER_MISSING, validate(user(true, false), menu(2)));
        assertEquals(SUCCESS, validate(user(true, false), menu(1)));
        assertEquals(SUCCESS, validate(user(true, true), menu(2)));

        Field after = FortuneDetailFragment.class.getDeclaredField("isAfterValidate");
        after.setAccessible(true);
        // Once isAfterValidate is true, the same missing-partner case is reported as a cancelled
        // input, while a complete profile still gives SUCCESS.
        after.setBoolean(fragment, true);
        assertEquals(INPUT_CANCELLED, validate(user(true, false), menu(2)));
        assertEquals(SUCCESS, validate(user(true, true), menu(2)));
    }
}
