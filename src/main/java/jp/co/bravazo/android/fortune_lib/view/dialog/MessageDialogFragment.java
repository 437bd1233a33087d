/*
 * Shows an alert dialog with a message, an optional title, a positive button and an optional
 * negative button, and reports each button click with a caller-chosen id. newInstance puts all
 * settings into the arguments Bundle, and onCreateDialog, show, dismiss and the helper getters
 * read them back, so they survive recreation of the fragment. A click goes to the target fragment
 * when newInstance got a Fragment listener, or else to the hosting activity if it implements the
 * interface. When state loss is allowed, show and dismiss use the state-loss-tolerant fragment
 * operations.
 */
package jp.co.bravazo.android.fortune_lib.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import jp.co.bravazo.android.fortune_lib.util.DebugLogger;

/**
 * メッセージダイアログフラグメント
 */
public class MessageDialogFragment extends DialogFragment {

    private static final String TAG = MessageDialogFragment.class.getSimpleName();
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE_BUTTON_TEXT = "KEY_POSITIVE_BUTTON_TEXT";
    private static final String KEY_NEGATIVE_BUTTON_TEXT = "KEY_NEGATIVE_BUTTON_TEXT";
    private static final String KEY_IS_ALLOW_STATE_LOSS = "KEY_IS_ALLOW_STATE_LOSS";
    private static final String KEY_ID = "id";
    /**
     * Request code passed with setTargetFragment; the shown code never reads it back.
     */
    private static final int FRAGMENT_REQUEST_CODE = 1000;

    /**
     * Label used when no positive text was stored; Bundle.getString with a default also returns it
     * when null was stored.
     */
    private static final String DEFAULT_POSITIVE_BUTTON_TEXT = "OK";

    public interface MessageDialogFragmentListener {
        /**
         * which is the DialogInterface button constant that was clicked, and id is the value given
         * to newInstance, so one listener can tell several dialogs apart.
         */
        void onDialogButtonClick(DialogFragment dialog, DialogInterface dialogInterface, int which, int id);
    }

    /**
     * インスタンスの取得
     *
     * @param title         タイトル
     * @param message       メッセージ
     * @param isAllowStateLoss ステートロスを許可するか否か
     * @return MessageDialogFragmentのインスタンス
     */
    public static MessageDialogFragment newInstance(
            final String title,
            final String message,
            final String positiveText,
            final String negativeText,
            final boolean isAllowStateLoss,
            final int id,
            MessageDialogFragmentListener listener) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        bundle.putString(KEY_POSITIVE_BUTTON_TEXT, positiveText);
        bundle.putString(KEY_NEGATIVE_BUTTON_TEXT, negativeText);
        bundle.putInt(KEY_ID, id);
        bundle.putBoolean(KEY_IS_ALLOW_STATE_LOSS, isAllowStateLoss);
        // Only a Fragment listener is kept, as the target fragment. Any other listener object is
        // not stored, so a click reaches it only if it is the hosting activity, which getListener
        // falls back to.
        if (listener != null && listener instanceof Fragment) {
            dialog.setTargetFragment((Fragment) listener, FRAGMENT_REQUEST_CODE);
        }
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * インスタンスの取得
     *
     * @param title         タイトル
     * @param message       メッセージ
     * @param isAllowStateLoss ステートロスを許可するか否か
     * @return MessageDialogFragmentのインスタンス
     */
    public static MessageDialogFragment newInstance(
            final String title,
            final String message,
            final boolean isAllowStateLoss,
            final int id,
            MessageDialogFragmentListener listener) {
        // Passes a null negative label, so onCreateDialog adds only the "OK" button.
        return newInstance(title, message, DEFAULT_POSITIVE_BUTTON_TEXT, null, isAllowStateLoss, id, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is assumed non-null, which holds for instances built by newInstance.
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);
        // Example: a null positive text passed to newInstance is stored as null, and this call
        // turns it into "OK".
        String positiveText = getArguments().getString(KEY_POSITIVE_BUTTON_TEXT, DEFAULT_POSITIVE_BUTTON_TEXT);
        String negativeText = getArguments().getString(KEY_NEGATIVE_BUTTON_TEXT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        if (title != null) {
            builder.setTitle(title);
        }

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is looked up at click time rather than kept in a field, so it is
                // found again after the fragment or activity is recreated.
                MessageDialogFragmentListener listener = getListener();
                if (listener != null) {
                    listener.onDialogButtonClick(MessageDialogFragment.this, dialog, which, getDialogId());
                }
                // Dismisses after the callback returns, whether or not a listener was found.
                dismiss();
            }
        });

        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MessageDialogFragmentListener listener = getListener();
                    if (listener != null) {
                        listener.onDialogButtonClick(MessageDialogFragment.this, dialog, which, getDialogId());
                    }
                    dismiss();
                }
            });
        }
        return builder.create();
    }

    /**
     * Uses the target fragment if set, else the activity. If that object does not implement the
     * interface, the ClassCastException is printed and null is returned with a warning.
     */
    private MessageDialogFragmentListener getListener() {
        String logTag = TAG.concat("#getListener");
        MessageDialogFragmentListener listener = null;
        try {
            if (getTargetFragment() != null) {
                listener = (MessageDialogFragmentListener) getTargetFragment();
            } else {
                listener = (MessageDialogFragmentListener) getActivity();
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
        try {
            // The plain branch uses the standard show. The other branch adds the fragment in its
            // own transaction committed with commitAllowingStateLoss, which does not throw after
            // the activity has saved its state.
            if (!isAllowStateLoss()) {
                super.show(manager, tag);
            } else {
                // ステートロスを許可する場合
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no sign that the dialog was not shown.
            e.printStackTrace();
            Log.w(logTag, "show 失敗");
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
            // standard DialogFragment dismiss.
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
     * Defaults to false when no arguments exist, so the normal commit paths apply.
     */
    private boolean isAllowStateLoss() {
        boolean isAllowStateLoss = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            isAllowStateLoss = bundle.getBoolean(KEY_IS_ALLOW_STATE_LOSS);
        }
        return isAllowStateLoss;
    }

    /**
     * Returns 0 when no arguments exist, the same value Bundle.getInt gives for a missing key.
     */
    private int getDialogId() {
        int id = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            id = bundle.getInt(KEY_ID);
        }
        return id;
    }
}
