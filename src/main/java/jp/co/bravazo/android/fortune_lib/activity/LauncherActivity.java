/*
 * Runs as the splash screen: on creation it starts an InitSetupThread in the background and waits
 * for its onSetupFinished callback. On success it saves today's date under "launch_date" in the
 * "fortune_pref" preferences, opens MainActivity and closes itself. On failure it shows a fixed
 * communication-error dialog that cannot be cancelled. That dialog reports its button press back
 * through onDialogButtonClick, which matches DIALOG_ID_ERROR_MESSAGE and closes the activity, so
 * the user can only leave and restart.
 */
package jp.co.bravazo.android.fortune_lib.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.bravazo.android.fortune_lib.model.thread.InitSetupThread;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.fortune_lib.util.Define;
import jp.co.bravazo.android.fortune_lib.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.ipob00.R;

/**
 *  スプラッシュ画面
 * Launcher Activity
 */
public class LauncherActivity extends FragmentActivity implements InitSetupThread.OnInitSetupFinishListner, MessageDialogFragment.MessageDialogFragmentListener {
    /** ダイアログId */
    private static final int DIALOG_ID_ERROR_MESSAGE = 100;

    private static final String TAG = LauncherActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_splash);

        // The activity is passed as the finish listener, so the thread's result comes back to
        // onSetupFinished below.
        InitSetupThread t = new InitSetupThread(getApplicationContext(), this);
        t.start();
    }

    /**
     * 各設定スレッドからのコールバック
     */
    @Override
    public void onSetupFinished(boolean isSucsess, int code) {
        final String LOCAL_TAG = TAG + "#onSetupFinished";
        DebugLogger.d(LOCAL_TAG, "start onSetupFinished");
        if (isSucsess) {
            Log.d(LOCAL_TAG, "初期処理成功");

            /* 正常終了 */
            /* 起動日を保存 */
            saveLaunchDate();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            // Finishing removes the splash from the back stack, so Back from MainActivity does not
            // return to this screen.
            finish();

        } else {
            Log.w(LOCAL_TAG, "初期処理失敗");
            // 異常終了

            /* 固定文言のエラーダイアログを表示 */
            MessageDialogFragment msg = MessageDialogFragment
                    .newInstance("通信エラー",
                            "情報の取得に失敗しました。\n"
                                    +"通信環境を確認した後、再度つなぎなおしてください。",
                            true, DIALOG_ID_ERROR_MESSAGE, this);
            // With cancel disabled, Back or an outside tap cannot dismiss the dialog. Its button
            // is the only exit, which leads to finish() in onDialogButtonClick.
            msg.setCancelable(false);
            msg.show(getSupportFragmentManager(), null);
        }
        DebugLogger.d(LOCAL_TAG, "end onSetupFinished");
    }

    // ----------------------------------------
    // MessageDialogFragmentListener
    // ----------------------------------------
    @Override
    public void onDialogButtonClick(DialogFragment dialogFragment,
            DialogInterface dialog, int which, int id) {
        // The id is the one passed to newInstance above. Only the error dialog's id closes the
        // activity, and any other id is ignored.
        switch (id) {
        case DIALOG_ID_ERROR_MESSAGE:
            finish();
            break;

        default:
            break;
        }
    }

    /** 起動日保存 */
    private void saveLaunchDate() {
        SharedPreferences pref = getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        Editor edit = pref.edit();
        // Formats the current time with the pattern from Define.CUSTOM_DATE_FORMAT in the device's
        // default locale, so the stored string has exactly that layout.
        Format format = new SimpleDateFormat(Define.CUSTOM_DATE_FORMAT);
        Calendar cal = Calendar.getInstance();
        Date launchDate = cal.getTime();
        edit.putString("launch_date",
                format.format(launchDate));
        // commit blocks until the write completes, and its boolean success result is not checked.
        edit.commit();
    }

}
