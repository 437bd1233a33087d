/*
 * Drives MainActivity under Robolectric through the profile input form the way a user fills it in:
 * it types into text fields, answers the date, time and list dialogs, then taps save.
 * launchWithProfile reaches the form from the third pager page and saves an own profile, and the
 * tests start from there. They check what is stored, reopen the form from the drawer, and add,
 * edit and delete partner profiles from the list screen. Each dialog step reads the latest dialog
 * Robolectric recorded, so a dialog must be answered right after the click that opens it. The main
 * looper is idled after clicks so that posted work finishes before the next step.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import static jp.co.bravazo.android.fortune_lib.AppDriver.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.bravazo.android.fortune_lib.AppDriver;
import jp.co.bravazo.android.fortune_lib.activity.MainActivity;
import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.util.Places;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;
import jp.co.bravazo.android.ipob00.R;

/** Own profile and partner profiles, as a user enters them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Robolectric's paused main looper leaves posted fragment transactions and dialog callbacks
     * pending until this runs them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Clicks the field and reads the most recently shown dialog, so no other dialog may open in
     * between. It then selects the item at the given index, confirms with the positive button and
     * drains the looper so the choice reaches the form.
     */
    private static void pick(View form, int id, int item) {
        form.findViewById(id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Fills every enabled field of the shown profile form and saves it. */
    static void fillAndSave(MainActivity main, String nickname, String seiKanji, int year, boolean man)
            throws Exception {
        // The form is the view of whatever fragment AppDriver.current reports, so the caller must
        // already be showing the profile input screen.
        View form = current(main).getView();
        type(form, R.id.nickname, nickname);
        type(form, R.id.sei_kanji, seiKanji);
        type(form, R.id.mei_kanji, "花子");
        type(form, R.id.sei_kana, "やまだ");
        type(form, R.id.mei_kana, "はなこ");
        form.findViewById(R.id.birth_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 2 is March: with year 1990 the profile is
        // later read back as birth date "19900305".
        date.updateDate(year, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.birth_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Read back later as birth time "0930".
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Place index 13; the test compares the stored value with Places.getNumberByName of the
        // 13th name in the list, not with a fixed code.
        pick(form, R.id.birth_place, 13);
        pick(form, R.id.blood_type, 1);
        // The own profile is saved with man false, which selects R.id.woman and is read back as
        // sex 1.
        form.findViewById(man ? R.id.man : R.id.woman).performClick();
        AppDriver.tap(form.findViewById(R.id.btn_profile_input_ok));
        // The depth is taken after the tap. The wait ends once the form is no longer the current
        // screen, or once the back-stack depth differs from that value.
        int before = main.getSupportFragmentManager().getBackStackEntryCount();
        AppDriver.idleUntil(() -> !(current(main) instanceof ProfileInputFragment)
                || main.getSupportFragmentManager().getBackStackEntryCount() != before);
    }

    static MainActivity launchWithProfile() throws Exception {
        MainActivity main = AppDriver.launch().get();
        AppDriver.laterToUpdateNotice(main);
        ViewPager pager = current(main).getView().findViewById(R.id.pager);
        // Index 2 is the third page; its fragment is found below by the tag "3" on its
        // paget_main_contents view.
        pager.setCurrentItem(2);
        idle();
        View page3 = null;
        // Scans every child fragment because the pager keeps neighbouring pages alive. If no
        // fragment carries tag "3", page3 stays null and the click below throws a
        // NullPointerException.
        for (android.support.v4.app.Fragment f : current(main).getChildFragmentManager().getFragments()) {
            if (f instanceof NavigationParentFragment && "3".equals(f.getView().findViewById(R.id.paget_main_contents).getTag())) {
                page3 = f.getView();
            }
        }
        page3.findViewById(R.id.toProfile_btn).performClick();
        idle();
        assertTrue(current(main) instanceof ProfileInputFragment);
        // The saved own profile is nickname はなこ, surname 山田, born 1990, woman; the other tests
        // rely on these values.
        fillAndSave(main, "はなこ", "山田", 1990, false);
        return main;
    }

    @Test
    public void ownProfileFromPagerIsSavedAndTopShows() throws Exception {
        MainActivity main = launchWithProfile();

        // Saving the first own profile leaves the app on the top screen.
        assertTrue(current(main) instanceof TopFragment);
        // Reads the profile rebuilt by UserUtility.createUserBean, then also checks the activity's
        // own user bean, so both copies must agree.
        ProfileJsonBean self = UserUtility.createUserBean(main).getSelfProfile();
        assertEquals("はなこ", self.getNickname());
        assertEquals("19900305", self.getBirthDate());
        assertEquals("0930", self.getBirthTime());
        assertEquals(1, self.getSex());
        // Blood type list index 1 is stored as 1.
        assertEquals(1, self.getBloodType());
        assertEquals(Places.getNumberByName(Places.getNameList()[13]), self.getBirthPlace());
        assertEquals("はなこ", main.getUserJsonBean().getSelfProfile().getNickname());
    }

    @Test
    public void emptyNicknameShowsItsMessage() throws Exception {
        MainActivity main = AppDriver.launch().get();
        AppDriver.laterToUpdateNotice(main);
        // Opens the form directly with a null argument and taps save without typing anything.
        main.startProfileInputIFragment(null);
        idle();
        AppDriver.tap(current(main).getView().findViewById(R.id.btn_profile_input_ok));

        // Blank nickname: the error dialog shows the error_my_nickname_empty text and the form
        // stays current.
        assertEquals(main.getString(R.string.error_my_nickname_empty), shadowOf(AppDriver.dialog(main)).getMessage());
        assertTrue(current(main) instanceof ProfileInputFragment);
    }

    @Test
    public void ownProfileUpdateFromDrawerShowsAndSavesChange() throws Exception {
        MainActivity main = launchWithProfile();
        // The drawer row "あなたの情報" reopens the own profile form filled with the stored values.
        AppDriver.openDrawerRow(main, "あなたの情報");

        View form = current(main).getView();
        assertEquals("はなこ", ((EditText) form.findViewById(R.id.nickname)).getText().toString());
        assertEquals("山田", ((EditText) form.findViewById(R.id.sei_kanji)).getText().toString());
        // Only the nickname changes; the untouched birth date must still be stored as "19900305"
        // after saving.
        type(form, R.id.nickname, "はなちゃん");
        AppDriver.tap(form.findViewById(R.id.btn_profile_input_ok));
        AppDriver.idleUntil(() -> current(main) instanceof TopFragment);

        ProfileJsonBean self = UserUtility.createUserBean(main).getSelfProfile();
        assertEquals("はなちゃん", self.getNickname());
        assertEquals("19900305", self.getBirthDate());
    }

    @Test
    public void partnersAreAddedEditedAndDeleted() throws Exception {
        MainActivity main = launchWithProfile();
        AppDriver.openDrawerRow(main, "お相手の情報");
        assertTrue(current(main) instanceof ProfileListFragment);

        for (String name : new String[] {"たろう", "じろう"}) {
            // Options menu item 1 opens an empty partner form; after each save the partner list
            // must be current again.
            shadowOf(main).clickMenuItem(1);
            idle();
            fillAndSave(main, name, "佐藤", 1988, true);
            assertTrue(current(main) instanceof ProfileListFragment);
        }
        ListView list = current(main).getView().findViewById(R.id.listview_partner);
        assertEquals(2, list.getCount());

        // Opens the first row for editing; the new nickname is that row's nickname plus "くん".
        list.performItemClick(null, 0, 0);
        idle();
        String edited = ((ProfileJsonBean) list.getItemAtPosition(0)).getNickname() + "くん";
        type(current(main).getView(), R.id.nickname, edited);
        AppDriver.tap(current(main).getView().findViewById(R.id.btn_profile_input_ok));
        AppDriver.idleUntil(() -> current(main) instanceof ProfileListFragment);

        ListView after = current(main).getView().findViewById(R.id.listview_partner);
        // A long press on position 1, the second partner, asks for confirmation, and the positive
        // button deletes it. The wait polls stored data until one partner is left.
        after.getOnItemLongClickListener().onItemLongClick(after, null, 1, 1);
        AppDriver.clickDialog(main, DialogInterface.BUTTON_POSITIVE);
        AppDriver.idleUntil(() -> UserUtility.createUserBean(main).getPartnerProfile().size() == 1);

        // The survivor must be the edited first partner, and the refreshed list shows one row.
        assertEquals(edited, UserUtility.createUserBean(main).getPartnerProfile().get(0).getNickname());
        ListView shown = current(main).getView().findViewById(R.id.listview_partner);
        assertEquals(1, shown.getCount());
    }
}
