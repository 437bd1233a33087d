/*
 * Shows the user's book list and opens a book once it has been marked as read. The mode argument
 * picks either the notice list or the normal sorted list from BookMenuStatusJsonBean, which feeds
 * a BookAdapter whose taps come back to onItemClick. A published item starts
 * UpdateBookReadFlgThread behind a spinner dialog. The thread's callback saves the returned JSON
 * to book.json, then either prompts the user to download an app required by the menu's appdl
 * option or opens the fortune detail under STACK_TAG_BOOK. An unpublished item shows a coming-soon
 * dialog instead.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import static jp.co.bravazo.android.fortune_lib.constants.FragmentConstants.BackStackTag.STACK_TAG_BOOK;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import jp.co.bravazo.android.fortune_lib.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.book.BookMenuStatus;
import jp.co.bravazo.android.fortune_lib.json.book.BookMenuStatusJsonBean;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.model.thread.UpdateBookReadFlgThread;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.fortune_lib.view.adapter.BookAdapter;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_lib.view.dialog.ProgressDialogFragment;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鑑定書一覧画面フラグメント
 */
public class BookFragment extends BaseFragment implements AdapterView.OnItemClickListener, UpdateBookReadFlgThread.OnUpdateBookReadFlagFinishListener {
    //TAGをここに定義
    private static final String TAG = BookFragment.class.getSimpleName();

    // 表示モードと鑑定書名を引数に持つインスタンスを生成
    public static BookFragment newInstance(String mode, String name) {
        // The mode and name are stored in the arguments Bundle, so they survive the fragment being
        // recreated; both are read back from getArguments() later.
        BookFragment newinstance = new BookFragment();
        Bundle b = new Bundle();
        b.putString(KEY_BOOK_MODE, mode);
        b.putString(KEY_BOOK_NAME, name);
        newinstance.setArguments(b);
        return newinstance;
    }

    /**
     * These are the only two modes the list handles. With any other mode value, no list is built
     * and the error dialog is shown.
     */
    public static final String BOOK_MODE_NORMAL = "normal";
    public static final String BOOK_MODE_NOTICE = "notice";

    private static final String KEY_BOOK_MODE = "book_mode";
    private static final String KEY_BOOK_NAME = "book_name";

    /**
     * These dialog ids are passed to MessageDialogFragment and matched again in
     * onDialogButtonClick to tell which dialog a button belongs to.
     */
    private static final int DIALOG_ID_DOUNLOAD = 100;
    private static final int DIALOG_ID_COMING_SOON = 101;
    private static final int DIALOG_ID_ERROR = 102;
    private static final int PROGRESS_MAX = 100;
    /**
     * Key under which the package name to download is stored in the download dialog's own
     * arguments.
     */
    private static final String BUNDLE_KEY_DL_APP = "BUNDKE_KEY_DL_APP";
    /**
     * Screen name sent to FirebaseManager.trackScreenView each time the view is created.
     */
    private static final String GA_PAGE_CODE = "あなただけの鑑定書";
    /**
     * A fixed tag lets dismissLoadingProgressDialog find the spinner again through the
     * FragmentManager.
     */
    private static final String DIALOG_TAG_LOADING_PROGRESS = "DIALOG_TAG_LOADING_PROGRESS";

    @Nullable
    @Override
    protected View afterOnCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_book, null);
        FirebaseManager fm = FirebaseManager.getInstance(getContext());
        fm.trackScreenView(GA_PAGE_CODE);
        return rootView;
    }

    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        String bk_mode = args.getString(KEY_BOOK_MODE);

        //メニュー一覧JSON
        MenuJsonBean menuJsonBean = super.getMenu();
        UserJsonBean userJsonBean = super.getUser();
        List<BookMenuStatus> listMenuStatus = null;

        BookMenuStatusJsonBean bookJson = new BookMenuStatusJsonBean(getContext());
        if (bk_mode.equals(BOOK_MODE_NOTICE)) {
            listMenuStatus = bookJson.getSortedNoticeBookList();
        } else if (bk_mode.equals(BOOK_MODE_NORMAL)) {
            listMenuStatus = bookJson.getSortedBookList();
        }

        // A null list, whether from an unknown mode or from the bean returning null, ends in the
        // error dialog rather than an empty list.
        if (listMenuStatus != null) {
            // The list is looked up through the activity, not the inflated root view. By
            // onActivityCreated, the fragment's layout has been added to the activity's view
            // hierarchy.
            ListView lv = getActivity().findViewById(R.id.book_list);
            BookAdapter ba = new BookAdapter(
                    getContext(),
                    menuJsonBean,
                    userJsonBean,
                    listMenuStatus
            );
            lv.setAdapter(ba);
            lv.setOnItemClickListener(this);
        } else {
            //エラーが発生した場合ダイアログを表示して処理終了
            showErrorDialog();
        }
    }

    /**
     * 表示モードに応じた画面IDを返す
     *
     * @return 画面ID
     */
    @Override
    public int getDisplayId() {
        // A missing mode defaults to "" here. So this returns DISPLAY_BOOK_NOTICE for notice mode,
        // DISPLAY_BOOK_STATUS for normal mode, and 0 for anything else.
        Bundle args = getArguments();
        String bk_mode = args.getString(KEY_BOOK_MODE, "");
        int bookCode = 0;
        if (bk_mode.equals(BookFragment.BOOK_MODE_NOTICE)) {
            bookCode = Define.DISPLAY_BOOK_NOTICE;
        } else if (bk_mode.equals(BOOK_MODE_NORMAL)) {
            bookCode = Define.DISPLAY_BOOK_STATUS;
        }
        return bookCode;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String methodName = TAG.concat("#onItemClick");
        Log.d(methodName, "start onItemClick");
        //menuコードを取得 コールバック用に渡す
        BookAdapter adapter = (BookAdapter) parent.getAdapter();
        // The tapped item is read back from the adapter as a BookMenuStatus, and its menu code is
        // what the thread is given.
        BookMenuStatus bookJsonBean = (BookMenuStatus) adapter.getItem(position);
        String menuCode = bookJsonBean.getMenuCode();
        //鑑定書の開封API実行
        if (bookJsonBean.isPublished()) {
            Bundle args = getArguments();
            String bk_name = args.getString(KEY_BOOK_NAME);
            UserJsonBean userJsonBean = super.getUser();
            // The spinner is shown before the thread starts, so it is already present when the
            // callback dismisses it by tag.
            showLoadingProgressDialog();
            // This fragment is passed as the finish listener, so onUpdateBookReadFlagFinish is its
            // entry point when the thread reports back.
            UpdateBookReadFlgThread updateThread = new UpdateBookReadFlgThread(getContext(), bk_name, menuCode, userJsonBean, this);
            updateThread.start();
        } else {
            showComingSoonDialog(bookJsonBean);
        }
        Log.d(methodName, "end onItemClick");
    }

    @Override
    public void onUpdateBookReadFlagFinish(JSONObject updateBookJson, String bookCode) {
        // The callback can arrive after the user has left the screen, so nothing is touched unless
        // the fragment is still attached to an activity.
        if (!isDetached() && getActivity() != null) {
            //ローディング画面を終了
            dismissLoadingProgressDialog();
            // When the result is null, only the spinner is closed: nothing is written, and neither
            // a message nor the detail screen follows.
            if (updateBookJson != null) {
                try {
                    // The response replaces the local book.json. A write failure is only printed,
                    // and the flow still goes on to open the book.
                    Utility.writeLocalData(updateBookJson.toString(), getContext(), FileNameConstants.BOOK_SAVED_FILE_NAME);
                } catch (BravazoServerException e) {
                    e.printStackTrace();
                }
                //メニューマスタを取得
                MenuJsonBean menus = super.getMenu();
                // The menu master entry is looked up by the code the callback received, and its
                // options decide whether an app download is required first.
                Menu menu = menus.getMenuFromCode(bookCode);
                //アプリをDLさせる必要があるかを取得
                String tmpAppDl = getRequireDL(getContext(), menu.getOptions());
                //appdlがnull又は空でなかった場合
                if (!StringUtility.isNullOrEmpty(tmpAppDl)) {
                    //アプリDLを促して処理終了
                    showDounloadDialog(tmpAppDl);
                } else {
                    this.getMainActivity().startFortuneDetailFragment(bookCode, "", STACK_TAG_BOOK);
                }
            }
        }
    }

    /**
     * オプションのappdlに指定されたアプリが未インストールの場合、そのパッケージ名を返す
     *
     * @param context
     * @param options
     * @return 未インストールのパッケージ名、それ以外はnull
     */
    private static String getRequireDL(Context context, JSONObject options) {
        // Returns non-null only when appdl is a non-empty package name that the PackageManager
        // cannot find. A missing appdl key throws JSONException and a null options object throws
        // NullPointerException. Both are caught and give null, as does an installed package, whose
        // lookup returns normally.
        String appDl = null;
        try {
            appDl = options.getString("appdl");
            if (appDl != null) {
                if (!appDl.equals("")) {
                    // インストールされているかを取得
                    context.getPackageManager().getApplicationInfo(appDl, PackageManager.GET_META_DATA);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 未インストールのためパッケージ名を返す
            return appDl;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void showDounloadDialog(String appDl) {
        String title = "お知らせ";
        String message = "対象アプリのご利用で無料鑑定できます。\nアプリをダウンロードしますか\n";
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, message, "はい", "いいえ", true, DIALOG_ID_DOUNLOAD, this.getMainActivity());
        // The package name travels in the dialog's own arguments, so onDialogButtonClick can read
        // it from the dialogFragment it receives.
        dialogFragment.getArguments().putString(BUNDLE_KEY_DL_APP, appDl);
        dialogFragment.show(getFragmentManager(), null);
    }

    @Override
    public boolean onDialogButtonClick(DialogFragment dialogFragment, DialogInterface dialog, int which, int dialogId) {
        switch (dialogId) {
            case DIALOG_ID_DOUNLOAD:
                // The empty default means a dialog without the key opens nothing.
                String appDl = dialogFragment.getArguments().getString(BUNDLE_KEY_DL_APP, "");
                if (!StringUtility.isNullOrEmpty(appDl)) {
                    Uri target = Uri.parse("market://details?id=" + appDl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, target);
                    startActivity(intent);
                }
                // All three of this fragment's dialog ids return false, the same value the base
                // class gives; any other id is passed on to BaseFragment.
                return false;
            case DIALOG_ID_ERROR:
                return false;
            case DIALOG_ID_COMING_SOON:
                return false;
            default:
                return super.onDialogButtonClick(dialogFragment, dialog, which, dialogId);
        }
    }

    /**
     * 読み込み中ダイアログを表示する
     */
    private void showLoadingProgressDialog() {
        String title = "読み込み中";
        String mes = "少々お待ちください。";
        // Because the dialog uses spinner style, PROGRESS_MAX is passed but no progress value is
        // shown.
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(title, mes, PROGRESS_MAX, ProgressDialog.STYLE_SPINNER, true);
        dialogFragment.show(getFragmentManager(), DIALOG_TAG_LOADING_PROGRESS);
    }

    /**
     * 読み込み中ダイアログを閉じる
     */
    private void dismissLoadingProgressDialog() {
        FragmentManager fm = getFragmentManager();
        // getFragmentManager() can be null once the fragment is detached, hence this check. A
        // spinner that is no longer found is simply skipped.
        if (fm != null) {
            ProgressDialogFragment dialogFragment = (ProgressDialogFragment) fm.findFragmentByTag(DIALOG_TAG_LOADING_PROGRESS);
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    /**
     * coming soonダイアログを表示する
     */
    private void showComingSoonDialog(BookMenuStatus bookJsonBean) {
        String title = "Coming Soon!";
        String publishDate = bookJsonBean.getPublishDateStr();
        // The publish date string is inserted unchanged between the two fixed parts of the
        // message.
        String message = StringUtility.append("このメニューは", publishDate, "に閲覧可能になります。楽しみに待っていてください。");
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, message, true, DIALOG_ID_COMING_SOON, null);
        dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * エラーダイアログを表示する
     */
    private void showErrorDialog() {
        String title = "エラー";
        String message = "画面の表示に失敗しました";
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, message, true, DIALOG_ID_ERROR, null);
        dialogFragment.show(getFragmentManager(), null);
    }
}
