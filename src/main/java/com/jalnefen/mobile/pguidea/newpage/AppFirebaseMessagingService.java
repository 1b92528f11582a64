/*
 * Turns each incoming push data message into a system notification whose tap opens MainActivity
 * with the message fields as extras. onMessageReceived reads the fields from the data map and puts
 * "0" in place of an empty message type. It then hands everything to showNotification, which
 * builds and posts the notification. Token saving comes from the parent class, which stores each
 * new token under "PushToken" in the common preferences.
 */
package com.jalnefen.mobile.pguidea.newpage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.MainActivity;

import java.util.Map;

/**
 * 메시지 이벤트를 수신 받기 위한 서비스
 */
public class AppFirebaseMessagingService extends AppFirebaseInstanceIDService {

    /**
     * Only body reaches the visible text, and the shown title is a fixed string. The title
     * argument and the other arguments travel only as extras, under the keys msgGb, PTNO, ORDYMD,
     * CALLBACK, OPRTSNO, title and body.
     */
    private void showNotification(String title, String body, String msgGb, String ptno, String ordYmd, String oprtSno, String callback) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("msgGb", msgGb);
        intent.putExtra("PTNO", ptno);
        intent.putExtra("ORDYMD", ordYmd);
        intent.putExtra("CALLBACK", callback);
        intent.putExtra("OPRTSNO", oprtSno);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        // If MainActivity is already in the task, it is brought to the front instead of being
        // started again.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Each message gets its own request code, so a newer one does not replace the extras of an
        // earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder;

        // From API 26 a notification must name a channel, so the channel is created before the
        // builder uses its id. Repeat calls with the same id are allowed. Older releases use the
        // builder without a channel.
        if (Build.VERSION.SDK_INT >= 26) {

            NotificationChannel notificationChannel = new NotificationChannel("andokdcapp", "andokdcapp", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this, notificationChannel.getId());
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        notificationBuilder.setSmallIcon(R.drawable.app_icon);

        notificationBuilder.setContentTitle("예시클리닉 알림메시지");
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setSound(defaultSoundUri);
        // The pattern alternates waiting and vibrating, in milliseconds: wait 1 s, vibrate 1 s,
        // wait 1 s, vibrate 1 s, wait 1 s.
        notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationCompat.BigTextStyle inbox = new NotificationCompat.BigTextStyle();
        inbox.setBigContentTitle("예시클리닉 알림메시지");
        inbox.bigText(body);
        notificationBuilder.setStyle(inbox);
        // The notification id is the current time cast to int, which keeps its low 32 bits. Posts
        // made in different milliseconds get different ids and so stay side by side.
        notificationManager.notify((int)System.currentTimeMillis(), notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        Logger.e(data.toString());

        String title = data.get("title");
        String body = data.get("body");
        String msgGb = data.get("msgGb");
        String ptno = data.get("ptno");
        String ordYmd = data.get("ordYmd");
        String callback = data.get("callback");
        String oprtSno = data.get("oprtSno");

        // Keys missing from the data map come back as null. Only msgGb gets a default: null or ""
        // becomes "0", while the other extras may stay null.
        if(TextUtils.isEmpty(msgGb)) {
            msgGb = "0";
        }

        showNotification(title, body, msgGb, ptno, ordYmd, oprtSno, callback);
    }
}
