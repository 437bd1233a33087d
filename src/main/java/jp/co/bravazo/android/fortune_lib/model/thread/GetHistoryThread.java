/*
 * Fetches the user's fortune history as a JSON array on a worker thread and turns each object in
 * it into a FortuneResult. Both the parsed list and the array's JSON text are delivered to the
 * listener on the main thread. The context and listener are weak references, and the user bean is
 * held strongly.
 */
package jp.co.bravazo.android.fortune_lib.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_lib.json.UserJsonBean;
import jp.co.bravazo.android.fortune_lib.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.FortuneUtility;
import jp.co.bravazo.android.fortune_lib.util.JsonUtility;
import jp.co.bravazo.android.fortune_lib.util.BravazoServerException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 履歴取得スレッド
 *　(占い履歴のリストを取得する。)
 */
public class GetHistoryThread extends Thread {

    private static final String TAG = GetHistoryThread.class.getSimpleName();

    private WeakReference<Context> context;
    private UserJsonBean user;
    private WeakReference<OnGetHistoryFinishListener> listener;
    private Handler uiHandler;

    /**
     * コンストラクタ
     */
    public GetHistoryThread(Context context, UserJsonBean user, OnGetHistoryFinishListener listener) {
        this.context = new WeakReference<>(context);
        this.user = user;
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void run() {
        super.run();

        final String METHOD_TAG = TAG.concat("#run");
        DebugLogger.d(METHOD_TAG, "start run");

        Context context = this.context.get();
        // The list is never null. On failure or with a collected context the listener gets an
        // empty list while originalJson stays null. An empty history instead gives an empty list
        // with originalJson "[]", so a null originalJson is what marks a failure.
        List<FortuneResult> results = new ArrayList<>();
        String originalJson = null;
        if (context != null) {
            try {
                JSONArray historys = FortuneUtility.getHistory(context, user);

                // Captured before the loop, so the text keeps every entry, including any skipped
                // below. For an array of five items where one yields null, results holds four
                // while originalJson still lists five.
                originalJson = historys.toString();

                int size = historys.length();
                for (int i = 0; i < size; i++) {
                    JSONObject resultJson = JsonUtility.getJSONObject(historys, i);
                    // Entries for which JsonUtility.getJSONObject returns null are skipped instead
                    // of ending the loop.
                    if (resultJson == null) {
                        continue;
                    }
                    FortuneResult result = new FortuneResult(resultJson);
                    results.add(result);
                }
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }
        }
        postResult(results, originalJson);

        DebugLogger.d(METHOD_TAG, "end run");
    }

    private void postResult(final List<FortuneResult> results, final String originalJson) {
        final OnGetHistoryFinishListener l = listener.get();
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onGetHistoryFinish(results, originalJson);
                }
            });
        }
    }

    /**
     * 履歴取得終了時のリスナー
     *
     */
    public interface OnGetHistoryFinishListener {
        void onGetHistoryFinish(List<FortuneResult> results, String originalJson);
    }
}
