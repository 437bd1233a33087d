/*
 * Shows the detail screen for one fortune menu, checks that the needed profiles exist, shows the
 * price and runs a paid or free reading. afterOnActivityCreated reads the menu code from the
 * arguments and validates the user and menu. On success, initFragment fills the views and either
 * shows the free price or starts GetInventoryThread, whose callback onGetInventoryFinish shows the
 * store price. The fortune button starts GetDivineThread, and onGetDivine either opens the result
 * screen or shows a purchase caution dialog. That dialog leads to startLaunchPurchaseFlow, then
 * onIabPurchaseFinished, PurchaseFinishedWorkerThread and finally onPurchaseResult. The fields
 * user, fortuneMenu, fortuneResult, priceString and isAfterValidate carry state between these
 * steps.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.bravazo.android.fortune_lib.billing.IabHelper;
import jp.co.bravazo.android.fortune_lib.billing.IabResult;
import jp.co.bravazo.android.fortune_lib.billing.Inventory;
import jp.co.bravazo.android.fortune_lib.billing.Purchase;
import jp.co.bravazo.android.fortune_lib.billing.SkuDetails;
import jp.co.bravazo.android.fortune_lib.constants.FragmentConstants.BackStackTag;
import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.json.menu.FortuneItem;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.model.thread.GetDivineThread;
import jp.co.bravazo.android.fortune_lib.model.thread.GetInventoryThread;
import jp.co.bravazo.android.fortune_lib.model.thread.PurchaseFinishedWorkerThread;
import jp.co.bravazo.android.fortune_lib.model.thread.ResendReceiptThread;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.fortune_lib.util.JsonUtility;
import jp.co.bravazo.android.fortune_lib.util.OnTouchToRolloverListener;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.fortune_lib.util.ViewUtility;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_lib.view.dialog.ProgressDialogFragment;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONObject;

/**
 * メニュー詳細フラグメント
 *
 */
public class FortuneDetailFragment extends BaseFragment implements View.OnClickListener,
        GetInventoryThread.OnGetInventoryListener, GetDivineThread.OnGetDivineFinishListener,
        IabHelper.OnIabPurchaseFinishedListener, PurchaseFinishedWorkerThread.OnPurchaseResultListener {

    /** ロガー用タグ */
    private static final String TAG = FortuneDetailFragment.class.getSimpleName();

    /** ダイアログ ＩＤ */
    private static final int DIALOG_ID_REVIEWD = 100;

    /** ダイアログ ＩＤ */
    private static final int DIALOG_ID_ERROR_GET_RATE = 101;

    /** ダイアログ ＩＤ */
    private static final int DIALOG_ID_ERROR_GET_DIVINE = 102;

    /** ダイアログ ＩＤ */
    private static final int DIALOG_ID_ERROR_DO_FORTUNE_CLICK = 103;

    /** ダイアログ ＩＤ */
    private static final int DIALOG_ID_ERROR_PURCHASE = 104;

    /** ダイアログ ＩＤ */
    private static final int DIALOG_ID_ERROR_MENU_IS_NULL = 105;

    /** Bundle 用キー */
    private static final String KEY_MENU_CODE_KEY = "menu_code_key";

    /** Bundle 用キー */
    private static final String KEY_RECOMMEND_CODE_KEY = "recommend_code_key";

    /** ダイアログ タイトル */
    private static final String DIALOG_TITLE_GET_ERROR = "取得失敗";

    /** ダイアログ タイトル */
    private static final String DIALOG_TITILE_DIVINE_ERROR = "鑑定失敗";

    /** ダイアログメッセージ */
    private static final String DIALOG_MESSAGE_FAILURE_MENU_INFO_BAD_CONNECTION = "メニュー情報の取得に失敗しました。\n電波の良いところで再度お試しください。";

    /** ダイアログメッセージ */
    private static final String DIALOG_MESSAGE_FAILURE_DIVINE_BAD_CONNECTION = "鑑定に失敗しました。\n電波の良いところで再度お試しください。";

    /** ダイアログ タグ */
    private static final String DIALOG_TAG_GET_RATE_PROGRESS = "DIALOG_TAG_GET_RATE_PROGRESS";

    /** ダイアログ タグ */
    private static final String DIALOG_TAG_GET_DIVINE_PROGRESS = "DIALOG_TAG_GET_DIVINE_PROGRESS";

    /** プログレス MAX 値 */
    private static final int PROGRESS_MAX = 100;

    /** リクエストコード */
    private static final int REQUEST_CODE_PURCHASE = 1000;

    /** ダイアログ ＩＤ */
    private static final int DIALOG_ID_PURCHASE = 400;

    /** 画面トラッキング用の画面名 */
    private static final String GA_PAGE_CODE = "購入画面";

    /** 無料の場合の文字列 */
    private static final String FREE_PRICE = "0";

    /** プロフィール検証結果コード */
    private static final int VALIDADE_ERROR_NOT_RESISTERED_SELF_PROFILE = 1;

    /** プロフィール検証結果コード */
    private static final int VALIDADE_ERROR_NOT_RESISTERED_PARTNER_PROFILE = 2;

    /** プロフィール検証結果コード */
    private static final int VALIDATE_SUCCESS = 3;

    /** プロフィール検証結果コード */
    private static final int VALIDATE_ERROR_PROFILE_INPUT_CANCEL = 4;

    /** プロフィール検証結果コード */
    private static final int VALIDATE_ERROR_MENU_IS_NULL = 5;

    /** プロフィール検証結果コード */
    private static final int VALIDATE_ERROR_USER_IS_NULL = 6;

    /** 鑑定結果 */
    private FortuneResult fortuneResult;

    /** プロフィール検証済みフラグ */
    private boolean isAfterValidate = false;

    /** ユーザー情報プロフィール */
    private UserJsonBean user;

    /** 選択メニュー */
    private Menu fortuneMenu;

    /** 価格 */
    private String priceString;

    /**
     * インスタンス作成用
     *
     * @param menuCode メニューコード
     * @param recommendCode レコメンドコード
     * @return FortuneDetailFragment
     */
    public static FortuneDetailFragment newInstance(String menuCode, String recommendCode) {
        // The codes go into the arguments Bundle rather than into fields, so
        // afterOnActivityCreated can read the menu code back from getArguments when it builds the
        // screen.
        FortuneDetailFragment fortuneDetailFragment = new FortuneDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MENU_CODE_KEY, menuCode);
        bundle.putString(KEY_RECOMMEND_CODE_KEY, recommendCode);
        fortuneDetailFragment.setArguments(bundle);
        return fortuneDetailFragment;
    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_MENU_DETAIL;
    }

    @Override
    public void onClick(View v) {
        if (!ViewUtility.isClickEvent()) {
            return;
        }

        // initFortuneButton attaches this listener only to the fortune image, so that id is the
        // one case handled here; any other id is ignored.
        switch (v.getId()) {
        case R.id.fortune_menu_do_fortune_img:
            onDoFortuneClick(v);
            break;
        default:
            break;
        }
    }

    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final String LOCAL_TAG = TAG.concat("#onCreateView");
        DebugLogger.d(LOCAL_TAG, "start onCreateView");

        // The layout is inflated without a parent, and the init methods later look up its views
        // through getActivity().findViewById once the activity has been created.
        View view = inflater.inflate(R.layout.fragment_fortune_detail, null);

        DebugLogger.d(LOCAL_TAG, "end onCreateView");
        return view;
    }

    @Override
    public boolean onDialogButtonClick(DialogFragment dialogFragment, DialogInterface dialog, int which, int dialogId) {

        // Routes by dialog id. The review dialog may open the store, the rate and null-menu errors
        // return to the previous screen, and the purchase caution dialog starts billing. The
        // divine, click and purchase error ids have no branch here, so their button only closes
        // the dialog.
        if (dialogId == DIALOG_ID_REVIEWD) {

            // ダイアログ押下時の処理
            this.onReviewedDialog(dialog, which);

        } else if (dialogId == DIALOG_ID_ERROR_GET_RATE) {

            super.popBackStack();

        } else if (dialogId == DIALOG_ID_PURCHASE) {

            startLaunchPurchaseFlow();

        } else if (dialogId == DIALOG_ID_ERROR_MENU_IS_NULL) {

            super.popBackStack();

        }

        return false;
    }

    @Override
    public void onGetDivine(String divine) {

        // The divination thread can report back after the fragment has left its activity. In that
        // case the result is dropped and no view or dialog is touched.
        if (this.isDetached() || this.getActivity() == null) {
            return;
        }

        try {

            // A null or empty response and JSON that fails to parse both take the catch path. That
            // path closes the progress dialog and shows the divine error, whose id has no branch
            // in onDialogButtonClick.
            if (StringUtility.isNullOrEmpty(divine)) {
                throw new Exception("鑑定結果の取得に失敗");
            }

            JSONObject json = JsonUtility.createJSONObject(divine);
            if (json == null) {
                throw new Exception("鑑定結果の解析に失敗");
            }

            // Kept in a field because moveToResult and the purchase worker thread started in
            // onIabPurchaseFinished both read this result later.
            fortuneResult = new FortuneResult(json);
            // With permission the result screen opens at once. Without it the caution dialog is
            // shown, and its button press comes back as DIALOG_ID_PURCHASE to start the purchase
            // flow.
            if (fortuneResult.isHasPermission()) {
                dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
                this.moveToResult();
            } else {
                // The divine progress dialog stays open here; onPurchaseResult dismisses it once
                // the purchase flow reports back, or startLaunchPurchaseFlow if the flow cannot start.
                showPurchaseDialog();
            }

        } catch (Exception e) {

            e.printStackTrace();
            dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
            this.showErrorDialog(DIALOG_TITILE_DIVINE_ERROR, DIALOG_MESSAGE_FAILURE_DIVINE_BAD_CONNECTION,
                    DIALOG_ID_ERROR_GET_DIVINE);
        }

    }

    @Override
    public void onGetInventoryFinish(Inventory inventory) {

        // Same lifecycle guard as onGetDivine: a late inventory result is ignored once the
        // fragment has left its activity.
        if (this.isDetached() || this.getActivity() == null) {
            return;
        }

        try {

            // A null inventory and a missing SKU both reach the catch. The catch shows an error
            // with DIALOG_ID_ERROR_GET_RATE, whose button pops back to the previous screen.
            if (inventory == null) {
                throw new Exception("Inventory が取得できませんでした。");
            }

            // メニューからサービスＩＤ取得
            String kakinId = fortuneMenu.requestServiceId(getResources());

            // 課金ＩＤから SkuDetails を取得
            SkuDetails details = inventory.getSkuDetails(kakinId);

            // メニュー存在チェック
            if (details == null) {
                // The id comes from fortuneMenu.requestServiceId, the same call startGetRate used
                // when it asked for the inventory. The lookup therefore checks the SKU that was
                // requested.
                throw new Exception("アイテムが見つかりませんでした ID = " + kakinId);
            }

            // メモリに保持
            priceString = details.getPrice();

            // 画面にセット
            this.setPrice(priceString);

            // 進捗ダイアログ破棄
            this.dismissProgressDialog(DIALOG_TAG_GET_RATE_PROGRESS);

        } catch (Exception ex) {

            ex.printStackTrace();
            // The rate progress dialog is closed on both the success and the failure paths,
            // because the dialog is not cancelable by the user.
            this.dismissProgressDialog(DIALOG_TAG_GET_RATE_PROGRESS);
            this.showErrorDialog(DIALOG_TITLE_GET_ERROR, DIALOG_MESSAGE_FAILURE_MENU_INFO_BAD_CONNECTION,
                    DIALOG_ID_ERROR_GET_RATE);

        }

    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {

        final String LOCAL_TAG = TAG.concat("#onIabPurchaseFinished");
        DebugLogger.d(LOCAL_TAG, "start onIabPurchaseFinished");
        DebugLogger.d(LOCAL_TAG, "result = ", result);
        DebugLogger.d(LOCAL_TAG, "info = ", info);

        /*
         * 購入画面から戻った後の処理をスレッドで並行処理する。
         */
        PurchaseFinishedWorkerThread t = new PurchaseFinishedWorkerThread(this.getMainActivity(), info, fortuneResult,
                user, fortuneMenu, result, this);
        // The worker thread receives the billing result together with the stored divination
        // result, user and menu. It reports its outcome through onPurchaseResult on this fragment.
        t.start();

        DebugLogger.d(LOCAL_TAG, "end onIabPurchaseFinished");
    }

    @Override
    public void onPurchaseResult(boolean isSuccess, int billingResponseCode) {

        final String LOCAL_TAG = TAG.concat("#onPurchaseResult");
        DebugLogger.d(LOCAL_TAG, "start onPurchaseResult");
        DebugLogger.d(LOCAL_TAG, "billingResponseCode = ", billingResponseCode);

        // Closes the divine progress dialog that onGetDivine left open before showing the purchase
        // caution, whatever the outcome of the purchase.
        dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);

        // On success the result screen opens with the fortuneResult stored by onGetDivine.
        // Otherwise the cancel code gets its own message and every other code gets the generic
        // divine error, both under DIALOG_ID_ERROR_PURCHASE.
        if (isSuccess) {

            moveToResult();

        } else {

            // ユーザーによるキャンセル
            if (billingResponseCode == -1005) {

                showErrorDialog("キャンセル", "鑑定がキャンセルされました。", DIALOG_ID_ERROR_PURCHASE);

            } else {

                showErrorDialog(DIALOG_TITILE_DIVINE_ERROR, DIALOG_MESSAGE_FAILURE_DIVINE_BAD_CONNECTION,
                        DIALOG_ID_ERROR_PURCHASE);

            }

        }

        DebugLogger.d(LOCAL_TAG, "end onPurchaseResult");
    }

    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);

        String LOCAL_TAG = TAG.concat("#afterOnActivityCreated");

        // The user and the menu list come from the base class. The menu code from the arguments
        // then selects the single menu that the rest of the screen works on.
        user = super.getUser();
        MenuJsonBean menuJsonbean = super.getMenu();

        Bundle bundle = getArguments();
        String menuCode = bundle.getString(KEY_MENU_CODE_KEY);
        bundle.getString(KEY_RECOMMEND_CODE_KEY);

        // fortuneMenu may end up null here; validateProfile checks for that before anything else
        // and returns VALIDATE_ERROR_MENU_IS_NULL.
        fortuneMenu = menuJsonbean.getMenuFromCode(menuCode);

        // プロフィール検証
        int validateCode = validateProfile(user, fortuneMenu);
        DebugLogger.i(LOCAL_TAG, "validateCode = ", validateCode);

        // コード別処理
        switch (validateCode) {
        // With no self profile the profile input screen opens on top of this one, tagged with the
        // menu-detail back stack tag.
        case VALIDADE_ERROR_NOT_RESISTERED_SELF_PROFILE:

            // 本人プロフィール登録画面表示
            super.getMainActivity().startUpdateProfileInputIFragment(BackStackTag.STACK_TAG_MENU_DETAIL, true);
            break;

        case VALIDADE_ERROR_NOT_RESISTERED_PARTNER_PROFILE:

            // パートナープロフィール登録画面表示
            super.getMainActivity().startProfileInputYFragment(BackStackTag.STACK_TAG_MENU_DETAIL, true);
            break;

        case VALIDATE_SUCCESS:

            // プロフィールが正しい場合、画面初期化処理
            initFragment(user, fortuneMenu);
            break;

        case VALIDATE_ERROR_PROFILE_INPUT_CANCEL:

            // メニュー一覧画面に戻る
            super.popBackStack();
            break;

        // Both null cases share one error dialog. Its DIALOG_ID_ERROR_MENU_IS_NULL button pops
        // back to the previous screen.
        case VALIDATE_ERROR_MENU_IS_NULL:
        case VALIDATE_ERROR_USER_IS_NULL:

            // 何かエラーが発生した場合表示
            showErrorDialog(DIALOG_TITLE_GET_ERROR, DIALOG_MESSAGE_FAILURE_MENU_INFO_BAD_CONNECTION,
                    DIALOG_ID_ERROR_MENU_IS_NULL);

            break;

        default:
            // validateProfile returns only the six codes handled above, so none of its results
            // reach this branch.
            throw new IllegalArgumentException("不明なvalidate code  code = " + validateCode);
        }

        // Set after the first pass. If this method runs again on the same instance, for example
        // after the user comes back from the profile input, validateProfile turns any remaining
        // failure into VALIDATE_ERROR_PROFILE_INPUT_CANCEL, and the screen pops back instead of
        // reopening the input.
        isAfterValidate = true;
    }

    /**
     * 開発者ペイロード生成
     *
     * @param menuCode
     * @param requestId
     * @return
     */
    private String createDeveloperPayLoad(String menuCode, String requestId) {
        // Built from the fixed prefix, the menu code, an underscore and the service id.
        // startLaunchPurchaseFlow passes the result to launchPurchaseFlow as the developer
        // payload.
        final String payLoad = StringUtility.append("Bravazo_App_id:", menuCode, "_", requestId);
        return payLoad;
    }

    /**
     * DialogFragment を破棄
     *
     * @param dialogTag
     */
    private void dismissProgressDialog(String dialogTag) {

        // getFragmentManager returns null while the fragment is not attached; the dismiss is then
        // skipped.
        FragmentManager fm = this.getFragmentManager();
        if (fm == null) {
            return;
        }

        // The cast holds because both progress tags are only ever used by showProgressDialog and
        // showDivineProgressDialog. An unknown or already closed tag yields null, and nothing
        // happens.
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) fm.findFragmentByTag(dialogTag);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * 本人選択スピナーから選択したプロフィール取得
     *
     * @return ProfileJsonBean
     */
    private ProfileJsonBean getSelectedSelfProfile() {

        // スピナー取得
        final Spinner spinner = getActivity().findViewById(R.id.menu_spinner_self)
                .findViewById(R.id.buy_fortune_spinner_self);
        // getSelectedItem is null when the adapter is empty. The instanceof check is then false,
        // and the null result becomes a user-facing error in onDoFortuneClick.
        ProfileJsonBean profile = null;

        // スピナーから選択プロフィール取得
        final Object selectedItem = spinner.getSelectedItem();
        if (selectedItem instanceof ProfileJsonBean) {
            profile = (ProfileJsonBean) selectedItem;
        }

        return profile;
    }

    /**
     * パートナースピナーから選択したプロフィール取得
     *
     * @return ProfileJsonBean
     */
    private ProfileJsonBean getSelectedPartnerProfile() {

        // スピナー取得
        final Spinner spinner = getActivity().findViewById(R.id.menu_spinner_partner)
                .findViewById(R.id.buy_fortune_spinner_partner);
        // This spinner only gets an adapter when the menu is not for one person. onDoFortuneClick
        // reads it only for two-person menus, and a null return there stops the reading.
        ProfileJsonBean profile = null;

        // スピナーから選択プロフィール取得
        final Object selectedItem = spinner.getSelectedItem();
        if (selectedItem instanceof ProfileJsonBean) {
            profile = (ProfileJsonBean) selectedItem;
        }

        return profile;
    }

    /**
     * 鑑定ボタン初期化
     */
    private void initFortuneButton() {

        // The image gets both a rollover touch effect and this fragment as its click listener.
        // onClick then routes the press by the image's id.
        final ImageView doFortune = getActivity().findViewById(R.id.menu_do_fortune).findViewById(
                R.id.fortune_menu_do_fortune_img);

        // ロールオーバー対応
        doFortune.setOnTouchListener(new OnTouchToRolloverListener());

        // クリックリスナー実装
        doFortune.setOnClickListener(this);
    }

    /**
     * フラグメント初期化
     *
     * @param user ユーザー情報
     * @param menu メニュー情報
     */
    private void initFragment(UserJsonBean user, Menu menu) {

        // メニュータイトル初期化処理
        this.initMenuTitle(user, menu);

        // キャッチコピー初期化
        this.initMenuCaption(menu);

        // --------- 内容を選択 の初期化
        this.initMenuItems(menu);

        // --------- 本人選択スピナー
        this.initMenuSpinnerSelf(user);

        // -------- 相手スピナー
        this.initMenuSpinnerPartner(user, menu);

        // --------- 鑑定ボタン
        this.initFortuneButton();

        // 画面表示トラッキング
        FirebaseManager.getInstance(this.getContext()).trackScreenView(
                StringUtility.append(GA_PAGE_CODE, "/", menu.getTitle()));

        // プリファレンス取得
        SharedPreferences prefs = this.getActivity().getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);

        // レビュー依頼表示中フラグ
        final boolean isReviewed = Utility.isReviewed(prefs, menu.getOptions());
        // onReviewedDialog writes is_reviewed into the same fortune_pref file that is passed to
        // Utility.isReviewed here.
        if (isReviewed) {
            showReviewedDialog();
        }

        // ---------------------------
        // サーバーにレシート再送信
        // ----------------------------

        ResendReceiptThread resendReceiptThread = new ResendReceiptThread(this.getContext(), this.user, null);
        // The receipt resend runs on its own thread on every successful setup of the screen,
        // independent of the price lookup that follows.
        resendReceiptThread.start();

        // 有料の場合
        if (fortuneMenu.getPrice() != 0) {
            // 料金初期化（GooglePlay サーバと通信）
            startGetRate();

        } else {

            // 無料の場合
            priceString = FREE_PRICE;
            // For a free menu no billing query or progress dialog is used. setPrice parses "0" to
            // 0 and shows 無料.
            setPrice(priceString);
        }
    }

    /**
     * キャッチコピー表示
     *
     * @param menu
     */
    private void initMenuCaption(Menu menu) {
        TextView parentView = getActivity().findViewById(R.id.menu_catch);
        parentView.setText(menu.getIntroduction());
        // The catch copy view is collapsed when the introduction is null or empty, so it takes no
        // space in the layout.
        if (menu.getIntroduction() == null || menu.getIntroduction().equals("")) {
            parentView.setVisibility(View.GONE);
        } else {
            parentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * --------- 内容を選択の初期化
     *
     * @param menu
     */
    private void initMenuItems(Menu menu) {

        TextView itemtextView = getActivity().findViewById(R.id.menu_items).findViewById(
                R.id.fortune_detail_items_text);

        List<FortuneItem> menuItem = menu.getMenuItem();
        StringBuilder itemStr = new StringBuilder();
        // Each item becomes a diamond, its title and a blank line. For two items titled A and B
        // the text is "◆A\n\n◆B\n\n".
        int size = menuItem.size();

        for (int i = 0; i < size; i++) {
            // ◆
            itemStr.append("◆").append(menuItem.get(i).getTitle()).append("\n\n");
        }

        itemtextView.setText(itemStr);
    }

    /**
     * 相手スピナーの設定
     *
     * @param user
     * @param menu
     */
    private void initMenuSpinnerPartner(UserJsonBean user, Menu menu) {

        View parentView = getActivity().findViewById(R.id.menu_spinner_partner);

        // Every menu whose people count is not 1 gets a partner spinner filled from the user's
        // partner profiles. For one-person menus the whole block is hidden.
        if (menu.getPeople() != 1) {
            final Spinner spinner = parentView.findViewById(R.id.buy_fortune_spinner_partner);

            final ArrayAdapter<ProfileJsonBean> profAdapter = new ArrayAdapter<ProfileJsonBean>(this.getActivity(),
                    R.layout.spinner_item, user.getPartnerProfile());
            profAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(profAdapter);

        } else {

            parentView.setVisibility(View.GONE);
        }

    }

    /**
     * 本人スピナーの初期化処理
     *
     * @param user
     */
    private void initMenuSpinnerSelf(UserJsonBean user) {
        View parentView = getActivity().findViewById(R.id.menu_spinner_self);
        // The self spinner lists getAllProfile, not only the self profile, so any stored profile
        // can be chosen as the subject.
        final ArrayAdapter<ProfileJsonBean> profAdapter = new ArrayAdapter<ProfileJsonBean>(this.getActivity(),
                R.layout.spinner_item, user.getAllProfile());
        profAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = parentView.findViewById(R.id.buy_fortune_spinner_self);
        spinner.setAdapter(profAdapter);
    }

    /**
     * タイトル初期化処理
     *
     * @param user
     * @param menu
     */
    private void initMenuTitle(UserJsonBean user, Menu menu) {
        View parentView = getActivity().findViewById(R.id.menu_title);
        final TextView titleTextView = parentView.findViewById(R.id.menu_list_row_title);

        // With a null category the title keeps its layout background. Otherwise the first matching
        // substring wins: "renai" selects menu_bg_deai, "aisyo" selects menu_bg_aisyo, "jinsei"
        // selects menu_bg_sogo, and anything else selects menu_bg_free.
        if (menu.getCategory() != null) {

            int resId = 0;

            if (menu.getCategory().contains("renai")) {

                resId = getActivity().getResources().getIdentifier("menu_bg_deai", "drawable",
                        getActivity().getPackageName());

            } else if (menu.getCategory().contains("aisyo")) {

                resId = getActivity().getResources().getIdentifier("menu_bg_aisyo", "drawable",
                        getActivity().getPackageName());

            } else if (menu.getCategory().contains("jinsei")) {

                resId = getActivity().getResources().getIdentifier("menu_bg_sogo", "drawable",
                        getActivity().getPackageName());

            } else {

                resId = getActivity().getResources().getIdentifier("menu_bg_free", "drawable",
                        getActivity().getPackageName());

            }

            // getIdentifier returns 0 when no drawable of that name exists, and
            // setBackgroundResource(0) clears the background.
            parentView.setBackgroundResource(resId);

        }

        // タイトルに「＄＄」があれば置換処理（名前、年齢）
        String name = menu.getTitle();
        // The placeholders $%INAME%$ and $%IAGE%$ are replaced with the self profile's nickname
        // and age. For example, "$%INAME%$さん($%IAGE%$歳)" with nickname X and age 30 becomes
        // "Xさん(30歳)". quoteReplacement stops a $ or \ in the nickname from being read as a group
        // reference.
        name = name.replaceAll("\\$%INAME%\\$", Matcher.quoteReplacement(user.getSelfProfile().getNickname()));
        name = name.replaceAll("\\$%IAGE%\\$", Integer.toString(user.getSelfProfile().getAge()));

        titleTextView.setText(name);
    }

    /**
     * デバッグモードかどうかを判定する
     *
     * @return true:デバッグモード false:非デバッグモード
     */
    private boolean isDubug() {
        boolean ret = false;

        int id = this.getResources().getIdentifier("is_debug_mode", "string", this.getActivity().getPackageName());
        if (this.getResources().getString(id).equals("true")) {
            ret = true;
        }

        return ret;
    }

    /**
     * 鑑定結果画面表示
     */
    private void moveToResult() {
        // fortuneResult is set only in onGetDivine, and every path into this method comes after
        // that call.
        this.getMainActivity().startResultFragment(fortuneMenu.getCode(), fortuneResult.getResultForJsonText(),
                BackStackTag.STACK_TAG_MENU_DETAIL);
    }

    /**
     * 鑑定ボタンクリック
     *
     * @param v
     */
    private void onDoFortuneClick(View v) {

        final String LOCAL_TAG = TAG.concat("#onDoFortuneClick");

        // The tracking event is sent before the profile checks, so a press that fails validation
        // is still tracked.
        try {

            // クリックイベントトラッキング
            FirebaseManager.getInstance(this.getContext()).trackEvent("Buy", "BuyFortune",
                        StringUtility.append(fortuneMenu.getCode(), "（", fortuneMenu.getTitle(), "）"),
                            fortuneMenu.getPrice());

            // プロフィールスピナーから選択プロフィール取得
            ProfileJsonBean selfProfile = this.getSelectedSelfProfile();
            // The exception message doubles as the user-facing text: the catch shows
            // ex.getMessage() in the error dialog.
            if (selfProfile == null) {
                Log.w(LOCAL_TAG, "あなたが選択されていません");
                throw new Exception("あなたを選択してください。");
            }

            // 必要であればパートナースピナーから選択プロフィール取得
            ProfileJsonBean partnerProfile = null;
            // Only menus with exactly two people require a partner; all other menus send a null
            // partner profile to the divination thread.
            if (fortuneMenu.getPeople() == 2) {
                partnerProfile = this.getSelectedPartnerProfile();
                if (partnerProfile == null) {
                    Log.w(LOCAL_TAG, "パートナーが選択されていません。");
                    throw new Exception("二人用の占いメニューです。\n相手を選択してください。");
                }
            }

            // 鑑定中の進捗ダイアログ表示
            showDivineProgressDialog();

            // 鑑定を始める
            GetDivineThread divineThread = new GetDivineThread(this.getContext(), user, fortuneMenu, selfProfile,
                    partnerProfile, this);
            divineThread.start();

        } catch (Exception ex) {

            ex.printStackTrace();
            this.showErrorDialog("エラー", ex.getMessage(), DIALOG_ID_ERROR_DO_FORTUNE_CLICK);
        }
    }

    /**
     * レビューダイアログ押下時の処理（ＯＫの場合、アプリ評価画面を表示する）
     *
     * @param dialog
     * @param which
     */
    private void onReviewedDialog(DialogInterface dialog, int which) {

        // Only the positive button (はい) continues; 後で simply closes the dialog.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }

        // The market scheme URI opens this app's own store listing, built from the package name.
        final Uri uri = Uri.parse("market://details?id=".concat(getActivity().getPackageName()));
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

        // プリファレンス取得
        SharedPreferences prefs = this.getActivity().getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);

        // commit writes the flag synchronously, before the method returns.
        prefs.edit().putBoolean("is_reviewed", true).commit();
    }

    /**
     * 料金表示セット
     *
     * @param priceString
     */
    private void setPrice(String priceString) {

        // The spinner is made visible first and hidden again in both branches below, so it ends up
        // hidden once a price is set.
        View priceParentView = this.getActivity().findViewById(R.id.menu_do_fortune);

        ProgressBar fortunePriceProgressBar = priceParentView.findViewById(R.id.fortune_price_progressbar);
        fortunePriceProgressBar.setVisibility(View.VISIBLE);

        TextView fortuneMenuPriceText = priceParentView.findViewById(R.id.do_fortune_price_text);
        // removeMoneyCode keeps only the digits, so "￥1,200" becomes "1200" and then 1200. A
        // string with no digits makes parseInt throw. On the inventory path that exception lands
        // in onGetInventoryFinish's catch.
        int priceInt = Integer.parseInt(removeMoneyCode(priceString));

        String price;
        // A zero price shows 無料. Any other price shows the store's formatted string unchanged,
        // currency sign included.
        if (priceInt == 0) {

            // 無料の場合
            fortuneMenuPriceText.setVisibility(View.VISIBLE);
            fortunePriceProgressBar.setVisibility(View.GONE);

            price = "無料";
            fortuneMenuPriceText.setText("鑑定料金 : " + price);

        } else {

            // 料金有りの場合
            fortuneMenuPriceText.setVisibility(View.VISIBLE);
            fortunePriceProgressBar.setVisibility(View.GONE);

            price = priceString;
            fortuneMenuPriceText.setText(StringUtility.append("鑑定料金 : ", price));
        }

    }

    /**
     * 鑑定中の進捗ダイアログ表示
     */
    private void showDivineProgressDialog() {

        final String title = "鑑定中";
        final String mes = "しばらくお待ちください。";

        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(title, mes, PROGRESS_MAX,
                ProgressDialog.STYLE_SPINNER, true);
        // Not cancelable, so the dialog stays up until a divination or purchase callback dismisses
        // it through DIALOG_TAG_GET_DIVINE_PROGRESS.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), DIALOG_TAG_GET_DIVINE_PROGRESS);

    }

    /**
     * エラーダイアログ表示
     *
     * @param title タイトル
     * @param message メッセージ
     * @param id ダイアログID
     */
    private void showErrorDialog(String title, String message, int id) {

        // Every error dialog uses the same tag. The id alone decides what onDialogButtonClick does
        // when its button is pressed.
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, message, true, id,
                this.getMainActivity());
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), "DIALOG_TAG_ERROR");
    }

    /**
     * 進捗ダイアログ表示
     */
    private void showProgressDialog() {

        final String title = "鑑定情報取得中";
        final String mes = "少々お待ちください。";

        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(title, mes, PROGRESS_MAX,
                ProgressDialog.STYLE_SPINNER, true);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), DIALOG_TAG_GET_RATE_PROGRESS);

    }

    /**
     * 購入確認ダイアログ表示
     */
    private void showPurchaseDialog() {

        final String title = "ご注意";
        // The caution text comes from a string resource. The dialog's button press reaches
        // onDialogButtonClick with DIALOG_ID_PURCHASE, which starts the purchase flow.
        final String msg = this.getActivity().getResources().getString(R.string.carrier_purchase_caution);
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(title, msg, true, DIALOG_ID_PURCHASE,
                this.getMainActivity());
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * レビュー依頼表示
     */
    private void showReviewedDialog() {

        final String LOCAL_TAG = TAG.concat("#showReviewedDialog");

        final String title = "アプリ評価のお願い";

        // プリファレンス取得
        SharedPreferences prefs = this.getActivity().getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        // Falls back to the built-in request text when no review text is stored under
        // review_request_text, or when the stored text is empty.
        String mes = prefs.getString("review_request_text", "");
        if (StringUtility.isNullOrEmpty(mes)) {

            Log.w(LOCAL_TAG, "レビュー文言が保存されていませんでした。");
            mes = "より良いアプリにするためにぜひレビューにご協力ください！";
        }

        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, mes, "はい", "後で", false,
                DIALOG_ID_REVIEWD, this.getMainActivity());
        dialogFragment.show(getFragmentManager(), null);

    }

    /**
     * 料金取得開始
     */
    private void startGetRate() {

        // メニューからサービスＩＤ取得
        final String kakinId = this.fortuneMenu.requestServiceId(this.getResources());

        // ダイアログ表示
        showProgressDialog();

        // The thread asks the billing client for the one service id and reports back through
        // onGetInventoryFinish. That callback closes the dialog shown just above.
        final GetInventoryThread thread = new GetInventoryThread(super.getMainActivity().getBillingClient(), kakinId,
                this);
        thread.start();
    }

    /**
     * The purchase uses the same service id as the price lookup. Its outcome arrives in
     * onIabPurchaseFinished, because this fragment is passed as the listener.
     */
    private void startLaunchPurchaseFlow() {

        // メニューからサービスＩＤ取得
        final String requestId = this.fortuneMenu.requestServiceId(this.getResources());

        final String payload = createDeveloperPayLoad(fortuneMenu.getCode(), requestId);

        try {

            // launchPurchaseFlow throws IabAsyncInProgressException while another asynchronous
            // billing operation is running. The purchase then does not start.
            getMainActivity().getBillingClient().launchPurchaseFlow(requestId, REQUEST_CODE_PURCHASE, this, payload);

        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            // The purchase did not start, so the dialog left open by onGetDivine is closed here.
            dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
            showErrorDialog(DIALOG_TITILE_DIVINE_ERROR, DIALOG_MESSAGE_FAILURE_DIVINE_BAD_CONNECTION,
                    DIALOG_ID_ERROR_PURCHASE);
        }

    }

    private static boolean hasPartnerProfile(UserJsonBean user) {
        boolean ret = true;

        // A null partner list and an empty partner list both count as having no partner profile.
        if (user.getPartnerProfile() == null || user.getPartnerProfile().size() < 1) {
            ret = false;
        }

        return ret;
    }

    /**
     * 数字以外を消す
     *
     * @param price
     * @return
     */
    private static String removeMoneyCode(String price) {
        // Removes every character that is not an ASCII digit, so separators and currency signs
        // disappear before parsing.
        Pattern p = Pattern.compile("[^0-9]");
        return p.matcher(price).replaceAll("").trim();
    }

    private int validateProfile(UserJsonBean user, Menu menu) {

        final String LOCAL_TAG = TAG.concat("#validateProfile");

        // デフォルト成功
        int validateCode = VALIDATE_SUCCESS;

        // The checks run in order: menu, user, self profile, then partner for two-person menus.
        // Only the first failure is reported.
        if (menu == null) {

            Log.w(LOCAL_TAG, "menu is null");
            validateCode = VALIDATE_ERROR_MENU_IS_NULL;

        } else if (user == null) {

            Log.w(LOCAL_TAG, "user is null");
            validateCode = VALIDATE_ERROR_USER_IS_NULL;

        } else if (!user.hasSelfProfile()) {

            Log.w(LOCAL_TAG, "本人プロフィールが登録されていません");
            validateCode = VALIDADE_ERROR_NOT_RESISTERED_SELF_PROFILE;

        } else if (menu.getPeople() == 2 && hasPartnerProfile(user) == false) {

            Log.w(LOCAL_TAG, "二人用メニューですが、相手情報が登録されていません");
            validateCode = VALIDADE_ERROR_NOT_RESISTERED_PARTNER_PROFILE;
        }

        // After the first validation, any failure becomes the cancel code. The screen then pops
        // back instead of opening the profile input again.
        if (validateCode != VALIDATE_SUCCESS && isAfterValidate) {
            validateCode = VALIDATE_ERROR_PROFILE_INPUT_CANCEL;
        }

        return validateCode;
    }

}
