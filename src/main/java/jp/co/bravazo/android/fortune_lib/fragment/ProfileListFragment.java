/*
 * Lists the user's partner profiles and lets each be opened for editing or deleted. A tap opens
 * the profile edit screen for the tapped entry. A long press remembers the profile in
 * deleteTargetProfile and shows a confirmation dialog. Pressing OK in that dialog shows a progress
 * dialog and starts a DeleteProfileThread. That thread reports back through onDeleteProfileFinish,
 * which saves the returned data, reloads the user, rebuilds the list and closes the progress
 * dialog.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import jp.co.bravazo.android.fortune_lib.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_lib.constants.FragmentConstants.BackStackTag;
import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.model.thread.DeleteProfileThread;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.fortune_lib.view.adapter.ProfileCustomAdapter;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_lib.view.dialog.ProgressDialogFragment;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONObject;

/**
 * 相手一覧画面
 */
public class ProfileListFragment extends BaseFragment implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, DeleteProfileThread.OnDeleteProfileFinishListner {

    /**
     * Used as the prefix of per-method log tags, such as
     * "ProfileListFragment#onDeleteProfileFinish".
     */
    private static final String TAG = ProfileListFragment.class.getSimpleName();

    // GA用ページコード
    private static final String GA_PAGE_CODE = "相手一覧";

    // 進捗の最大数
    private static final int PROGRESS_MAX = 100;

    // DialogId
    private static final int DIALOG_ID_DELETE_MESSAGE = 100;
    /**
     * The delete flow matches only the message dialog id in onDialogButtonClick; the progress
     * dialog is located by its tag instead.
     */
    private static final int DIALOG_ID_DELETE_PROGRESS = 101;

    // Dialogタグ
    private static final String DIALOG_TAG_DELETE_PROGRESS = "DIALOG_TAG_DELETE_PROGRESS";

    /**
     * 削除対象のプロフィール
     */
    private ProfileJsonBean deleteTargetProfile;

    /**
     * Hides the soft keyboard for this screen, inflates the list layout and reports a screen view
     * under the page code; the list itself is filled later, in initFragment.
     */
    @Nullable
    @Override
    protected View afterOnCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                     @Nullable Bundle savedInstanceState) {
        // ソフトキーボードを表示しないようにする
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = inflater.inflate(R.layout.fragment_partner_list, null);

        FirebaseManager.getInstance(getContext()).trackScreenView(GA_PAGE_CODE);

        return view;
    }

    /**
     * Fills the list only once the activity exists, because initFragment looks up the ListView
     * through the activity rather than through the inflated view.
     */
    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);

        initFragment();
    }

    /**
     * Builds a new adapter from the user's current partner profiles each time it runs, so calling
     * it again after a deletion shows the reloaded data.
     */
    private void initFragment() {
        ListView lvPartnerList = getActivity().findViewById(R.id.listview_partner);

        UserJsonBean user = super.getUser();

        // リストビューに相手プロフィールのアダプタを設定する
        ProfileCustomAdapter adapter =
                new ProfileCustomAdapter(getContext(), user.getPartnerProfile());
        lvPartnerList.setAdapter(adapter);
        // スクロール時に重くならないようにする設定
        lvPartnerList.setScrollingCacheEnabled(false);

        lvPartnerList.setOnItemClickListener(this);
        // リストを長押しした時のリスナ
        lvPartnerList.setOnItemLongClickListener(this);
    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_PARTNER_PROFILE_LIST;
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // 長押しの方は、ダイアログを表示させる

        // 長押しされたプロフィール
        ProfileCustomAdapter adapter = (ProfileCustomAdapter) parent.getAdapter();
        // The profile is kept in a field because the delete happens later, in the dialog callback,
        // after this method has returned.
        deleteTargetProfile = (ProfileJsonBean) adapter.getItem(position);

        showDeleteDialog();

        // Returns true so the long press counts as handled.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 短押しの方は、その相手の編集画面を開く

        // 短押しされたプロフィール
        ProfileCustomAdapter adapter = (ProfileCustomAdapter) parent.getAdapter();
        // Only the profile key is passed on; the edit screen receives the key rather than the
        // bean, and the list screen is named as its back stack tag.
        ProfileJsonBean profileBean = (ProfileJsonBean) adapter.getItem(position);

        // プロフィール編集画面を開く
        getMainActivity().startUpdateProfileInputYFragment(
                BackStackTag.STACK_TAG_PARTNER_PROFILE_LIST, false, profileBean.getProfileKey());
    }

    /**
     * 削除ダイアログを表示する
     */
    private void showDeleteDialog() {
        String title = "確認";
        String message = "選択された相手情報を削除します。\nよろしいですか？";
        // The dialog id passed here is the value onDialogButtonClick switches on to route the OK
        // or Cancel press back to onDeleteDialogClick.
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, message, "OK",
                "キャンセル", false, DIALOG_ID_DELETE_MESSAGE, getMainActivity());
        dialogFragment.show(getFragmentManager(), null);
    }

    @Override
    public boolean onDialogButtonClick(DialogFragment dialogFragment, DialogInterface dialog, int which, int dialogId) {
        // Any dialog id other than the delete confirmation is ignored here.
        switch (dialogId) {
            case DIALOG_ID_DELETE_MESSAGE:
                onDeleteDialogClick(dialog, which);
                break;
        }

        return false;
    }

    /**
     * 削除メッセージダイアログのボタンが押下された時の処理を実行する
     *
     * @param dialog 表示された {@link DialogInterface}
     * @param which  決定方法
     */
    private void onDeleteDialogClick(DialogInterface dialog, int which) {
        // Cancel, or a missing target, does nothing and leaves deleteTargetProfile as it was.
        if (which == DialogInterface.BUTTON_POSITIVE
                && deleteTargetProfile != null) {
            // 削除処理をおこなう
            showDeleteProgressDialog();

            UserJsonBean user = super.getUser();
            // Passing this as the listener makes the thread report its result to
            // onDeleteProfileFinish.
            DeleteProfileThread thread = new DeleteProfileThread(getContext(), user, deleteTargetProfile.getProfileKey(), this);
            thread.start();
        }
    }

    /**
     * 削除プログレスダイアログを表示する
     */
    private void showDeleteProgressDialog() {
        final String title = "削除中";
        final String mes = "少々お待ちください。";
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(title, mes, PROGRESS_MAX,
                ProgressDialog.STYLE_SPINNER, true);
        // The tag is what dismissDeleteProgressDialog later uses to find this dialog again.
        dialogFragment.show(getFragmentManager(), DIALOG_TAG_DELETE_PROGRESS);
    }

    /**
     * 表示された削除プログレスダイアログを破棄する
     */
    private void dismissDeleteProgressDialog() {
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG_DELETE_PROGRESS);
        // The dialog may no longer be attached, so a missing fragment is skipped instead of
        // dismissed.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    @Override
    public void onDeleteProfileFinish(JSONObject contents, boolean isSuccess) {
        final String logTag = TAG + "#onDeleteProfileFinish";

        // On success, the order matters: the returned contents are first written to the local
        // profile file, then updateUser reloads from it, and only then does initFragment rebuild
        // the list from the refreshed user.
        if (isSuccess) {
            try {
                // ユーザ情報を書き込み
                Utility.writeLocalData(contents.toString(), getContext(), FileNameConstants.PROFILE_SAVED_FILE_NAME);
                // ユーザ情報を更新する
                updateUser();

                // メッセージを表示
                // 「削除しました。」
                Toast.makeText(getContext(), "削除しました。", Toast.LENGTH_LONG).show();

                // 相手情報一覧画面を更新する
                initFragment();

                // 削除リクエストしている対象をクリアする
                deleteTargetProfile = null;

            } catch (BravazoServerException e) {
                // If the write fails, the toast, the list refresh and the clearing of the target
                // are all skipped; only the progress dialog is closed.
                e.printStackTrace();
            }
        } else {
            // On failure the server contents are only logged, and the target stays set, so a later
            // OK press can retry it.
            DebugLogger.w(logTag, contents);
            // メッセージを表示
            // 「削除時にエラーが発生しました。」
            Toast.makeText(getContext(), "削除時にエラーが発生しました。", Toast.LENGTH_LONG).show();
        }

        // This runs on success, on failure and after a caught BravazoServerException, so the
        // progress dialog never stays open.
        dismissDeleteProgressDialog();
    }

    /**
     * 相手追加押下時の処理を実行する
     */
    public void onClickPartnerAdd() {
        // Opens an empty profile input screen, with this list as its back stack tag.
        getMainActivity().startProfileInputYFragment(BackStackTag.STACK_TAG_PARTNER_PROFILE_LIST,
                false);
    }
}
