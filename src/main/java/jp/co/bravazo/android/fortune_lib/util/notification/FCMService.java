/*
 * Receives Firebase Cloud Messaging data messages and turns them into local notifications or
 * stored app-link settings. onMessageReceived first checks the c2dm_enable preference in the
 * fortune_pref file, which NotificationUtility also reads. It then picks a branch from the numeric
 * type field: update and default messages build a PendingIntent and go to doNotification, while
 * app-link messages are saved to preferences by updateAppLinkInfo with no notification.
 * doNotification goes through NotificationHelper, whose constructor makes sure the basic channel
 * exists before the Android 8.0-and-later builder posts to it.
 */
package jp.co.bravazo.android.fortune_lib.util.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.bravazo.android.fortune_lib.activity.LauncherActivity;
import jp.co.bravazo.android.fortune_lib.util.DebugLogger;
import jp.co.bravazo.android.ipob00.R;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = FCMService.class.getSimpleName();

    /**
     * These values also serve as the notification id passed to manager.notify, so a new message of
     * one type replaces the notification of that type still on screen.
     */
    public static final int NOTIFY_DEFAULT = 0;
    public static final int NOTIFY_UPDATE = 1;
    public static final int NOTIFY_APP_LINK = 3;

    /**
     * 新しいトークンを受け取った時に呼ばれる。
     *
     * @param token FCMのための、サブスクライバID
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        Map<String, String> data = message.getData();
        DebugLogger.d(TAG.concat("#onMessageReceived"),"data["+data+"]");
        Context context = getApplicationContext();

        SharedPreferences prefs = getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);

        //プリファレンスから通知設定チェック
        if (prefs.contains("c2dm_enable") && !prefs.getBoolean("c2dm_enable", true)) {
            Log.d(TAG,"PUSH通知を受け取ったが、通知設定がOFFなので終了。");
            return;
        }

        PendingIntent contentIntent = null;
        String tickerStr = null;
        String notifyTitle = context.getResources().getString(R.string.app_name);
        String notifyContent = data.get("message");
        // A message without a type field is treated as a default notice; a non-numeric type makes
        // parseInt throw NumberFormatException.
        int type = NOTIFY_DEFAULT;
        if(data.get("type") != null ){
            type = Integer.parseInt(data.get("type"));
        }
        switch (type) {
            case NOTIFY_UPDATE:
                //アプデ通知
                tickerStr = "アップデートがあります。";
                // Opens the store listing for the package named in the app_package resource
                // through a market: URI.
                Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getResources().getString(R.string.app_package)));
                updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Flags 0 keep any existing matching PendingIntent, while the default case below
                // uses FLAG_CANCEL_CURRENT to replace a previous one with a fresh intent.
                contentIntent = PendingIntent.getActivity(context, 0, updateIntent, 0);
                break;
            case NOTIFY_DEFAULT:
                //通常お知らせ
                tickerStr = "お知らせがあります。";
                Intent activityIntent = new Intent(context, LauncherActivity.class);
                contentIntent = PendingIntent.getActivity(
                        context,
                        0,
                        activityIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                break;
            case NOTIFY_APP_LINK:
                // App-link data only updates preferences and then returns, so no notification is
                // posted for this type.
                updateAppLinkInfo(context, data.get("package"), data.get("message"), data.get("s_d"),data.get("e_d"));
                return;
            // Any type value other than 0, 1 or 3 is logged and dropped.
            default:
                Log.e(TAG,"不正なタイプです。");
                return;
        }
        doNotification(context, type, contentIntent, tickerStr, notifyTitle, notifyContent);
    }

    void updateAppLinkInfo(Context context , String packageName , String msg ,
                           String sd ,String ed){
        try{
            //データが揃っていたらプレファレンスに保存
            if(packageName != null && msg != null && !packageName.equals("") && !msg.equals("")){
                Log.e("bravazo","updateAppLinkInfo data set");
                SharedPreferences pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("is_app_link", true);
                editor.putString("app_link_package", packageName);
                editor.putString("app_link_msg", msg);
                editor.putString("app_link_start_date", sd);
                editor.putString("app_link_end_date", ed);
                // commit writes synchronously, so the values are on disk before the service method
                // returns.
                editor.commit();
            }
        }catch(Exception e){
            // Any exception while saving is logged and not rethrown, so the message is simply
            // dropped.
            Log.e("bravazo","updateAppLinkInfo error");
        }
        return;
    }

    private void doNotification(Context context, int notificationId, PendingIntent contentIntent, String tickerText, String contentTitle, String contentText) {
        NotificationHelper nHelper = new NotificationHelper(context);
        NotificationManager manager = nHelper.getManager();
        // If no NotificationManager is available, the message is dropped without a notification.
        if (manager == null) {
            return;
        }

        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        Notification.Builder builder;
        // Before Android 8.0 the builder takes no channel and the priority is set directly; from
        // 8.0 on, the importance of the basic channel applies and setPriority is not called.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            //バージョン8.0未満（古い）
            Log.d(TAG.concat("#doNotification"),"[Android8.0未満]");
            builder = new Notification.Builder(context);

            builder.setTicker(tickerText)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setLargeIcon(bmp)
                    .setContentTitle(contentTitle)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setStyle(new Notification.BigTextStyle().bigText(contentText));

        }else{
            //新しいバージョン
            Log.d(TAG.concat("#doNotification"),"[Android8.0以上]");
            // The channel id must match the one NotificationHelper creates, because Android 8.0
            // and later do not post a notification to a channel that does not exist.
            builder = new Notification.Builder(context, context.getString(R.string.notification_channel_id_basic));

            builder.setTicker(tickerText)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setLargeIcon(bmp)
                    .setContentTitle(contentTitle)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setStyle(new Notification.BigTextStyle().bigText(contentText));
        }
        // For example, an update message posts with id 1 and a default notice with id 0, so the
        // two can be shown side by side.
        manager.notify(notificationId, builder.build());

    }
}
