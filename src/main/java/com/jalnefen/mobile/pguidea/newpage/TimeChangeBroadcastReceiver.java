/*
 * Posts an appointment reminder when a broadcast with a KEY extra arrives. onReceive asks the
 * TIMELINE0101 service for today's timeline for the patient id stored under PID. For each entry
 * whose apntDt equals the key, whose careRptnYn is "N" and whose dvsnCd is not "4",
 * showTimeNotification posts a notification. It then prepares a TIMEPUSHLOG0101 request describing
 * that notification. The message type A8 is also written to the static
 * LoginHelper.pendingPushCode.
 */
package com.jalnefen.mobile.pguidea.newpage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.MainActivity;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.network.ActionCallback;
import com.jalnefen.mobile.pguidea.network.ApiRequest;

import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 10분전 알림을 위한 핵심 리시버
 */
public class TimeChangeBroadcastReceiver extends BroadcastReceiver {

    private void showTimeNotification(Context context, String dvsnCd) {

        String title = "예시클리닉 알림메시지";
        String msgGb = "A8";
        String body = "";

        // dvsnCd "1", "2" and "3" each get a prefixed message: consultation, test and treatment.
        // Null or any other code, such as "5", gets the same generic text.
        if (dvsnCd != null ) {
            if ( dvsnCd.equals("1")) {
                body = "[진료] 예약시간 10분전 입니다. 접수하여 주시기 바랍니다.";
            } else if ( dvsnCd.equals("2") ) {
                body = "[검사] 예약시간 10분전 입니다. 접수하여 주시기 바랍니다.";
            } else if ( dvsnCd.equals("3") ) {
                body = "[치료] 예약시간 10분전 입니다. 접수하여 주시기 바랍니다.";
            } else {
                body = "예약시간 10분전 입니다. 접수하세요.";
            }
        } else {
            body = "예약시간 10분전 입니다. 접수하세요.";
        }

        Intent intent = new Intent(context, MainActivity.class);
        // The type A8 is stored both in the static LoginHelper field, which is shared across the
        // app process, and in the intent extra.
        LoginHelper.pendingPushCode = msgGb;
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("msgGb", msgGb);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; its own request code keeps each
        // reminder's tap from using up another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // This reads the same PID preference that onReceive queried with, so the log request names
        // the patient whose appointment matched.
        String ptno = LoginHelper.getPref(context, "PID");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= 26) {

            NotificationChannel notificationChannel = new NotificationChannel("andokdcapp", "andokdcapp", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        notificationBuilder.setSmallIcon(R.drawable.app_icon);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle inbox = new NotificationCompat.BigTextStyle();
        inbox.setBigContentTitle(title);
        inbox.bigText(body);
        notificationBuilder.setStyle(inbox);
        // The id is the current time cast to int, so reminders posted in different milliseconds
        // stay as separate notifications.
        notificationManager.notify((int)System.currentTimeMillis(), notificationBuilder.build());

        // Reads the token that AppFirebaseInstanceIDService saves under this key in onNewToken.
        String token = LoginHelper.getCommonPref(context, "PushToken");

        Map params = new HashMap();
        params.put("serviceId","TIMEPUSHLOG0101");
        params.put("msgGb", msgGb);
        params.put("pushToken", token);
        params.put("ptno", ptno);
        params.put("title", title);
        params.put("message", body);

        // The log reply is only written to the logger. A reply that is not a JSON object throws
        // JSONException, which is logged at debug level, and onDismiss logs the failure
        // description.
        ApiRequest request = new ApiRequest("TIMEPUSHLOG0101", new ActionCallback() {
            @Override
            public void onConfirm(String requestId, String response) {

                try
                {
                    GsonBuilder mapper = new GsonBuilder();
                    mapper.setPrettyPrinting();

                    Logger.json(mapper.create().toJson(new JSONObject(response)));
                }
                catch (JSONException e) {
                    Logger.d(e.toString());
                }
            }

            @Override
            public void onDismiss(String requestId, String description) {
                Logger.d(description);
            }
        }, context);

        request.setShowLoading(false);
        request.setParams(params);

    }

    @Override

    public void onReceive(final Context mContext, Intent intent) {

        final String key = intent.getStringExtra("KEY");

        // A broadcast without KEY has nothing to match against, so no timeline request is built.
        if ( key == null ) {
            return;
        }

        String ptno = LoginHelper.getPref(mContext, "PID");
        // The date is formatted as eight digits (year, month, day) in the device's default time
        // zone. The Korean locale does not change the time zone.
        SimpleDateFormat format = new SimpleDateFormat ("yyyyMMdd", Locale.KOREA );
        Date time = new Date();
        String ordYmd = format.format(time);

        Map params = new HashMap();
        params.put("serviceId","TIMELINE0101");
        params.put("ordYmd", ordYmd);
        params.put("ptno", ptno);

        ApiRequest request = new ApiRequest("TIMELINE0101", new ActionCallback() {
            @Override
            public void onConfirm(String requestId, String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getJSONArray throws when selectTimeLineList is missing or is not an array,
                    // and control goes to the catch below.
                    JSONArray array = jsonObject.getJSONArray("selectTimeLineList");

                    if (array == null || array.length() == 0) {
                        return;
                    }

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // getString throws if an entry lacks any of these three fields. The catch
                        // then ends the loop, so the remaining entries are not checked.
                        String careRptnYn = item.getString("careRptnYn");
                        String apntDtm = item.getString("apntDt");
                        String dvsnCd = item.getString("dvsnCd");

                        if ( key == null || apntDtm == null || careRptnYn == null) {
                            continue;
                        }

                        // The match is exact string equality, so KEY must be written in the same
                        // form as apntDt. Each matching entry posts its own reminder and builds
                        // its own log request, and dvsnCd "4" never triggers one.
                        if ( key.equals(apntDtm) &&  careRptnYn.equals("N") && !dvsnCd.equals("4")) {
                            showTimeNotification(mContext, dvsnCd);
                        }
                    }
                }
                catch (JSONException e) {
                    Logger.d(e.toString());
                }
            }

            @Override
            public void onDismiss(String requestId, String description) {
                Logger.d(description);
            }
        }, mContext);

        request.setShowLoading(false);
        request.setParams(params);
    }
}
