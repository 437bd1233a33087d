/*
 * Shows the user's fortune-reading history as a tappable list. When the activity is created it
 * shows a spinner dialog and starts ResendReceiptThread. That thread's callback deletes each
 * receipt that was sent successfully and then starts GetHistoryThread. The history callback
 * dismisses the spinner. It then either fills the list and saves the raw JSON to local storage, or
 * shows a non-cancelable empty-history dialog whose positive button pops the back stack. Both
 * callbacks stop early once the fragment is detached or has no activity, so the chain needs a live
 * screen to continue.
 */
package jp.co.bravazo.android.fortune_lib.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_lib.constants.FragmentConstants.BackStackTag;
import jp.co.bravazo.android.fortune_lib.json.PurchaseReceiptBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_lib.model.thread.GetHistoryThread;
import jp.co.bravazo.android.fortune_lib.model.thread.ResendReceiptThread;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.util.FirebaseManager;
import jp.co.bravazo.android.fortune_lib.util.FortuneUtility;
import jp.co.bravazo.android.fortune_lib.util.JsonUtility;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.StringUtility;
import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.fortune_lib.view.adapter.HistoryAdapter;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_lib.view.dialog.ProgressDialogFragment;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends BaseFragment implements ResendReceiptThread.OnResendReceiptFinishListener, GetHistoryThread.OnGetHistoryFinishListener, AdapterView.OnItemClickListener {

    private static final String TAG = HistoryFragment.class.getSimpleName();
    /**
     * Tag under which the spinner is shown and later found again by dismissLoadProgressDialog;
     * both places must use the same value.
     */
    private static final String DIALOG_TAG_LOAD_PROGRESS = "DIALOG_TAG_LOAD_PROGRESS";

    /**
     * Passed to the empty-history message dialog so onDialogButtonClick can tell its clicks apart
     * from other dialogs.
     */
    private static final int DIALOG_ID_HISTORY_EMPTY = 100;

    /**
     * Maximum handed to ProgressDialogFragment; with the spinner style used here no numeric
     * progress is shown.
     */
    private static final int PROGRESS_MAX = 100;

    private static final String GA_PAGE_CODE = "鑑定履歴";

    @Nullable
    @Override
    protected View afterOnCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the list inside, hisory_list, is looked up later through the
        // activity in initFragment.
        View view = inflater.inflate(R.layout.fragment_history, null);
        FirebaseManager.getInstance(this.getContext()).trackScreenView(GA_PAGE_CODE);
        return view;
    }

    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);
        // Shown before the first thread starts so it covers both the resend and the history fetch;
        // only onGetHistoryFinish dismisses it.
        showLoadProgressDialog();

        // 未送信の購入レシートを送信するスレッドを生成
        UserJsonBean user = super.getUser();
        // Passing this as listener chains the next step: onResendReceiptFinish runs when the
        // resend work reports back.
        ResendReceiptThread resendReceiptThread = new ResendReceiptThread(this.getContext(), user, this);
        resendReceiptThread.start();
    }

    private void showLoadProgressDialog() {
        String title = "読み込み中";
        String message = "少々お待ちください";
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(title, message, PROGRESS_MAX,
                ProgressDialog.STYLE_SPINNER, true);
        dialogFragment.show(getFragmentManager(), DIALOG_TAG_LOAD_PROGRESS);
    }

    /**
     * Looks the dialog up by tag instead of keeping a field; nothing happens if there is no
     * fragment manager or no dialog under that tag.
     */
    private void dismissLoadProgressDialog() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            ProgressDialogFragment dialogFragment = (ProgressDialogFragment) fm.findFragmentByTag(DIALOG_TAG_LOAD_PROGRESS);
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_HISTORY;
    }

    @Override
    public void onResendReceiptFinish(List<PurchaseReceiptBean> sendSuccessReceipts, List<PurchaseReceiptBean> sendFailureReceipts) {
        final String logTag = TAG.concat("#onResendReceiptFinish");
        DebugLogger.d(logTag, "start onResendReceiptFinish");
        DebugLogger.d(logTag, "end onResendReceiptFinish");

        // 送信に成功した購入レシートはローカルから削除
        for (PurchaseReceiptBean successReceipt : sendSuccessReceipts) {
            // Runs before the detached check, so successfully sent receipts are removed from local
            // storage even if the user has already left the screen.
            FortuneUtility.deletePurchaseReceipt(this.getContext(), successReceipt);
        }

        // フラグメントが非アクティブの場合やアクティビティが存在しない場合は以降の処理を行わない。
        if (this.isDetached() || this.getActivity() == null) {
            return;
        }

        // 履歴取得機能生成
        UserJsonBean user = super.getUser();
        // History is fetched only after the resend step has reported, so the two network steps
        // always run in this order.
        GetHistoryThread historyThread = new GetHistoryThread(this.getContext(), user, this);
        historyThread.start();

        // 送信に失敗した購入レシートログを出力
        DebugLogger.w(logTag, "送信に失敗したレシートを出力");
        // Failed receipts are only logged; because only successes are deleted above, they remain
        // in local storage.
        DebugLogger.w(logTag, sendFailureReceipts);
    }

    @Override
    public void onGetHistoryFinish(List<FortuneResult> results, String originalJson) {
        final String logTag = TAG.concat("#onGetHistoryFinish");

        // フラグメントが非アクティブの場合やアクティビティが存在しない場合は以降の処理を行わない。
        if (this.isDetached() || this.getActivity() == null) {
            return;
        }
        dismissLoadProgressDialog();
        DebugLogger.i(logTag, "履歴件数 = ", results.size());

        // Example: 3 results fill the list and refresh the saved copy; 0 results show the
        // empty-history dialog instead.
        if (1 <= results.size()) {
            // 履歴件数が1件以上の場合
            this.initFragment(results);

            // 鑑定履歴取得に成功した場合は、オフライン用のローカルデータを更新する。
            if (!StringUtility.isNullOrEmpty(originalJson)) {
                try {
                    // The saved file is overwritten only when at least one result arrived and the
                    // raw JSON is non-empty; a write failure is printed and ignored, and the list
                    // stays shown.
                    Utility.writeLocalData(originalJson, this.getContext(), FileNameConstants.HISTORY_SAVED_FILE_NAME);
                } catch (BravazoServerException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 履歴件数が0件の場合
            String title = "確認";
            String message = "表示できる鑑定履歴がありません。";
            MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, message, true, DIALOG_ID_HISTORY_EMPTY, this.getMainActivity());
            // Not cancelable, so the back key cannot close it and the user must press a button,
            // which reaches onDialogButtonClick.
            dialogFragment.setCancelable(false);
            dialogFragment.show(getFragmentManager(), null);

        }
    }

    /**
     * Parses the saved history file as a JSON array into FortuneResult objects, skipping positions
     * for which JsonUtility.getJSONObject yields null; on JSONException the entries collected so
     * far are returned, which is an empty list when the text is not an array at all.
     */
    private List<FortuneResult> loadLocalHistory() {
        String localJson = Utility.loadLocalData(this.getContext(), FileNameConstants.HISTORY_SAVED_FILE_NAME);
        List<FortuneResult> localHistorys = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(localJson);
            int size = jsonArray.length();
            for (int i = 0; i < size; ++i) {
                JSONObject obj = JsonUtility.getJSONObject(jsonArray, i);
                if (obj != null) {
                    FortuneResult result = new FortuneResult(obj);
                    localHistorys.add(result);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return localHistorys;
    }

    /**
     * サーバーから取得した鑑定履歴リストをフラグメントに適用する。
     *
     * @param results 鑑定履歴リスト
     */
    private void initFragment(List<FortuneResult> results) {
        // iDが listViewのものを変数に設定
        final ListView lv = this.getActivity().findViewById(R.id.hisory_list);
        UserJsonBean user = super.getUser();
        MenuJsonBean menus = super.getMenu();
        // The adapter gets the current menu and user from BaseFragment alongside the results, for
        // rendering each row.
        HistoryAdapter ha = new HistoryAdapter(this.getActivity(), results, menus, user);
        lv.setAdapter(ha);
        // Row taps come back to this fragment's onItemClick.
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HistoryAdapter adapter = (HistoryAdapter) parent.getAdapter();
        // Items are the FortuneResult objects handed to the adapter in initFragment, so this cast
        // matches what was supplied.
        FortuneResult result = (FortuneResult) adapter.getItem(position);
        // Opens the result screen from the stored menu id and result JSON text, tagging the
        // transaction STACK_TAG_HISTORY.
        this.getMainActivity().startResultFragment(result.getMenuId(), result.getResultForJsonText(), BackStackTag.STACK_TAG_HISTORY);
    }

    @Override
    public boolean onDialogButtonClick(DialogFragment dialogFragment, DialogInterface dialog, int which, int dialogId) {
        // Only the empty-history dialog is handled, and only its positive button pops the back
        // stack; the method returns false in every case.
        if (dialogId == DIALOG_ID_HISTORY_EMPTY) {
            // 鑑定履歴なしのダイアログの場合
            if (which == DialogInterface.BUTTON_POSITIVE) {
                super.popBackStack();
            }
        }
        return false;
    }
}
