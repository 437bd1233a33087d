/*
 * Sends a deletion request for one profile key through UserUtility on a worker thread. It then
 * reports the server's JSON reply and a success flag to the listener on the main thread. The
 * context and listener are held weakly, while the user bean and the key are held strongly for the
 * life of the thread.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;

import org.json.JSONObject;

/**
 * プロフィール削除スレッド
 * (プロフィール削除要求をコールする。)
 */
public class DeleteProfileThread extends Thread {

    private static final String TAG = DeleteProfileThread.class.getSimpleName();

    private WeakReference<Context> context;
    private UserJsonBean user;
    private String deleteProfileKey;
    private WeakReference<OnDeleteProfileFinishListner> listner;
    private Handler uiHandler;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param user ユーザー情報
     * @param deleteProfileKey 削除対象のプロフィールキー
     * @param listener プロフィール削除要求完了後のリスナー
     */
    public DeleteProfileThread(Context context, UserJsonBean user, String deleteProfileKey, OnDeleteProfileFinishListner listener) {
        this.context = new WeakReference<>(context);
        this.user = user;
        this.deleteProfileKey = deleteProfileKey;
        this.listner = new WeakReference<>(listener);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();

        final String METHOD_TAG = TAG.concat("#run");
        DebugLogger.d(METHOD_TAG, "start run");

        // Starts as an empty object, so on BravazoServerException the listener receives an empty
        // JSONObject rather than null, together with isSuccess false.
        JSONObject json = new JSONObject();
        boolean isSuccess = false;
        try {
            // isSuccess becomes true only when deleteProfile returns without throwing. The object
            // it returns is passed on unchanged.
            json = UserUtility.deleteProfile(context.get(), user, deleteProfileKey);
            isSuccess = true;
        } catch (BravazoServerException e) {
            e.printStackTrace();
        }
        postResult(json, isSuccess);

        DebugLogger.d(METHOD_TAG, "end run");
    }

    private void postResult(final JSONObject json, final boolean isSuccess) {
        // If the listener has been garbage collected the result is dropped; otherwise the callback
        // is queued on the main looper.
        final OnDeleteProfileFinishListner l = listner.get();
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onDeleteProfileFinish(json, isSuccess);
                }
            });
        }
    }

    /**
     * プロフィール削除要求完了時のリスナー
     */
    public interface OnDeleteProfileFinishListner {
        void onDeleteProfileFinish(JSONObject json, boolean isSuccess);
    }
}
