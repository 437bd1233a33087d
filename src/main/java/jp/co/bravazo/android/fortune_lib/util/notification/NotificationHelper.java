/*
 * Wraps the system NotificationManager and, on construction, creates the app's basic notification
 * channel when Utility.isNewerOreo holds.
 */
package jp.co.bravazo.android.fortune_lib.util.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import jp.co.bravazo.android.fortune_lib.util.Utility;
import jp.co.bravazo.android.ipob00.R;

public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();

    final Context mContext;

    /**
     * Constructing a helper is enough to set up the channel, so callers can post to it right after
     * creating one.
     */
    public NotificationHelper(Context context) {
        mContext = context;
        createChannels();
    }

    public NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    public void createChannels() {
        // Create android notification channels
        if(Utility.isNewerOreo())
        {
            NotificationManager manager = getManager();
            if (manager == null) {
                return;
            }
            NotificationChannel nChannel = manager.getNotificationChannel(mContext.getString(R.string.notification_channel_id_basic));
            // The channel is created only when it is missing, so building a helper for every
            // message leaves an existing channel, and any settings the user changed on it, as they
            // are.
            if(nChannel == null){
                nChannel = new NotificationChannel(mContext.getString(R.string.notification_channel_id_basic), mContext.getString(R.string.notification_channel_name_basic), NotificationManager.IMPORTANCE_DEFAULT);
                // VISIBILITY_PRIVATE shows notifications on a secure lock screen without their
                // content.
                nChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                manager.createNotificationChannel(nChannel);
            }
        }
    }
}
