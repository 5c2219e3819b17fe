/*
 * Builds one notification and posts it on the channel named by a string resource. It uses the app
 * icon, the default notification sound and a tap action. The id given to the constructor decides
 * which earlier notification it replaces.
 */
package com.ts.transer.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ts.transer.R;

//显示推送通知
public class NotificationUtils {

    private Context context;
    private int notificationId;

    /**
     * A notification posted under an id already shown replaces that one.
     */
    public NotificationUtils(Context context, int notificationId) {
        this.context = context;
        this.notificationId = notificationId;
    }

    public void sendNotification(String title, String text, PendingIntent contentIntent) {
        // The same id serves both the builder and the channel created below, so on Android O and
        // later the notification lands on that channel.
        String channelId = context.getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setAutoCancel(true) removes the notification once the user taps it and contentIntent
        // fires.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since Android O a notification needs a channel; creating an existing one does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        // Every call on one instance reuses the constructor's id, so only the latest title and
        // text stay visible.
        manager.notify(notificationId, builder.build());
    }
}
