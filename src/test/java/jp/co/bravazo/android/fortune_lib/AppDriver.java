package jp.co.bravazo.android.fortune_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.bravazo.android.fortune_lib.activity.LauncherActivity;
import jp.co.bravazo.android.fortune_lib.activity.MainActivity;
import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.util.CustomDrawerItem;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.ipob00.R;

/** Drives the app as Android does: LauncherActivity, its setup, then the MainActivity it starts. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Taps a view as a user does: ViewUtility.isClickEvent refuses a second tap within a second
     * of the last one, so the tap waits that second out.
     */
    public static void tap(View view) throws InterruptedException {
        Thread.sleep(1010);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts LauncherActivity and waits for its setup to finish. */
    public static LauncherActivity startLauncher() throws Exception {
        Servers.start();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idleUntil(() -> launcher.isFinishing()
                || launcher.getSupportFragmentManager().getFragments().size() > 0);
        return launcher;
    }

    /** Launches the app and follows the started intent into MainActivity. */
    public static ActivityController<MainActivity> launch() throws Exception {
        LauncherActivity launcher = startLauncher();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A profile with every field filled. */
    public static ProfileJsonBean profile(String nickname, String birthDate, int sex) {
        ProfileJsonBean profile = new ProfileJsonBean();
        profile.setNickname(nickname);
        profile.setBirthDate(birthDate);
        profile.setSex(sex);
        profile.setLastNameKanji("山田");
        profile.setFirstNameKanji("花子");
        profile.setLastNameKana("やまだ");
        profile.setFirstNameKana("はなこ");
        profile.setBloodType(1);
        profile.setBirthTime("0930");
        profile.setBirthPlace("13");
        return profile;
    }

    /**
     * Launches the app for a user whose own profile (and, if asked, one partner) is saved, and
     * gives back the MainActivity of the next start, showing the top screen.
     */
    public static MainActivity launchRegistered(boolean withPartner) throws Exception {
        return launchRegistered("はなこ", withPartner);
    }

    public static MainActivity launchRegistered(String nickname, boolean withPartner) throws Exception {
        MainActivity first = launch().get();
        UserJsonBean user = first.getUserJsonBean();
        JSONObject saved = UserUtility.updateProfile(first, user, profile(nickname, "19900305", 1), true, true);
        if (withPartner) {
            saved = UserUtility.updateProfile(first, user, profile("たろう", "19881111", 0), true, false);
        }
        Utility.writeLocalData(saved.toString(), first, "user.json");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        laterToUpdateNotice(main);
        return main;
    }

    /** Taps the drawer row with the given title. */
    public static void openDrawerRow(MainActivity main, String title) {
        ListView list = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((CustomDrawerItem) list.getItemAtPosition(i)).mTitle)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** The fragment now in MainActivity's content container. */
    public static Fragment current(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The texts of the shown views, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The message dialog shown last by the activity or its fragments, or null. */
    public static android.app.AlertDialog dialog(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog last = null;
        java.util.List<Fragment> all = new java.util.ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        for (Fragment f : all) {
            if (f instanceof MessageDialogFragment && ((MessageDialogFragment) f).getDialog() != null
                    && ((MessageDialogFragment) f).getDialog().isShowing()) {
                last = (android.app.AlertDialog) ((MessageDialogFragment) f).getDialog();
            }
        }
        return last;
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the shown message dialog. */
    public static void clickDialog(FragmentActivity activity, int which) {
        dialog(activity).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the update notice that MainActivity shows on start, and answers "later". */
    public static void laterToUpdateNotice(FragmentActivity main) throws InterruptedException {
        idleUntil(() -> dialog(main) != null);
        clickDialog(main, android.content.DialogInterface.BUTTON_NEGATIVE);
    }

    public static String visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }
}
