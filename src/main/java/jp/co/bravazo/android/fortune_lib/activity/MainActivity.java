/*
 * Hosts every screen as a fragment in one container, swapping them through showFragment and a
 * navigation drawer, and owns the user, menu and billing objects that fragments read through its
 * getters. onCreate loads the user first because the choice of the first screen depends on whether
 * an own profile exists. It then starts a version check, and each onResume starts a menu refresh;
 * their listener callbacks may show an update dialog or save and reload the menu. Dialogs with
 * this activity's own ids are answered here, and any other dialog answer goes to the fragment on
 * screen.
 */
package jp.co.bravazo.android.fortune_lib.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import jp.co.bravazo.android.fortune_lib.billing.BillingClient;
import jp.co.bravazo.android.fortune_lib.billing.IabResult;
import jp.co.bravazo.android.fortune_lib.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_lib.constants.FragmentConstants.BackStackTag;
import jp.co.bravazo.android.fortune_lib.constants.FragmentConstants.FragmentTag;
import jp.co.bravazo.android.fortune_lib.fragment.BaseFragment;
import jp.co.bravazo.android.fortune_lib.fragment.BookFragment;
import jp.co.bravazo.android.fortune_lib.fragment.FortuneDetailFragment;
import jp.co.bravazo.android.fortune_lib.fragment.HistoryFragment;
import jp.co.bravazo.android.fortune_lib.fragment.IntroductionFragment;
import jp.co.bravazo.android.fortune_lib.fragment.MenuListFragment;
import jp.co.bravazo.android.fortune_lib.fragment.NavigationChildFragment;
import jp.co.bravazo.android.fortune_lib.fragment.ProfileInputFragment;
import jp.co.bravazo.android.fortune_lib.fragment.ProfileListFragment;
import jp.co.bravazo.android.fortune_lib.fragment.ResultFragment;
import jp.co.bravazo.android.fortune_lib.fragment.TopFragment;
import jp.co.bravazo.android.fortune_lib.fragment.WebFragment;
import jp.co.bravazo.android.fortune_lib.json.SpecJsonBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.model.thread.CheckAppVersionThread;
import jp.co.bravazo.android.fortune_lib.model.thread.UpdateMenuThread;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.CustomDrawerItem;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.fortune_lib.util.notification.NotificationUtility;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.ipob00.R;

/**
 * メイン画面
 * 各画面(BaseFragment)をひとつのコンテナに表示し、ドロワーで画面を切り替える
 */
public class MainActivity extends FragmentActivity implements MessageDialogFragment.MessageDialogFragmentListener,
        CheckAppVersionThread.OnCheckAppVersionFinishListener, UpdateMenuThread.OnUpdateMenuListener,
        BillingClient.OnSetupErrorListener {

    /**
     * Log tag prefix; each log call appends "#method" to it.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /** ダイアログId */
    private static final int DIALOG_ID_APP_UPDATE = 200;
    /**
     * Only these two ids are answered in onDialogButtonClick itself; any other id goes to the
     * fragment on screen, so fragment dialogs must use ids other than 200 and 201.
     */
    private static final int DIALOG_ID_PUSH_SETTING = 201;

    /** 相手追加メニューのId */
    private static final int MENU_ID_PARTNER_ADD = 1;

    /**
     * Replaced by updateUser; never null after onCreate, because updateUser falls back to a bean
     * built from the context.
     */
    private UserJsonBean user;
    /**
     * Replaced in onUpdateMenu after a new menus.json is saved, so callers that keep an earlier
     * reference keep the old menu.
     */
    private MenuJsonBean menu;
    /**
     * Created in onCreate and disposed in onDestroy; onActivityResult lets it handle a result
     * before the default handling runs.
     */
    private BillingClient billingClient;
    /**
     * Set in initDrawer; used by drawer row clicks and the home button.
     */
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before the savedInstanceState check below, which reads user.hasSelfProfile().
        updateUser();
        menu = new MenuJsonBean(this);
        // Passing this as the setup error listener routes billing setup failures to onSetupError.
        billingClient = new BillingClient(this, getString(R.string.billing_public_key), this);

        initDrawer();
        // Each back stack change rebuilds the options menu, so onCreateOptionsMenu can add or drop
        // the add button for the screen now shown.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                invalidateOptionsMenu();
            }
        });

        // Only on a fresh start; on recreation the fragment manager restores the shown fragment,
        // and choosing a screen again would replace it.
        if (savedInstanceState == null) {
            // プロフィール未登録なら説明画面、登録済みならトップ画面
            if (user.hasSelfProfile()) {
                startTopFragment(null);
            } else {
                // A null back stack tag keeps this screen off the back stack.
                showFragment(new NavigationChildFragment(), FragmentTag.NAVIGATION_CHILD, null);
            }
        }

        // Runs on every onCreate, recreation included; the result arrives in
        // onCheckAppVersionFinish.
        new CheckAppVersionThread(this, this).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; a new menu arrives in onUpdateMenu.
        new UpdateMenuThread(getApplicationContext(), this).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 購入画面からの結果は BillingClient に渡す
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            // Reached only when the billing client reports the result is not its own.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Billing is released before super.onDestroy().
        billingClient.disponse();
        super.onDestroy();
    }

    // ----------------------------------------
    // フラグメントから呼ばれるメソッド
    // ----------------------------------------
    /**
     * 保存済みのユーザー情報(user.json がなければプリファレンスのID・トークンのみ)
     * getUser() は SDK の ContextWrapper#getUser() と重なるためこの名前にしている
     */
    public UserJsonBean getUserJsonBean() {
        // Returns the instance made by the last updateUser; a reference taken earlier does not see
        // a later reload.
        return user;
    }

    /** user.json を読み直す */
    public void updateUser() {
        // A null result is replaced just below, so the user field is never null.
        user = UserUtility.createUserBean(this);
        if (user == null) {
            user = new UserJsonBean(this);
        }
    }

    public MenuJsonBean getMenu() {
        // May return a different instance after onUpdateMenu has run.
        return menu;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void popBackStack() {
        // The pop is queued and runs on a later pass of the main thread, not before this method
        // returns.
        getSupportFragmentManager().popBackStack();
    }

    /** トップ画面。バックスタックタグが null の場合はバックスタックを空にする */
    public void startTopFragment(String backStackTag) {
        if (backStackTag == null) {
            // Pops every entry at once, so a null tag leaves the top screen with an empty back
            // stack; for example a stack of profile list then history is cleared before the top
            // screen replaces them.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // A non-null tag instead pushes the top screen, so Back still returns to the earlier
        // screens.
        showFragment(new TopFragment(), FragmentTag.TOP, backStackTag);
    }

    public void startMenuListFragment(String backStackTag) {
        // Like every start method, this goes through showFragment; a null backStackTag keeps the
        // screen off the back stack.
        showFragment(new MenuListFragment(), FragmentTag.MENU_LIST, backStackTag);
    }

    public void startFortuneDetailFragment(String menuCode, String recommendCode, String backStackTag) {
        showFragment(FortuneDetailFragment.newInstance(menuCode, recommendCode), FragmentTag.FORTUNE_DETAIL, backStackTag);
    }

    public void startBookFragment(String mode, String bookName, String backStackTag) {
        showFragment(BookFragment.newInstance(mode, bookName), FragmentTag.BOOK, backStackTag);
    }

    public void startResultFragment(String menuCode, String divine, String backStackTag) {
        showFragment(ResultFragment.newInstance(menuCode, divine), FragmentTag.RESULT, backStackTag);
    }

    /**
     * Shares the RESULT fragment tag with the overload above; only the extra pageCode differs.
     */
    public void startResultFragment(String menuCode, String divine, String pageCode, String backStackTag) {
        showFragment(ResultFragment.newInstance(menuCode, divine, pageCode), FragmentTag.RESULT, backStackTag);
    }

    public void startProfileInputIFragment(String backStackTag) {
        showFragment(ProfileInputFragment.newCreateIInstance(), FragmentTag.PROFILE_INPUT_CREATE_I, backStackTag);
    }

    public void startUpdateProfileInputIFragment(String backStackTag, boolean isShowAlart) {
        // isShowAlart is passed through unchanged to the fragment factory.
        showFragment(ProfileInputFragment.newUpdateIInstance(isShowAlart), FragmentTag.PROFILE_INPUT_UPDATE_I, backStackTag);
    }

    public void startProfileInputYFragment(String backStackTag, boolean isShowAlart) {
        showFragment(ProfileInputFragment.newCreateYInstance(isShowAlart), FragmentTag.PROFILE_INPUT_CREATE_Y, backStackTag);
    }

    public void startUpdateProfileInputYFragment(String backStackTag, boolean isShowAlart, String profileKey) {
        // profileKey is passed through to choose which profile the update screen edits.
        showFragment(ProfileInputFragment.newUpdateYInstance(isShowAlart, profileKey),
                FragmentTag.PROFILE_INPUT_UPDATE_Y, backStackTag);
    }

    /**
     * コンテナにフラグメントを表示する
     * @param backStackTag バックスタックの名前(null の場合はバックスタックに積まない)
     */
    private void showFragment(Fragment fragment, String tag, String backStackTag) {
        // Logs the fragment tag and back stack name of each switch.
        DebugLogger.d(TAG.concat("#showFragment"), tag, " backStack = ", backStackTag);
        // replace removes whatever fragment is in main_container, so only one screen is shown at a
        // time.
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, tag);
        if (backStackTag != null) {
            // The back stack entry records this replace, so Back undoes it and brings back the
            // previous fragment.
            ft.addToBackStack(backStackTag);
        }
        // Unlike commit(), this does not throw when called after the state is saved, but such a
        // change can be lost if the activity is later restored from that state.
        ft.commitAllowingStateLoss();
    }

    private Fragment getCurrentFragment() {
        // Returns null before the first transaction has run, since commits are queued; the dialog
        // and options menu routing below then do nothing special.
        return getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    // ----------------------------------------
    // ダイアログ
    // ----------------------------------------
    @Override
    public void onDialogButtonClick(DialogFragment dialogFragment, DialogInterface dialog, int which, int id) {
        // id is the dialog id given to MessageDialogFragment.newInstance; which is the button
        // pressed.
        switch (id) {
            case DIALOG_ID_APP_UPDATE:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Only the positive button opens the store page for R.string.app_package; any
                    // other button just closes the dialog.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getString(R.string.app_package))));
                }
                break;
            case DIALOG_ID_PUSH_SETTING:
                // The positive button stores true; any other button stores false.
                savePushSetting(which == DialogInterface.BUTTON_POSITIVE);
                break;
            default:
                // フラグメントから渡されたダイアログは表示中のフラグメントに渡す
                Fragment fragment = getCurrentFragment();
                // If nothing is shown, or the shown fragment is not a BaseFragment, the click is
                // dropped.
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onDialogButtonClick(dialogFragment, dialog, which, id);
                }
                break;
        }
    }

    /** 通知設定を保存し、保存済みのトークンと共にプッシュ登録サーバーへ送る */
    private void savePushSetting(boolean enable) {
        // Same preference file that onUpdateMenu writes menu_version to.
        final SharedPreferences prefs = getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        // commit() writes the flag synchronously, before the token is read and the thread is
        // started.
        prefs.edit().putBoolean("c2dm_enable", enable).commit();
        final String token = prefs.getString("c2dm_registration_id", null);
        // With no stored registration id, only the local flag changes and nothing is sent.
        if (token != null) {
            // The thread gets the application context, since it can run on after the activity is
            // gone.
            final Context context = getApplicationContext();
            // The send runs on its own thread, and its result is not reported back to the
            // activity.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NotificationUtility.updateRegistrationId(context, token, token);
                }
            }).start();
        }
    }

    // ----------------------------------------
    // ドロワー
    // ----------------------------------------
    private void initDrawer() {
        // Kept in a field for the row click listener and the home button.
        drawerLayout = findViewById(R.id.drawer_layout);
        ListView drawerList = findViewById(R.id.drawer_list);
        // The adapter and the click listener below both index Define.mCustomDrawerItem, so a list
        // position maps straight to an array entry.
        drawerList.setAdapter(new ArrayAdapter<CustomDrawerItem>(this, android.R.layout.simple_list_item_1,
                Define.mCustomDrawerItem) {
            @Override
            public boolean isEnabled(int position) {
                // Category rows are disabled, so they cannot be clicked and never reach
                // onDrawerItemClick.
                return getItem(position).mTag != Define.TAG_DRAWER_CATEGORY;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 yields a TextView; text, colour and icon are set for every
                // row because convertView may come from a row of the other kind.
                TextView view = (TextView) super.getView(position, convertView, parent);
                CustomDrawerItem item = getItem(position);
                boolean isCategory = item.mTag == Define.TAG_DRAWER_CATEGORY;
                // Category rows show their section title and other rows their title, replacing the
                // default toString text.
                view.setText(isCategory ? item.mSectionTitle : item.mTitle);
                view.setTextColor(isCategory ? 0xFF757575 : 0xFF212121);
                // An mIconRes of 0 leaves the row without an icon.
                view.setCompoundDrawablesWithIntrinsicBounds(item.mIconRes, 0, 0, 0);
                return view;
            }
        });
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before the new screen is shown.
                drawerLayout.closeDrawers();
                onDrawerItemClick(Define.mCustomDrawerItem[position]);
            }
        });
        if (getActionBar() != null) {
            // Makes the action bar show a home item, which onOptionsItemSelected turns into a
            // drawer toggle; with no action bar this step is skipped.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void onDrawerItemClick(CustomDrawerItem item) {
        // Category tags cannot arrive here; any tag not listed falls to default and does nothing.
        switch (item.mTag) {
            case Define.DISPLAY_TOP:
                // A null tag clears the back stack, so Back from the top screen leaves the
                // activity.
                startTopFragment(null);
                break;
            case Define.DISPLAY_SELF_PROFILE:
                // Reads the user field, so whether update or create is chosen only changes after
                // updateUser has reloaded it.
                if (user.hasSelfProfile()) {
                    startUpdateProfileInputIFragment(BackStackTag.STACK_TAG_PROFILE_INPUT_UPDATE_I, false);
                } else {
                    startProfileInputIFragment(BackStackTag.STACK_TAG_PROFILE_INPUT_CREATE_I);
                }
                break;
            case Define.DISPLAY_PARTNER_PROFILE_LIST:
                // Each drawer screen other than top is pushed with its own back stack name, so
                // Back returns to the screen before it.
                showFragment(new ProfileListFragment(), FragmentTag.PROFILE_LIST, BackStackTag.STACK_TAG_PARTNER_PROFILE_LIST);
                break;
            case Define.DISPLAY_HISTORY:
                showFragment(new HistoryFragment(), FragmentTag.HISTORY, BackStackTag.STACK_TAG_HISTORY);
                break;
            case Define.DISPLAY_AUGUR:
                showFragment(new IntroductionFragment(), FragmentTag.INTRODUCTION, BackStackTag.STACK_TAG_INTRODUCTION);
                break;
            case Define.DISPLAY_TOS:
                showFragment(WebFragment.newKiyakuInstance(this), FragmentTag.KIYAKU, BackStackTag.STACK_TAG_KIYAKU);
                break;
            case Define.TAG_DRAWER_INQUIRY:
                showFragment(WebFragment.newFaqInstance(this), FragmentTag.FAQ, BackStackTag.STACK_TAG_FAQ);
                break;
            case Define.TAG_DRAWER_PUSH:
                // The answer comes back to onDialogButtonClick under DIALOG_ID_PUSH_SETTING and is
                // stored by savePushSetting.
                MessageDialogFragment.newInstance("お知らせ通知設定", "お知らせ通知を受け取りますか？",
                        "受け取る", "受け取らない", true, DIALOG_ID_PUSH_SETTING, this)
                        .show(getSupportFragmentManager(), null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // The add button exists only while the profile list is shown; the back stack listener in
        // onCreate rebuilds the menu after screen changes.
        if (getCurrentFragment() instanceof ProfileListFragment) {
            optionsMenu.add(Menu.NONE, MENU_ID_PARTNER_ADD, Menu.NONE, "追加")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Returning true shows the menu even when no item was added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item opens the drawer when it is closed and closes it when it is open.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        } else if (item.getItemId() == MENU_ID_PARTNER_ADD && getCurrentFragment() instanceof ProfileListFragment) {
            ((ProfileListFragment) getCurrentFragment()).onClickPartnerAdd();
            return true;
        }
        // Any other item, including an add item left over after the screen changed, gets the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    // ----------------------------------------
    // スレッドのリスナー
    // ----------------------------------------
    @Override
    public void onCheckAppVersionFinish(SpecJsonBean json) {
        // A null result or a closing activity ends here, so no dialog is shown on an activity that
        // is finishing.
        if (json == null || isFinishing()) {
            return;
        }
        try {
            // The installed version comes from the package manager, not from a constant.
            String installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // For example, latest "1.10.0" against installed "1.9.2" is newer, so the update
            // dialog is shown.
            if (isNewerVersion(json.getLatest_version(), installed)) {
                MessageDialogFragment.newInstance("アップデート", "新しいバージョンがあります。アップデートしますか？",
                        "アップデート", "あとで", true, DIALOG_ID_APP_UPDATE, this)
                        .show(getSupportFragmentManager(), null);
            }
        } catch (Exception e) {
            // Any failure, such as a version part that is not a number, is only logged, and no
            // dialog is shown.
            Log.w(TAG.concat("#onCheckAppVersionFinish"), "バージョン比較に失敗しました", e);
        }
    }

    /** "1.10.0" 形式のバージョンを数値で比較する */
    static boolean isNewerVersion(String latest, String installed) {
        // A missing or empty latest version never counts as newer.
        if (latest == null || latest.length() == 0) {
            return false;
        }
        // The dot is escaped because split takes a regular expression.
        String[] latestParts = latest.split("\\.");
        String[] installedParts = installed.split("\\.");
        // Runs to the longer length, and missing parts count as 0; "1.2" against "1.2.0" compares
        // 1=1, 2=2, 0=0 and ends equal.
        for (int i = 0; i < Math.max(latestParts.length, installedParts.length); i++) {
            int latestNumber = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            int installedNumber = i < installedParts.length ? Integer.parseInt(installedParts[i]) : 0;
            if (latestNumber != installedNumber) {
                // The first differing part decides: "1.10.0" against "1.9.5" stops at 10 > 9 and
                // returns true, where a plain string comparison would rank "1.9" higher.
                return latestNumber > installedNumber;
            }
        }
        // Equal versions are not newer.
        return false;
    }

    @Override
    public void onUpdateMenu(JSONObject menuJson, int version) {
        try {
            // The file is written first; if that throws, menu_version is not stored and menu keeps
            // the old instance.
            Utility.writeLocalData(menuJson.toString(), this, FileNameConstants.FILE_NAME_MENUS_JSON);
            // commit() stores the version synchronously.
            getSharedPreferences("fortune_pref", Context.MODE_PRIVATE).edit().putInt("menu_version", version).commit();
            // Reloads the menu from the file just written.
            menu = new MenuJsonBean(this);
        } catch (BravazoServerException e) {
            Log.w(TAG.concat("#onUpdateMenu"), "menus.json の保存に失敗しました", e);
        }
    }

    @Override
    public void onSetupError(IabResult result) {
        // A billing setup failure is only logged; billingClient keeps its instance.
        Log.w(TAG.concat("#onSetupError"), String.valueOf(result));
    }
}
