/*
 * Sends a map of analytics parameters for a user to the server on a worker thread. It is
 * fire-and-forget: there is no listener, and a server exception is only printed.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;
import jp.co.bravazo.android.fortune_lib.util.UserUtility;

/**
 * 解析用データを送信するためのthread
 */

public class SendTrackAnalyticsThread extends Thread {

    private static final String TAG = SendTrackAnalyticsThread.class.getSimpleName();

    private WeakReference<Context> context;
    private UserJsonBean user;
    /**
     * Kept by reference, not copied, so changes the caller makes before run reaches the send go
     * out too.
     */
    private HashMap<String, String> analyticsData;

    public SendTrackAnalyticsThread(Context context, UserJsonBean userJsonBean, HashMap<String, String> analyticsData) {
        this.context = new WeakReference<Context>(context);
        this.user = userJsonBean;
        this.analyticsData = analyticsData;
    }

    @Override
    public void run() {
        super.run();
        final String logTag = TAG.concat("#run");
        DebugLogger.d(logTag, "start run");

        Context con = this.context.get();
        // Nothing is sent once the context has been collected.
        if(con != null) {
            try {
                UserUtility.trackWithParams(con, user, analyticsData);
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }
        }

        DebugLogger.d(logTag, "end run");
    }
}
