/*
 * Runs InitSetupThread against the local test server, which is started before each test, and
 * checks what it leaves in the "fortune_pref" preferences and the stored menus. runSetup starts
 * the thread, waits for it, and then drains the main looper so the callback posted there fills
 * success and code. Servers.control sets up refused requests and a newer menu version on the
 * server.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.bravazo.android.fortune_lib.Servers;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;

@RunWith(RobolectricTestRunner.class)
public class InitSetupThreadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until the callback runs; assertTrue on null would throw while unboxing.
     */
    private Boolean success;
    private int code;

    @Before
    public void startServer() throws Exception {
        Servers.start();
    }

    private void runSetup() throws Exception {
        InitSetupThread thread = new InitSetupThread(app, (isSuccess, errorCode) -> {
            success = isSuccess;
            code = errorCode;
        });
        thread.start();
        // The join gives up after 30000 ms even if the thread is still running.
        thread.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupRegistersUserAndStoresMenus() throws Exception {
        runSetup();

        assertTrue(success);
        SharedPreferences prefs = app.getSharedPreferences("fortune_pref", 0);
        assertFalse(prefs.getString("user_id", "").isEmpty());
        assertFalse(prefs.getString("user_token", "").isEmpty());
        assertTrue(prefs.getInt("menu_version", 0) > 0);
        MenuJsonBean menus = new MenuJsonBean(app);
        assertEquals(prefs.getInt("menu_version", 0), menus.getVersion());
        // Stored menu titles keep the $%INAME%$ placeholder; the nickname is only put in when a
        // title is shown.
        assertEquals("$%INAME%$さんの今月の恋愛運", menus.getMenuFromCode("m_renai_free").getTitle());
    }

    @Test
    public void failedMenuFetchKeepsLocalMenusAndIsRetried() throws Exception {
        runSetup();
        SharedPreferences prefs = app.getSharedPreferences("fortune_pref", 0);
        int stored = prefs.getInt("menu_version", 0);
        // The server announces version stored+1 but refuses the menu download five times. The
        // first run still reports success and keeps the stored version; a later run stores the new
        // version. The finally block puts the server back to version 1.
        Servers.control("menu_version?version=" + (stored + 1));
        try {
            Servers.control("fail_next?path=/production/ipob00/menu/menus_android.json&times=5");
            runSetup();
            assertTrue(success);
            assertEquals(stored, prefs.getInt("menu_version", 0));

            runSetup();
            assertEquals(stored + 1, prefs.getInt("menu_version", 0));
            assertEquals(stored + 1, new MenuJsonBean(app).getVersion());
        } finally {
            Servers.control("menu_version?version=1");
        }
    }

    @Test
    public void refusedRegistrationFailsWithCode101() throws Exception {
        // A refused registration makes the callback report failure with code 101, and no user_id
        // is stored.
        Servers.control("fail_next?path=/user/register.html");

        runSetup();

        assertFalse(success);
        assertEquals(101, code);
        assertFalse(app.getSharedPreferences("fortune_pref", 0).contains("user_id"));
    }
}
