/*
 * Looks up the book status for a named target on a worker thread and passes the resulting JSON to
 * the listener on the main thread. The user for the request is built from the context. Null is
 * delivered whenever the context is gone or the server call throws, so a run produces one callback
 * as long as the listener is still referenced.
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
 * Book状態取得スレッド
 */
public class GetBookStatusThread extends Thread {

    private static final String TAG = GetBookStatusThread.class.getSimpleName();

    private WeakReference<Context> context;
    private String targetName;
    private WeakReference<OnGetBookStatusFinishListener> listener;
    private Handler uiHandler;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param targetName 取得対象名
     * @param listener 終了時のリスナー
     */
    public GetBookStatusThread(Context context, String targetName, OnGetBookStatusFinishListener listener) {
        this.context = new WeakReference<>(context);
        this.targetName = targetName;
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void run() {
        super.run();

        final String METHOD_TAG = TAG.concat("#run");
        DebugLogger.d(METHOD_TAG, "start run");

        Context context = this.context.get();
        if (context != null) {

            // The user is built from the context at run time instead of being supplied by the
            // caller, as the deletion, reading and history threads here require.
            UserJsonBean user = new UserJsonBean(context);

            try {
                JSONObject bookJson = UserUtility.getBookStatus(context, user, targetName);
                postResult(bookJson);
            } catch (BravazoServerException e) {
                e.printStackTrace();
                // The listener is told of a failure too, with null, so callers are not left waiting.
                postResult(null);
            }
        } else {
            // With a collected context no request is made. Null is posted, the same value a server
            // failure produces, so the listener cannot tell the two cases apart.
            postResult(null);
        }

        DebugLogger.d(METHOD_TAG, "end run");
    }

    private void postResult(final JSONObject bookJson) {
        final OnGetBookStatusFinishListener l = listener.get();
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onGetBookStausFinish(bookJson);
                }
            });
        }
    }

    /**
     * Book状態取得完了時のリスナー
     */
    public interface OnGetBookStatusFinishListener {
        void onGetBookStausFinish(JSONObject bookJson);
    }
}
