/*
 * Posts one high-importance notification each time the service is started, and tapping it brings
 * up MainActivity. The service stops itself as soon as the notification is posted. Because
 * NOTIFY_ID is fixed, a new start replaces the notification already shown instead of adding a
 * second one. The service binds to nothing, and it does all its work synchronously inside
 * onStartCommand.
 */
package com.jalrarex.master.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.jalrarex.master.R;
import com.jalrarex.master.main.MainActivity;

/**
 * Started by ProcessNotify when new orders arrive while the app is in the background: posts a
 * notification that opens the app, then stops.
 */
public class NotifyService extends Service {

    /**
     * Channel id used on API 26 and above. Creating a channel whose id already exists leaves that
     * channel's user-changed settings as they are.
     */
    private static final String CHANNEL_ID = "new_order";
    private static final int NOTIFY_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because the activity is launched from outside any activity task.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE. UPDATE_CURRENT reuses
        // request code 0 and replaces the stored intent's extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "新订单",
                    NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("您有新的订单，快去抢单吧")
                .setContentIntent(pi)
                .setAutoCancel(true);
        nm.notify(NOTIFY_ID, builder.build());
        // stopSelf(startId) stops only if no newer start has arrived, so a later start still posts
        // its own notification. Because the work is already done, NOT_STICKY loses nothing if the
        // process is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
