/*
 * Shows a progress dialog with a title, a message, a maximum and a style, plus an optional
 * negative button, and lets the caller push progress values into it while it exists. newInstance
 * stores the settings in the arguments Bundle, and onCreateDialog and the helper getters read them
 * back, so they survive recreation of the fragment. A negative-button click is sent with a
 * caller-chosen progress id to the target fragment set from a Fragment listener, or else to the
 * hosting activity. When the stored flag allows state loss, show and dismiss use the
 * state-loss-tolerant operations.
 */
package jp.co.bravazo.android.fortune_lib.view.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.co.bravazo.android.fortune_lib.util.DebugLogger;

/**
 * プログレスダイアログフラグメント
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String TAG = ProgressDialogFragment.class.getSimpleName();
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_MAX = "max";
    private static final String KEY_PROGRESS_STYLE = "KEY_PROGRESS_STYLE";
    private static final String KEY_IS_ALLOW_STATE_LOSS = "KEY_IS_ALLOW_STATE_LOSS";
    private static final String KEY_NEGATIVE_BUTTON_TEXT = "KEY_NEGATIVE_BUTTON_TEXT";
    private static final String KEY_PROGRESS_ID = "KEY_PROGRESS_ID";
    /**
     * Request code passed with setTargetFragment; it is not read back in the shown code.
     */
    private static final int FRAGMENT_REQUEST_CODE = 1000;

    public interface ProgressDialogFragmentListener {
        /**
         * which is always Dialog.BUTTON_NEGATIVE, because that is the only button given a
         * listener. progressId is the id passed to newInstance.
         */
        void onProgressButtonClick(ProgressDialogFragment dialog, DialogInterface dialogInterface, int which, int progressId);
    }

    /**
     * インスタンスの取得
     *
     * @param title         タイトル
     * @param message       メッセージ
     * @param isAllowStateLoss ステートロスを許可するか否か
     * @return ProgressDialogFragmentのインスタンス
     */
    public static ProgressDialogFragment newInstance(
            final String title,
            final String message,
            final int max,
            final int progressStyle,
            final boolean isAllowStateLoss) {
        // Passes id 0, no negative label and no listener, so onCreateDialog adds no button.
        return newInstance(title, message, max, progressStyle, isAllowStateLoss, 0, null, null);
    }

    /**
     * インスタンスの取得
     *
     * @param title         タイトル
     * @param message       メッセージ
     * @param isAllowStateLoss ステートロスを許可するか否か
     * @return ProgressDialogFragmentのインスタンス
     */
    public static ProgressDialogFragment newInstance(
            final String title,
            final String message,
            final int max,
            final int progressStyle,
            final boolean isAllowStateLoss,
            final int id,
            final String negative,
            ProgressDialogFragmentListener listener) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        bundle.putInt(KEY_MAX, max);
        bundle.putInt(KEY_PROGRESS_STYLE, progressStyle);
        bundle.putBoolean(KEY_IS_ALLOW_STATE_LOSS, isAllowStateLoss);
        bundle.putString(KEY_NEGATIVE_BUTTON_TEXT, negative);
        bundle.putInt(KEY_PROGRESS_ID, id);
        // Only a Fragment listener is kept, as the target fragment. Clicks otherwise reach the
        // activity, and only if it implements the interface.
        if (listener != null && listener instanceof Fragment) {
            dialog.setTargetFragment((Fragment) listener, FRAGMENT_REQUEST_CODE);
        }
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);
        // The STYLE_HORIZONTAL default applies only when the key is absent. newInstance always
        // stores a style, so the caller's value wins.
        int progressStyle = getArguments().getInt(KEY_PROGRESS_STYLE, ProgressDialog.STYLE_HORIZONTAL);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);

        String negative = getNegativeButtonText();
        // The negative button is added only when a label was stored.
        if (negative != null) {
            dialog.setButton(Dialog.BUTTON_NEGATIVE, negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProgressDialogFragmentListener listener = getListener();
                    if (listener != null) {
                        listener.onProgressButtonClick(ProgressDialogFragment.this, dialog, which, getProgressId());
                    }
                    // Dismisses after the callback, whether or not a listener was found.
                    dismiss();
                }
            });
        }
        // Determinate mode makes setProgress fill the bar against the maximum. Example: with max
        // 200 in horizontal style, updateProgress(50) fills a quarter of the bar.
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(progressStyle);
        // Falls back to 0 if the key is absent, but newInstance always stores it.
        dialog.setMax(getArguments().getInt(KEY_MAX));
        return dialog;
    }

    /**
     * Does nothing while getDialog is null, meaning before onCreateDialog has run or after the
     * dialog is gone. The cast holds because onCreateDialog always returns a ProgressDialog.
     */
    public void updateProgress(int progress) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    /**
     * Uses the target fragment first, else the activity. An object that does not implement the
     * interface throws ClassCastException, which is printed, and null is returned with a warning.
     */
    private ProgressDialogFragmentListener getListener() {
        String logTag = TAG.concat("#getListener");
        ProgressDialogFragmentListener listener= null;
        try {
            if (getTargetFragment() != null) {
                listener = (ProgressDialogFragmentListener) getTargetFragment();
            } else {
                listener = (ProgressDialogFragmentListener) getActivity();
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        if (listener == null) {
            DebugLogger.w(logTag, "MessageDialogFragmentListenerが実装されていません");
        }
        return listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        String logTag = TAG.concat("#show");
        DebugLogger.i(logTag, "start");
        // The plain branch uses the standard show. The other branch commits with
        // commitAllowingStateLoss, which does not throw after the state is saved. Exceptions from
        // either branch reach the caller.
        if (!isAllowStateLoss()) {
            super.show(manager, tag);
        } else {
            // ステートロスを許可する場合
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
        DebugLogger.i(logTag, "end");
    }

    @Override
    public void dismiss() {
        String logTag = TAG.concat("#dismiss");
        DebugLogger.d(logTag, "start");
        try {
            // Showing with state loss allowed uses dismissAllowingStateLoss. Showing otherwise
            // closes the Dialog object directly. No dialog, or a hidden one, falls back to the
            // standard dismiss. Exceptions are printed and logged, not rethrown.
            if (getDialog() != null) {
                if (getDialog().isShowing()) {
                    if (isAllowStateLoss()) {// ステートロスを許可する場合
                        DebugLogger.d(logTag, "execute dismissAllowingStateLoss");
                        super.dismissAllowingStateLoss();
                    } else {
                        DebugLogger.d(logTag, "execute getDialog().dismiss");
                        getDialog().dismiss();
                    }
                } else {
                    DebugLogger.d(logTag, "execute super.dismiss");
                    super.dismiss();
                }
            } else {
                DebugLogger.d(logTag, "execute super.dismiss");
                super.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLogger.e(logTag, "dismiss 失敗");
        }
        DebugLogger.d(logTag, "end");
    }

    /**
     * Defaults to false without arguments.
     */
    private boolean isAllowStateLoss() {
        boolean isAllowStateLoss = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            isAllowStateLoss = bundle.getBoolean(KEY_IS_ALLOW_STATE_LOSS);
        }
        return isAllowStateLoss;
    }

    private String getNegativeButtonText() {
        String negative = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A null result means onCreateDialog adds no negative button.
            negative = bundle.getString(KEY_NEGATIVE_BUTTON_TEXT, null);
        }
        return negative;
    }

    private int getProgressId() {
        int id = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Returns 0 when there are no arguments or no key; 0 is also what the five-argument
            // newInstance stores.
            id = bundle.getInt(KEY_PROGRESS_ID, 0);
        }
        return id;
    }
}
