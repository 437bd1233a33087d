/*
 * Fetches version information on a worker thread. It posts to the URL held in the version_info_url
 * string resource, parses the reply into a SpecJsonBean and hands that bean to the listener on the
 * main thread. The activity and listener are held through weak references. If the activity has
 * been collected, no request is made and the listener receives null. If the listener has been
 * collected, nothing is delivered.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_lib.json.SpecJsonBean;
import jp.co.bravazo.android.fortune_lib.util.ConnectionUtility;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.ipob00.R;

import org.json.JSONObject;

public class CheckAppVersionThread extends Thread {

    private static final String TAG = CheckAppVersionThread.class.getSimpleName();

    // to resolve json
    private static final String JSON_KEY_RESULT_DATA = "ResultData";
    private static final String JSON_KEY_LATEST_VERSION = "latest_version";

    private WeakReference<Activity> activity;
    private WeakReference<OnCheckAppVersionFinishListener> listener;
    /**
     * Bound to the main looper, so the callbacks queued by postResult run on the UI thread and not
     * on this worker.
     */
    private Handler uiHandler;

    public CheckAppVersionThread(Activity activity, OnCheckAppVersionFinishListener listener) {
        this.activity = new WeakReference<>(activity);
        this.listener = new WeakReference<>(listener);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();

        String METHOD_TAG = TAG.concat("#run");
        DebugLogger.d(METHOD_TAG, "start run");

        SpecJsonBean bean = null;
        Activity activity = this.activity.get();
        if (activity != null) {
            try {
                String url = activity.getString(R.string.version_info_url);
                String result = ConnectionUtility.startHttpPost(url, null, null, true, true);

                JSONObject json = new JSONObject(result);

                bean = new SpecJsonBean(json);
            } catch (Exception ex) {
                // Any failure here is caught: the HTTP call, a body that is not a JSON object, or
                // the SpecJsonBean constructor. In each case bean stays null and the listener
                // receives null.
                ex.printStackTrace();
                Log.w(METHOD_TAG, "バージョン比較の処理に失敗しました。", ex);
            }
        }
        postResult(bean);

        DebugLogger.d(METHOD_TAG, "end run");
    }

    private void postResult(final SpecJsonBean bean) {
        final OnCheckAppVersionFinishListener l = listener.get();
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onCheckAppVersionFinish(bean);
                }
            });
        }
    }

    public interface OnCheckAppVersionFinishListener {
        void onCheckAppVersionFinish(SpecJsonBean json);
    }
}
