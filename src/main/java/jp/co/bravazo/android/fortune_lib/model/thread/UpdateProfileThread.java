/*
 * Creates or updates a profile on the server on a worker thread. It posts the returned JSON and a
 * success flag to the main thread. The isNew and isSelf flags are passed straight to
 * UserUtility.updateProfile, which decides what they mean. The listener is called whether or not
 * the call succeeds.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;

import org.json.JSONObject;

/**
 * プロフィール作成/更新を行うthread
 */

public class UpdateProfileThread extends Thread {

    /**
     * プロフィール作成/更新完了リスナー
     */
    public interface OnUpdateProfileFinishListner {

        /**
         * プロフィール作成/更新完了
         * @param profileJson プロフィールjson
         * @param result プロフィール作成/更新結果
         */
        void onUpdateProfileFinish(JSONObject profileJson, boolean result);
    }

    private static final String TAG = UpdateProfileThread.class.getSimpleName();

    private WeakReference<Context> context;
    private UserJsonBean user;
    private ProfileJsonBean profile;
    private boolean isNew;
    private boolean isSelf;
    /**
     * Held weakly like the context; if it has been collected when run finishes, the result is
     * dropped.
     */
    private WeakReference<OnUpdateProfileFinishListner> listner;
    private Handler uiHandler;

    public UpdateProfileThread(Context con, UserJsonBean userJsonBean, ProfileJsonBean profileJsonBean, boolean isNew, boolean isSelf, OnUpdateProfileFinishListner listner) {
        this.context = new WeakReference<Context>(con);
        this.user = userJsonBean;
        this.profile = profileJsonBean;
        this.isNew = isNew;
        this.isSelf = isSelf;
        this.listner = new WeakReference<OnUpdateProfileFinishListner>(listner);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        final String logTag = TAG.concat("#run");
        DebugLogger.d(logTag, "start run");

        // Starts as an empty object, so a failed call hands the listener an empty JSONObject with
        // false rather than null.
        JSONObject json = new JSONObject();
        boolean isSuccess;

        try {
            json = UserUtility.updateProfile(context.get(), user, profile, isNew, isSelf);
            // Set only when updateProfile returns without a BravazoServerException.
            isSuccess = true;

        } catch (BravazoServerException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        postResult(json, isSuccess);

        DebugLogger.d(logTag, "end run");
    }

    private void postResult(final JSONObject json, final boolean isSuccess) {
        // Captured strongly in the posted Runnable, so once posted the callback runs even if the
        // caller releases the listener.
        final OnUpdateProfileFinishListner listner = this.listner.get();
        if(listner != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listner.onUpdateProfileFinish(json, isSuccess);
                }
            });
        }
    }
}
