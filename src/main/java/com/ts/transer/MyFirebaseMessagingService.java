/*
 * Handles incoming Firebase Cloud Messaging messages. When a message carries data and the app is
 * not in the foreground, it stores the message as a NotificationInfo_1 row through DbNotification
 * and advances a notification counter kept in the "setting" preferences. It then shows a
 * notification whose tap is delivered to NotificationClickReceiver along with the row's number.
 * Messages that arrive while the app is in the foreground are neither stored nor shown. The other
 * helpers build a dispatcher job, log a line, and post a fixed-ID notification that opens
 * ActivityMain.
 */
package com.ts.transer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.common.MyLifecycleHandler;
import com.ts.transer.common.NotificationClickReceiver;
import com.ts.transer.common.NotificationUtils;
import com.ts.transer.dbutils.DbNotification;
import com.ts.transer.model.NotificationInfo_1;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private String contentTitle="Transer";
    private DbNotification dbNotification;
    private Context mContext;
    private int id;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            mContext=TranserApplication.getGlobalContext();
            sp= mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
            //获取通知消息的编号
            id = sp.getInt("notifacationId", 1);
            dbNotification=new DbNotification(mContext);
            // MyLifecycleHandler can answer this because TranserApplication registers it for
            // activity lifecycle callbacks; while an app screen is showing, the message is dropped
            // here and nothing is stored.
            if(!MyLifecycleHandler.isApplicationInForeground()){
                try {
                    String text = remoteMessage.getData().get("message");
                    String type = remoteMessage.getData().get("type");
                    // Only "match" messages carry a sender, so for any other type the sender id
                    // stays 0 and the photo URL and nickname stay empty strings. A missing type or
                    // a from_id that is not a number throws before the insert, and the catch below
                    // then ends handling with no row, no counter update and no notification.
                    int match_user_id = 0;
                    String photo_url = "";
                    String nickname = "";
                    if (type.equals("match")) {
                        match_user_id = Integer.parseInt(remoteMessage.getData().get("from_id"));
                        photo_url = remoteMessage.getData().get("photo_url");
                        nickname = remoteMessage.getData().get("nickname");
                    }
                    NotificationInfo_1 model = new NotificationInfo_1();
                    // The stored counter holds the number of the last message, and this row gets
                    // the next one. With nothing stored, the default of 1 makes the first row 2;
                    // that 2 is then saved, so the next message reads 2 and gets 3.
                    model.no_id = id + 1;
                    model.push_type = type;
                    model.match_user_id = match_user_id;
                    model.photo_url = photo_url;
                    model.nickname = nickname;
                    dbNotification.insertNotificationInfoBySql(model);

                    //记录通知消息的编号
                    editor = sp.edit();
                    // This runs only after the insert returns, so if the insert throws, the
                    // counter is not advanced.
                    editor.putInt("notifacationId", model.no_id);
                    editor.apply();

                    //获取PendingIntent
                    Intent notificationIntent = new Intent(mContext, NotificationClickReceiver.class);
                    notificationIntent.putExtra("no_id", model.no_id);
                    // The request code is the previous counter value, so each message gets its own
                    // PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would replace the
                    // no_id extra of earlier notifications still showing.
                    PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, id,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    //顯示Notification通知
                    NotificationUtils notificationUtils = new NotificationUtils(mContext, id);
                    notificationUtils.sendNotification(contentTitle, text, contentIntent);
                }catch (Exception e){

                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged; this method posts nothing for it.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        // Builds a job that runs MyJobService through the Google Play driver; the tag names the
        // job within the dispatcher.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, and CLEAR_TOP brings an
        // existing ActivityMain to the top instead of stacking another copy above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("FCM Message")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not replace that channel, so this
            // can run for every notification. Below API 26 there are no channels, and the
            // builder's channel ID goes unused.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Because the ID is always 0, each notification from this method replaces the previous one
        // instead of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
