/*
 * Follows push messages through the app from delivery to tap and log. AppFirebaseMessagingService
 * turns a received message into a notification whose tap opens MainActivity and then the page for
 * its msgGb. A new token is saved and sent with the next push log, and appointment alarms post a
 * reminder that AppServer logs. Tests that need a patient sign in first through LoginHelper. The
 * await helper keeps the main looper turning because most results come from background work posted
 * back to it. One test shifts the default time zone, and the @After method puts it back.
 */
package com.jalnefen.mobile.pguidea.newpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.jalnefen.mobile.pguidea.activity.MainActivity;
import com.jalnefen.mobile.pguidea.activity.UserMainActivity;
import com.jalnefen.mobile.pguidea.activity.Screens;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Taken before any test changes it, so restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance starts its own AppServer, and the tests read its push log.
     */
    private final AppServer server = AppServer.start();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Polls value every 20 ms for up to 10 s and returns the first non-null result, or null on
     * timeout. Callers therefore assert not null or fail when they use the result.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            result = value.get();
        }
        return result;
    }

    /** Signs patient01 in the way the login screen hands its answer to LoginHelper. */
    private void login() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject login = Screens.loginAnswer(activity, "patient01", "test1234!");
        login.put("LOGIN_TYPE", "D").put("ID_CHECK", true).put("AUTO_LOGIN", true);
        // The answer reaches LoginHelper as JSON text in the LOGIN_DATA extra of a RESULT_OK
        // result.
        LoginHelper.onLoginResult(activity, Activity.RESULT_OK, new Intent().putExtra("LOGIN_DATA", login.toString()));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the first push-log entry whose field key holds the given string, or null if none
     * does yet, which lets await poll on it.
     */
    private JsonObject logWith(String key, String value) {
        for (JsonObject entry : server.pushLog())
            if (entry.get(key).getAsString().equals(value))
                return entry;
        return null;
    }

    @Test
    public void aDeliveredMessageIsShownAndItsTapOpensThePageOfItsMsgGbWithItsExtras() throws Exception {
        login();
        Map<String, String> data = new HashMap<>();
        data.put("title", "검사 결과");
        data.put("body", "검사 결과가 등록되었습니다.");
        data.put("msgGb", "b1");
        data.put("ptno", "10000001");
        data.put("ordYmd", "20250301");
        data.put("callback", "fnResult");
        data.put("oprtSno", "502");

        // The data-only message is built with RemoteMessage.Builder and passed straight to
        // onMessageReceived.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("to").setData(data).build());

        Notification shown = notifications().get(0);
        assertEquals("andokdcapp", shown.getChannelId());
        assertEquals("검사 결과가 등록되었습니다.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the tap: MainActivity, once its home data is in, routes B1 (any case) to its page
        MainActivity.introShown = true;
        // The notification's tap intent is replayed as the launch intent of MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // The page starts only after the home data has arrived, so the test waits for the next
        // started activity.
        Intent page = await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(UserMainActivity.class.getName(), page.getComponent().getClassName());
        // msgGb b1 maps to the page newpage0113. The message fields come across as upper-case
        // extras: ptno as PTNO, ordYmd as ORDYMD, callback as CALLBACK and oprtSno as OPRTSNO.
        assertEquals("newpage0113", page.getStringExtra("HClass"));
        assertEquals("10000001", page.getStringExtra("PTNO"));
        assertEquals("20250301", page.getStringExtra("ORDYMD"));
        assertEquals("fnResult", page.getStringExtra("CALLBACK"));
        assertEquals("502", page.getStringExtra("OPRTSNO"));
    }

    @Test
    public void aNewTokenIsStoredAndSentWithTheNextLog() throws Exception {
        login();
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("token-7f3a");
        // onNewToken stores the token under the common pref PushToken.
        assertEquals("token-7f3a", LoginHelper.getCommonPref(app, "PushToken"));

        // the ward welcome of today is the next notification that is logged
        LoginHelper.putPref(app, "BEACON_WELCOME", new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date()));
        // BEACON_WELCOME holds today's date as yyyyMMdd, and the timeline holds one entry with an
        // empty apntDt. With these, sendTimelineNotifications returns true.
        UserMainActivity.timelineData = new JSONArray().put(new JSONObject().put("apntDt", ""));
        assertTrue(UserMainActivity.sendTimelineNotifications(app));

        // The log entry is found by the new token. Its msgGb A7 and the patient's ptno show that
        // it is the welcome.
        JsonObject log = await(() -> logWith("pushToken", "token-7f3a"));
        assertEquals("A7", log.get("msgGb").getAsString());
        assertEquals("10000001", log.get("ptno").getAsString());
        // The posted welcome's tap carries the same msgGb as its log entry.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("A7", tap.getStringExtra("msgGb"));
    }

    @Test
    public void anAppointmentOfTodayGetsAnAlarmTenMinutesBeforeWhoseFiringPostsTheReminderAndLogsIt() throws Exception {
        // a clock at 03:xx local time, so that all of today's appointments (00:30 read as 08:30, 14:30, 16:00) lie ahead
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The local hour is utcHour + floorMod(15 - utcHour, 24) - 12, which is 3 modulo 24. For
        // utcHour 20 the zone is GMT+7 and the local hour 3.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", Math.floorMod(15 - utcHour, 24) - 12)));
        login();
        MainActivity.introShown = true;
        // Starting MainActivity after login loads the day's appointments and schedules their
        // alarms.
        Robolectric.buildActivity(MainActivity.class).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Waits until exactly three alarms are scheduled, one for each appointment.
        assertNotNull(await(() -> alarms.getScheduledAlarms().size() == 3 ? true : null));
        String today = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        // The alarm's KEY extra is the appointment's date and time as yyyyMMddHHmmss, and the
        // 00:30 entry has the earliest trigger.
        assertEquals(today + "003000", shadowOf(first.operation).getSavedIntent().getStringExtra("KEY"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(first.getTriggerAtMs());
        // 08:30 minus ten minutes gives a trigger at 08:20 local time.
        assertEquals("0820", new SimpleDateFormat("HHmm", Locale.KOREA).format(at.getTime()));

        // Sending the alarm's PendingIntent fires it without waiting for the clock.
        first.operation.send();

        String text = "[치료] 예약시간 10분전 입니다. 접수하여 주시기 바랍니다.";
        // The log entry is found by the reminder text, which names the appointment's kind in
        // brackets.
        JsonObject log = await(() -> logWith("message", text));
        assertEquals("A8", log.get("msgGb").getAsString());
        assertEquals("10000001", log.get("ptno").getAsString());
        // The reminder is logged with msgGb A8, and its tap carries the same msgGb.
        Notification reminder = notifications().get(0);
        assertEquals(text, reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("A8", shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("msgGb"));
    }

    @Test
    public void eachMessagesNotificationOpensWithItsOwnData() throws Exception {
        // No login here: the service posts a notification for each message on its own.
        AppFirebaseMessagingService service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        for (String ptno : new String[]{"10000001", "10000002"}) {
            Map<String, String> data = new HashMap<>();
            data.put("body", ptno);
            data.put("ptno", ptno);
            service.onMessageReceived(new RemoteMessage.Builder("to").setData(data).build());
            Thread.sleep(5);
        }

        // Two messages give two notifications, and neither replaces the other.
        assertEquals(2, notifications().size());
        // Each body equals its own ptno, so a tap intent carrying the other message's PTNO would
        // fail the match.
        for (Notification shown : notifications())
            assertEquals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
                    shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("PTNO"));
    }
}
