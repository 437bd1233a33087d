/*
 * Marks a book as read on the server, then fetches that book's status, all on a worker thread. It
 * delivers the status JSON and the book code to a listener on the main thread. The update always
 * runs before the fetch.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;

import org.json.JSONObject;

/**
 * 本の既読フラグを更新するためのthread
 */

public class UpdateBookReadFlgThread extends Thread {

    /**
     * 更新処理完了時に呼ばれるリスナー
     */
    public interface OnUpdateBookReadFlagFinishListener {
        /**
         * 更新完了時に呼ばれる
         * @param bookJson 更新後のjson
         * @param bookCode 本のコード
         */
        void onUpdateBookReadFlagFinish(JSONObject bookJson, String bookCode);
    }
    private static final String TAG = UpdateBookReadFlgThread.class.getSimpleName();

    private WeakReference<Context> context;
    /**
     * bookName and bookCode both go to the update, but only bookName goes to the status fetch.
     */
    private String bookName;
    private String bookCode;
    private UserJsonBean user;
    private Handler uiHandler;
    private WeakReference<OnUpdateBookReadFlagFinishListener> listener;

    public UpdateBookReadFlgThread(Context context, String bookName, String bookCode, UserJsonBean user, OnUpdateBookReadFlagFinishListener listener) {
        this.context = new WeakReference<Context>(context);
        this.bookName = bookName;
        this.bookCode = bookCode;
        this.user = user;
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.listener = new WeakReference<OnUpdateBookReadFlagFinishListener>(listener);
    }

    @Override
    public void run() {
        super.run();
        Context context = this.context.get();
        // Stays null when the context was collected or either server call throws; if the update
        // throws, the status is never fetched.
        JSONObject bookJson = null;

        if(context != null) {
            try {
                UserUtility.updateBookReadFlag(context, user, bookCode, bookName);
                bookJson = UserUtility.getBookStatus(context, user, bookName);

            } catch (BravazoServerException e) {
                e.printStackTrace();
            }
        }
        // Posted on every path, so the listener must cope with a null bookJson; bookCode is echoed
        // back unchanged so the callback can be tied to its book.
        postResult(bookJson, bookCode);
    }


    private void postResult(final JSONObject bookJson, final String bookCode) {
        final OnUpdateBookReadFlagFinishListener listener = this.listener.get();
        if(listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateBookReadFlagFinish(bookJson, bookCode);
                }
            });
        }
    }
}
