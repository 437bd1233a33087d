/*
 * Requests a fortune reading for a menu, using the user's own profile and a partner profile,
 * through FortuneUtility.divine on a worker thread. The raw response string is then handed to the
 * listener on the main thread. The user, the menu and both profiles are held strongly; only the
 * context and the listener are weak references.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_lib.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.menu.Menu;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.FortuneUtility;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;

public class GetDivineThread extends Thread {

    private static final String TAG = GetDivineThread.class.getSimpleName();

    private WeakReference<Context> context;
    private UserJsonBean user;
    private Menu menu;
    private ProfileJsonBean self;
    private ProfileJsonBean partner;

    private WeakReference<OnGetDivineFinishListener> listener;
    private Handler uiHandler;

    public GetDivineThread(Context context, UserJsonBean user, Menu menu, ProfileJsonBean self, ProfileJsonBean partner, OnGetDivineFinishListener listener) {
        this.context = new WeakReference<>(context);
        this.user = user;
        this.menu = menu;
        this.self = self;
        this.partner = partner;

        this.listener = new WeakReference<>(listener);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();

        String methodTag = TAG.concat("#run");
        DebugLogger.d(methodTag, "start run");

        // Stays null when the context has been collected or divine throws BravazoServerException,
        // so a null response tells the listener that either failure occurred.
        String response = null;
        Context context = this.context.get();
        if (context != null) {
            try {
                // The response is passed on as an unparsed string; reading it is left to the
                // listener.
                response = FortuneUtility.divine(context, user, menu, self, partner);
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }
        }
        postResult(response);

        DebugLogger.d(methodTag, "end run");
    }

    private void postResult(final String response) {
        // The listener is looked up only after the request ends, so a listener collected during a
        // long call receives nothing.
        final OnGetDivineFinishListener l = listener.get();
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onGetDivine(response);
                }
            });
        }
    }

    /**
     * 占い結果取得終了時のリスナー
     */
    public interface OnGetDivineFinishListener {
        void onGetDivine(String response);
    }

}
