/*
 * Checks on a worker thread whether the server reports a newer menu version than the one saved in
 * fortune_pref. Only then does it download the menu and post it to the main thread together with
 * the server's version. When the saved version is current, the context is gone or a server call
 * throws, the listener is not called at all. The thread reads menu_version but never writes it.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.MenuUtility;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;

import org.json.JSONObject;

/**
 * 新しいメニューが配信されているかサーバーに問い合わせるためのスレッド
 *
 */
public class UpdateMenuThread extends Thread {


    /**
     * 更新完了返却するリスナー
     */
    public interface OnUpdateMenuListener {
        /**
         * メニュー更新完了時に呼ばれる<br>
         * @param menuJson jsonデータ
         * @param version 最新のバージョン
         */
        void onUpdateMenu(JSONObject menuJson, int version);
    }

    private static final String TAG = UpdateMenuThread.class.getSimpleName();

    private Handler uiHandler;

    private WeakReference<Context> context;
    private WeakReference<OnUpdateMenuListener> listener;

    public UpdateMenuThread(Context context, OnUpdateMenuListener listener) {
        this.context = new WeakReference<Context>(context);
        this.listener = new WeakReference<OnUpdateMenuListener>(listener);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        final String logTag = TAG.concat("#run");
        DebugLogger.d(logTag, "start run");

        Context context = this.context.get();

        if(context != null) {
            try {
                SharedPreferences pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
                final int version = MenuUtility.getMenuVersion(context);
                // Defaults to 0, so with nothing saved, any server version above 0 triggers a
                // download.
                final int savedVersion = pref.getInt("menu_version", 0);
                DebugLogger.i(logTag, "version = " + String.valueOf(version));
                DebugLogger.i(logTag, "savedVersion = " + String.valueOf(savedVersion));
                // Strictly less than: saved 3 and server 4 fetches and posts 4, while saved 4 and
                // server 4, or saved 5 and server 4, post nothing.
                if(savedVersion < version) {
                    // 新しいメニュー情報が配信されているので、メニュー更新処理を行う
                    Log.i(logTag, "新しいメニュー情報が配信されています。更新の必要があります。");
                    JSONObject menuJson = MenuUtility.getMenuList(context);
                    // The server's version, not the saved one, is passed on with the menu.
                    postResult(menuJson, version);
                } else {
                    // 新しいメニュー情報が配信されていない
                    Log.i(logTag, "新しいメニュー情報はありませんでした");
                }
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }
        }
        DebugLogger.d(logTag, "end run");
    }

    private void postResult(final JSONObject json, final int version) {

        // Captured strongly in the Runnable, so once posted the callback runs even if the caller
        // releases the listener.
        final OnUpdateMenuListener listener = this.listener.get();
        if(listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateMenu(json, version);
                }
            });
        }
    }
}
