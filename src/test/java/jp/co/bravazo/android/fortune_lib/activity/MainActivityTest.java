/*
 * Checks how MainActivity and LauncherActivity start and move between screens. The first screen is
 * the introduction pager for a new user and TopFragment once a profile is saved. Other tests cover
 * the launcher's error dialog when registration fails, drawer navigation and going back, a dialog
 * click acting on the fragment that is shown, and the push toggle. Each test launches through
 * AppDriver or Robolectric, then asserts on the current fragment, the dialogs and fortune_pref.
 * Effects on the server are checked with Servers.sent, repeated through AppDriver.idleUntil until
 * the matching request has been recorded.
 */
package jp.co.bravazo.android.fortune_lib.activity;

import static jp.co.bravazo.android.fortune_lib.AppDriver.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravazo.android.fortune_lib.AppDriver;
import jp.co.bravazo.android.fortune_lib.Servers;
import jp.co.bravazo.android.fortune_lib.fragment.IntroductionFragment;
import jp.co.bravazo.android.fortune_lib.fragment.MenuListFragment;
import jp.co.bravazo.android.fortune_lib.fragment.NavigationChildFragment;
import jp.co.bravazo.android.fortune_lib.fragment.TopFragment;
import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.ipob00.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsPagerForNewUserAndTopWithSavedProfile() throws Exception {
        MainActivity main = AppDriver.launch().get();
        assertTrue(current(main) instanceof NavigationChildFragment);

        // Writing a self profile with a nickname and a birth date into user.json is what a later
        // launch reads.
        ProfileJsonBean self = new ProfileJsonBean();
        self.setNickname("はなこ");
        self.setBirthDate("19900305");
        Utility.writeLocalData(UserUtility.updateProfile(main, main.getUserJsonBean(), self, true, true).toString(),
                main, "user.json");
        // A second activity built after the write finds the saved profile, so it must open on
        // TopFragment instead of the pager.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(current(again) instanceof TopFragment);
    }

    @Test
    public void setupFailureShowsErrorDialogWhoseButtonFinishes() throws Exception {
        // The server must be running before fail_next is set and before the launcher's first
        // request.
        Servers.start();
        // fail_next makes only the next request to /user/register.html fail, so the launcher's
        // registration fails once.
        Servers.control("fail_next?path=/user/register.html");
        LauncherActivity launcher = AppDriver.startLauncher();

        assertEquals("通信エラー", shadowOf(AppDriver.dialog(launcher)).getTitle());
        AppDriver.clickDialog(launcher, DialogInterface.BUTTON_POSITIVE);
        assertTrue(launcher.isFinishing());
        // Pressing OK finishes the launcher without starting any other activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void drawerRowOpensScreenAndBackReturns() throws Exception {
        MainActivity main = AppDriver.launch().get();

        AppDriver.openDrawerRow(main, "監修者紹介");
        assertTrue(current(main) instanceof IntroductionFragment);
        // Back pops the introduction screen and returns to the pager that was under it.
        main.onBackPressed();
        assertTrue(current(main) instanceof NavigationChildFragment);
        // the introduction pages are shown again, not a blank pager
        assertTrue(((ViewPager) main.findViewById(R.id.pager)).getChildCount() > 0);
    }

    @Test
    public void dialogClickReachesShownFragment() throws Exception {
        MainActivity first = AppDriver.launch().get();
        // menus.json is removed before the second launch, so that launch starts without a saved
        // menu file.
        first.deleteFile("menus.json");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.laterToUpdateNotice(main);
        main.startMenuListFragment("STACK_TAG_MENU_LIST");
        // Running the main looper commits the pending fragment transaction before the current
        // fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof MenuListFragment);

        // The click must reach the menu list that is now on top and bring the pager back.
        AppDriver.clickDialog(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(main) instanceof NavigationChildFragment);
    }

    @Test
    public void pushSettingIsStoredAndSent() throws Exception {
        MainActivity main = AppDriver.launch().get();
        SharedPreferences prefs = main.getSharedPreferences("fortune_pref", 0);
        // The push token is stored asynchronously, so the test waits for it before reading it and
        // matching it against the request.
        AppDriver.idleUntil(() -> prefs.contains("c2dm_registration_id"));
        String token = prefs.getString("c2dm_registration_id", "");
        AppDriver.laterToUpdateNotice(main);

        AppDriver.openDrawerRow(main, "お知らせ通知設定");
        // The negative button turns push notices off: the preference becomes false and
        // /push/register.html must receive the token with flag "0".
        AppDriver.clickDialog(main, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(prefs.getBoolean("c2dm_enable", true));
        AppDriver.idleUntil(() -> Servers.sent("/push/register.html",
                request -> token.equals(request.optString("device_id")) && "0".equals(request.optString("flag"))));
    }
}
