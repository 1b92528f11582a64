package com.jalnefen.mobile.pguidea.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvilia.scanner.Beacon;
import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.RotateWebActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.mbi.util.AppWebChromeClient;
import com.jalnefen.mobile.mbi.util.WebViewUrlClient;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.base.ActivityHolder;
import com.jalnefen.mobile.pguidea.base.BaseActivity;
import com.jalnefen.mobile.pguidea.login.AppHelper;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.login.PermissionDialog;
import com.jalnefen.mobile.pguidea.network.ActionCallback;
import com.jalnefen.mobile.pguidea.network.ApiRequest;
import com.jalnefen.mobile.pguidea.newpage.TimeChangeBroadcastReceiver;
import com.jalnefen.mobile.pguidea.view.HeaderLayout;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class UserMainActivity extends BaseActivity {
    private WebView webView;
    private LinearLayout progressLayout;
    private WebSettings webSettings;
    private AppHelper appHelper;
    /**
     * Static, so it outlives this activity instance and is shared with the static notification
     * code. TimelineResponseHandler replaces it with each "selectTimeLineList" reply of type "01".
     * Null and empty are both read as "no appointments" by every reader.
     */
    public static JSONArray timelineData;
    /**
     * Filled by JsBridge.downloadFile, read by downloadPdf, and reset to "" once the download is
     * queued.
     */
    public String downloadUrl;
    private JsBridge jsBridge;
    private ActionCallback timelineListener;
    private String afterHClassName;
    /**
     * Chooses how TimelineResponseHandler reads a reply: "01" treats it as today's list for the
     * whole screen, "02" as popup data. Every request sets it before building the ApiRequest, and
     * the handler reads the static value when the reply arrives, not the value at send time.
     */
    static String timelineType = "";
    /**
     * loadPage loads the home-type URL only while this is true and then clears it. onCreate,
     * onNewIntent and a successful login result set it again.
     */
    public static boolean needsReload = true;
    /**
     * Built by onContentReady with one "param" header holding device and login JSON; passed along
     * with most site and bundled page loads.
     */
    Map<String, String> extraHeaders;
    HeaderLayout headerLayout;
    WebViewUrlClient webClient;
    Intent launchIntent;
    String hClass;
    JSONArray timelineList;
    JSONObject detailData;
    /**
     * Set by onNewIntent; setUI clears it on its next call once the web client exists.
     */
    boolean newIntentReceived = false;
    /**
     * Taken from the "Param" extra in onCreate; the value "openpopup" makes onPageFinished open
     * the push message popup on the main page.
     */
    String launchParam = "";
    String ptno = "";
    String ordYmd = "";
    /**
     * Script taken from the "CALLBACK" extra. onPageFinished runs it once on a main.do page and
     * clears it on any other page.
     */
    String callbackScript = "";
    String oprtSno;
    /**
     * True while a timeline popup page is showing. The next back press or popupClose then requests
     * today's timeline instead of navigating.
     */
    boolean timelinePopupPending = false;
    private boolean resumed = true;
    /**
     * Time of the last debounced payment launch, used to ignore repeat taps within 3000 ms.
     */
    private long lastClickTime = 0;
    /**
     * Set only when the payment path switches Wi‑Fi off; the gfWiFiOn command turns Wi‑Fi back on
     * only if this is set.
     */
    private boolean wifiTurnedOff = false;
    /**
     * Holds the map URL or the rcvPlaceChk JSON that started a location flow, so it can be
     * finished after the consent dialog, the permission result or the one-second scan delay.
     * respondPlaceCheck resets it to "".
     */
    private String pendingMessage = "";


    /**
     * Opens the ward location for a gfMapView URL. It stores the URL first, because every later
     * step (dialog callback, permission result 1243, delayed runnable) reads pendingMessage rather
     * than a parameter.
     */
    private void openMapView(String url) {
        this.pendingMessage = url;
        boolean beaconAgreed = TextUtils.equals("Y", LoginHelper.getCommonPref(this, "BEACON"));
        boolean hasPermission = hasLocationPermission();
        if ((beaconAgreed) && (hasPermission)) {
            showLocationInfo();
        } else if (!beaconAgreed) {
            // No beacon consent yet: dialog mode 2 asks for it, and onBeaconAgreed continues the
            // flow with the permission state captured here.
            final PermissionDialog permissionDialog = new PermissionDialog(this, 2);
            permissionDialog.setClickListeners(view -> onBeaconAgreed(hasPermission, permissionDialog, view), view -> onBeaconRefused(permissionDialog, view));
            permissionDialog.show();
        } else if (hasPermission) {
            // Consent is on and permission is granted, so scanning restarts. showLocationInfo runs
            // one second later, giving the scanner time to report a ward before it is read.
            ActivityHolder.getInstance().getActivity().restartBeaconScan();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLocationInfo();
                }
            }, 1000L);
        } else {
            // Consent is on but permission is missing. Request code 1243 sends the result to the
            // map branch of onRequestPermissionsResult, which then shows the location.
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1243);
        }
    }


    /**
     * Same four-way gate as openMapView, but for a JSON rcvPlaceChk message from postMessage. It
     * ends in respondPlaceCheck and uses request code 1241 for the permission result.
     */
    private void handleRcvPlaceCheck(String message) {
        this.pendingMessage = message;
        boolean beaconAgreed = TextUtils.equals("Y", LoginHelper.getCommonPref(this, "BEACON"));
        boolean hasPermission = hasLocationPermission();
        if ((beaconAgreed) && (hasPermission)) {
            try {
                respondPlaceCheck();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else if (!beaconAgreed) {
            final PermissionDialog permissionDialog = new PermissionDialog(this, 2);

            permissionDialog.setClickListeners(mView -> onBeaconAgreedOnFlow(hasPermission, permissionDialog, mView), mView -> onBeaconRefusedOnFlow(permissionDialog, mView));
            permissionDialog.show();
        } else if (hasPermission) {
            ActivityHolder.getInstance().getActivity().restartBeaconScan();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        respondPlaceCheck();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }, 1000L);
        } else {
            // Code 1241 makes onRequestPermissionsResult call respondPlaceCheck after a grant.
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1241);
        }
    }


    /**
     * Answers a parked rcvPlaceChk message. It expects
     * {"type":"rcvPlaceChk","data":{"mccnCd":..,"mcdpCd":..}}; a missing key throws JSONException,
     * which every caller catches and prints.
     */
    private void respondPlaceCheck() throws JSONException {
        if (this.pendingMessage == null) {
            return;
        }
        // After the reset below, pendingMessage holds "", which the JSON parser rejects, so a
        // repeated call throws JSONException instead of answering twice.
        JSONObject jsonObject = new JSONObject(this.pendingMessage);
        if (jsonObject.getString("type").equals("rcvPlaceChk")) {
            jsonObject = jsonObject.getJSONObject("data");
            final String mccnCd = jsonObject.getString("mccnCd");
            final String mcdpCd = jsonObject.getString("mcdpCd");
            final String jsonStr = buildPlaceCheckJson(mccnCd, mcdpCd);
            // The reply goes back through the page's handlerForAppCall on the UI thread, because
            // the delayed and permission paths can reach here from other callbacks.
            runOnUiThread(() -> callHandlerForAppCall(jsonStr));
        }
        // Reached for any message type, so a parked message is used at most once.
        this.pendingMessage = "";
    }



    /**
     * Schedules one reminder broadcast to TimeChangeBroadcastReceiver carrying the appointment
     * key. Any earlier alarm with the same request code is cancelled first, so each code has at
     * most one pending alarm.
     */
    public static void scheduleAlarm(Context context, int pendingCode, long triggerAtMillis, String appointmentKey) {
        cancelAlarm(context, pendingCode);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimeChangeBroadcastReceiver.class);
        intent.putExtra("KEY", appointmentKey);
        // FLAG_CANCEL_CURRENT replaces any matching PendingIntent, so the receiver gets this
        // call's KEY extra rather than an older one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pendingCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy년 MM월 dd일 HH시 mm분", Locale.KOREA);
        Date date = new Date(triggerAtMillis);
        String str = simpleDateFormat.format(date);
        Logger.e(new StringBuffer().append("예약알림설정 : ").append(str).toString());
        // AlarmManager.RTC uses wall-clock time and does not wake a sleeping device; the broadcast
        // is delivered when the device next wakes.
        alarmManager.set(AlarmManager.RTC, triggerAtMillis, pendingIntent);
    }


    /**
     * Returns false when there is no timeline data or the welcome notification is not posted. Even
     * then, when logged in, it still schedules a reminder 10 minutes before each future
     * appointment. TimelineResponseHandler calls it after a non-empty TIMELINE0101 reply.
     */
    public static boolean sendTimelineNotifications(Context context) {
        String welcomeMsg;
        boolean loggedIn = false;
        boolean result = true;
        String previousWelcome = LoginHelper.getPref(context, "BEACON_WELCOME");
        welcomeMsg = LoginHelper.getCommonPref(context, "APP_WELCOME");
        // An empty stored TOKEN_ID counts as logged out; this gates both the notification and the
        // alarm scheduling.
        loggedIn = !LoginHelper.getPref(context, "TOKEN_ID").equals("");
        String pushTokenStr = LoginHelper.getCommonPref(context, "PushToken");
        String todayStr = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
        if ((timelineData != null) && (timelineData.length() > 0)) {
            // Fires at most once a day. It needs the per-user BEACON_WELCOME to equal today's
            // yyyyMMdd and differ from APP_WELCOME. Writing today into APP_WELCOME below makes the
            // two equal, so a second call the same day takes the else branch and returns false.
            if ((!previousWelcome.equals(welcomeMsg)) && (previousWelcome.equals(todayStr)) && (loggedIn)) {
                Intent intent = new Intent(context, MainActivity.class);
                // Sets the push code both in the static LoginHelper field and in the extra, so
                // MainActivity can see "A7" whether it reads the field or the intent.
                LoginHelper.pendingPushCode = "A7";
                intent.putExtra("msgGb", "A7");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras, so a tap always delivers the current msgGb.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                //알림생성
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                androidx.core.app.NotificationCompat.Builder builder;
                // From Android O on, a notification must belong to a channel; creating an existing
                // channel again has no effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  //Android Oreo 버전이상
                    @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel("andokdcapp", "andokdcapp", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(notificationChannel);
                    builder = new androidx.core.app.NotificationCompat.Builder(context, notificationChannel.getId());
                } else
                    builder = new androidx.core.app.NotificationCompat.Builder(context);

                builder.setSmallIcon(R.drawable.app_icon);
                builder.setContentTitle("한빛의료원 알림메시지");
                builder.setContentText("정성을 다하겠습니다.\n한빛의료원입니다.");
                builder.setAutoCancel(true);
                builder.setSound(soundUri);
                builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setContentIntent(pendingIntent);
                androidx.core.app.NotificationCompat.BigTextStyle style = new androidx.core.app.NotificationCompat.BigTextStyle();
                style.setBigContentTitle("한빛의료원 알림메시지");
                style.bigText("정성을 다하겠습니다.\n한빛의료원입니다.");
                builder.setStyle(style);
                // The id is the current time cut to int, so each call posts a new notification
                // instead of replacing the last one.
                notificationManager.notify((int) System.currentTimeMillis() /* ID of Notification */, builder.build());
                LoginHelper.putCommonPref(context, "APP_WELCOME", todayStr);
                String ptno = LoginHelper.getPref(context, "PID");
                Map Parameter = new HashMap();
                Parameter.put("serviceId", "TIMEPUSHLOG0101");
                Parameter.put("msgGb", "A7");
                Parameter.put("pushToken", pushTokenStr);
                Parameter.put("ptno", ptno);
                Parameter.put("title", "한빛의료원 알림메시지");
                Parameter.put("message", "정성을 다하겠습니다.\n한빛의료원입니다.");
                // Builds the TIMEPUSHLOG0101 log request for the posted message; its callbacks
                // only log the reply or the dismiss message.
                ApiRequest apiRequest = new ApiRequest("TIMEPUSHLOG0101", new ActionCallback() {
                    @Override
                    public void onConfirm(String serviceId, String response) {
                        try {
                            GsonBuilder gson = new GsonBuilder();
                            gson.setPrettyPrinting();
                            Logger.json(gson.create().toJson(new JSONObject(response)));
                        } catch (JSONException e1) {
                            Logger.d(e1.toString());
                        }
                    }

                    @Override
                    public void onDismiss(String serviceId, String message) {
                        Logger.d(message);
                    }
                }, context);
                apiRequest.setShowLoading(false);
                apiRequest.setParams(Parameter);
            } else {
                result = false;
            }
            // Runs whether or not the notification was posted.
            if (loggedIn) {
                if (timelineData != null)
                    for (int i = 0; i < timelineData.length(); i++) {
                        GsonBuilder gson = new GsonBuilder();
                        gson.setPrettyPrinting();
                        Logger.e(gson.create().toJson(timelineData));
                        try {
                            JSONObject jsonObject = timelineData.getJSONObject(i);
                            String apntDt = jsonObject.getString("apntDt");
                            if ((apntDt != null) && (!apntDt.equals(""))) {
                                // Characters 8–9 of yyyyMMddHHmmss are the hour; an hour of "00"
                                // is rewritten to 08. For example, "yyyyMMdd000000" becomes
                                // "yyyyMMdd080000" before parsing.
                                if (apntDt.substring(8, 10).equals("00"))
                                    apntDt = apntDt.substring(0, 8) + "08" + apntDt.substring(10);
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                                // The request code is the HHmmss part as a number: 09:30:00 gives
                                // 93000. Two entries with the same time of day get the same code,
                                // and the later scheduleAlarm cancels the earlier alarm.
                                int requestCode = Integer.parseInt(apntDt.substring(8));
                                Calendar cal = Calendar.getInstance();
                                Date d2 = simpleDateFormat.parse(apntDt);
                                cal.setTime(d2);
                                // The reminder time is 10 minutes before the appointment: an 08:00
                                // slot gives 07:50. Only times still in the future are scheduled.
                                cal.add(Calendar.MINUTE, -10);
                                if (new Date().getTime() < cal.getTimeInMillis()) {
                                    // The KEY extra is the apntDt as received, before the 00→08
                                    // rewrite.
                                    scheduleAlarm(context, requestCode, cal.getTimeInMillis(), jsonObject.getString("apntDt"));
                                }
                            }
                        } catch (ParseException | JSONException e1) {
                            Logger.d(e1.toString());
                        }
                    }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Cancels the alarm scheduled under pendingCode. An intent for the same receiver and the same
     * request code matches the scheduled one even though it lacks the KEY extra, because extras
     * are not part of PendingIntent matching.
     */
    static public void cancelAlarm(Context context, int pendingCode) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT plus the explicit cancel below also removes the PendingIntent
        // itself, not only the alarm.
        PendingIntent pendingIntent =  PendingIntent.getBroadcast(context , pendingCode,  new Intent(context, TimeChangeBroadcastReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Called from onDestroy to empty the app cache directory. The directory itself stays, and any
     * failure, including a null listing, is caught and ignored.
     */
    private void clearCache(){
        File dir = this.getCacheDir();
        if (dir == null) {
            return;
        }
        // listFiles returns null when the directory cannot be read; the loop's
        // NullPointerException is then swallowed by the catch below.
        File[] fileList = dir.listFiles();
        try  {
            for (int i = 0; i < fileList.length; i++)  {
                if (fileList[i].isDirectory()) {
                    deleteRecursively(fileList[i]);
                }
                else {
                    fileList[i].delete();
                }
            }
        }  catch (Exception e) {}
    }

    /**
     * Deletes the files inside dir and recurses into subdirectories, but never calls delete on a
     * directory, so the folder tree stays in place, emptied of files.
     */
    private void deleteRecursively(File dir){
        if (dir == null) {
            return;
        }
        File[] fileList = dir.listFiles();
        try  {
            for (int i = 0; i < fileList.length; i++)  {
                if (fileList[i].isDirectory()) {
                    deleteRecursively(fileList[i]);
                }
                else {
                    fileList[i].delete();
                }
            }
        }  catch (Exception e) {}
    }

    /**
     * Reads mccnCd and mcdpCd from the query of the parked gfMapView URL and asks the beacon
     * scanner to show that ward. If the scanner reports failure, a toast says no location
     * information is available.
     */
    private void showLocationInfo() {
        if (this.pendingMessage == null) {
            return;
        }
        // Without a '?', indexOf gives -1, and the whole string is parsed as the query.
        String str = this.pendingMessage.substring(this.pendingMessage.indexOf("?") + 1);
        String[] paramStrArray = str.split("&");
        Map<String, String> params = new HashMap<>();
        for (String item : paramStrArray) {
            // Pairs without a value after '=' are dropped and values are not URL-decoded. For
            // example, "?mccnCd=A&mcdpCd=B&x" gives {mccnCd=A, mcdpCd=B}; a missing key passes
            // null to the scanner.
            String[] keyValueArray = item.split("=");
            if (keyValueArray.length > 1) {
                params.put(keyValueArray[0], keyValueArray[1]);
            }
        }
        String mccnCd = params.get("mccnCd");
        String mcdpCd = params.get("mcdpCd");

        if(!MainActivity.beaconScanner.showWardLocation(mccnCd,mcdpCd)){
            Toast.makeText(this, "위치 정보가 없습니다.", Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasLocationPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    // True when a mobile network exists and Wi-Fi or WiMAX is connected.
    public static boolean hasMobileAndWifiConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wimaxInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        // A missing WiMAX network counts as not connected, so the result rests on the mobile
        // network being present and Wi‑Fi being connected.
        boolean wimaxConnected = wimaxInfo != null ? wimaxInfo.isConnected() : false;
        return mobileInfo != null && (wimaxConnected || wifiInfo.isConnected());
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Reports the payment app's one-time code to the page by calling paymentOTC('true', code); the
     * code is placed between single quotes in the script.
     */
    private void callPaymentOtc(final String otc) {
        webView.loadUrl("javascript:paymentOTC('true', '" + otc + "')");
    }

    private void callPaymentCancel() {
        webView.loadUrl("javascript:paymentOTC('false', '')");
    }

    /**
     * Hands the back action to the page's gfLayerProcCnt. The native side acts on a gfLayerProcCnt
     * command of the same name with the values 1, 2 and 3 in handleUrlScheme.
     */
    private void reloadWebLayer(){

        webView.loadUrl("javascript:gfLayerProcCnt()");

    }

    private void reloadWebLayerOnBack(){

        webView.loadUrl("javascript:gfLayerProcCnt()");

    }

    /**
     * Consent button of the map flow. It saves consent, then either restarts scanning and shows
     * the location after one second, or asks for the permission under code 1243. The dialog is
     * closed in both cases.
     */
    private void onBeaconAgreed(boolean hasPermission, PermissionDialog permissionDialog, View view) {
        LoginHelper.putCommonPref(this, "BEACON", "Y");
        if (hasPermission) {
            ActivityHolder.getInstance().getActivity().restartBeaconScan();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLocationInfo();
                }
            }, 1000L);
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1243);
        }
        permissionDialog.dismiss();
    }

    /**
     * Saves the refusal. pendingMessage is kept, and the flow only starts again on a new gfMapView
     * command.
     */
    private void onBeaconRefused(PermissionDialog permissionDialog, View view) {
        LoginHelper.putCommonPref(this, "BEACON", "N");
        permissionDialog.dismiss();
    }

    private void onBeaconRefusedOnFlow(PermissionDialog permissionDialog, View view) {
        LoginHelper.putCommonPref(this, "BEACON", "N");
        permissionDialog.dismiss();
    }

    /**
     * Consent button of the place-check flow. It matches onBeaconAgreed but ends in
     * respondPlaceCheck and uses permission code 1241.
     */
    private void onBeaconAgreedOnFlow(boolean hasPermission, PermissionDialog permissionDialog, View view) {
        LoginHelper.putCommonPref(this, "BEACON", "Y");
        if (hasPermission) {
            ActivityHolder.getInstance().getActivity().restartBeaconScan();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        respondPlaceCheck();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }, 1000L);
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1241);
        }
        permissionDialog.dismiss();
    }

    /**
     * Passes a JSON reply into the page's handlerForAppCall. The text goes between single quotes,
     * which JSONObject.toString output fits because it uses double quotes.
     */
    private void callHandlerForAppCall(String message) {
        webView.loadUrl("javascript:handlerForAppCall('" + message + "')");
    }

    /**
     * Same call as callHandlerForAppCall, used by the gfRcvPlaceChk command path.
     */
    private void sendPlaceCheckToWeb(String message) {
        webView.loadUrl("javascript:handlerForAppCall('" + message + "')");
    }

    private void hideProgressLater() {
        this.progressLayout.setVisibility(View.GONE);
    }

    private void loadUrlDirect(String url) {
        webView.loadUrl(url);
    }

    /**
     * Joins every run of at least four digits that directly follows key= in query.
     * "socialId=123456" gives "123456" and "socialId=12" gives "". The key goes into the regex as
     * it is, so any regex characters in it keep their meaning.
     */
    String extractSocialId(String query, String key) {
        StringBuffer buffer = new StringBuffer();
        if (query != null) {
            // {4,} keeps shorter digit runs out of the result.
            Pattern pattern = Pattern.compile(key + "=" + "([0-9]{4,})");
            Matcher matcher = pattern.matcher(query);
            while (matcher.find()) buffer.append(matcher.group(1));
        }
        return buffer.toString();
    }

    /**
     * Opens the external card app's add-card link, or shows the install dialog when that app is
     * missing. The partner id, merchant code and VAN id each get the current time appended before
     * encryption. The h value is a SHA-256 of the partner code and the bare partner id, without
     * the time.
     */
    public void openCardAddApp() {
        if (this.appHelper.isAppInstalled()) {


            String partner_pid = LoginHelper.getPref(this,"PID");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);


            String time = "" + AppHelper.currentTimeString();
            String partner_pid_time = partner_pid + time ;

            String merchant_cd = "" + "YOUR_MERCHANT_CODE" + time;
            String van_id = "" + "YOUR_VAN_ID" + time;

            String partnerPIDEnc = "";
            String partnerVANIDEnc = "";
            String partnerMerchantIDEnc = "";
            // If one encryption throws, that value and the ones after it stay "", and the link is
            // still opened with those empty fields.
            try{
                partnerPIDEnc = AppHelper.encryptUrl(partner_pid_time, "YOUR_ENCRYPTION_KEY");
                partnerMerchantIDEnc = AppHelper.encryptUrl(merchant_cd, "YOUR_ENCRYPTION_KEY");
                partnerVANIDEnc = AppHelper.encryptUrl(van_id, "YOUR_ENCRYPTION_KEY");


            }catch(Exception e){
                Logger.d(e.toString());
            }

            // Colour parameters from getPartnerParams are appended last.
            String data = "niceappcard://payadd?partner_cd=" + "YOUR_PARTNER_CODE" + "&partner_id=" + partnerPIDEnc + "&van_id=" + partnerVANIDEnc + "&" + "merchant_cd=" + partnerMerchantIDEnc
                    + "&h=" + AppHelper.sha256Hex("YOUR_PARTNER_CODE" + partner_pid)
                    +getPartnerParams()
                    ;

            intent.setData(Uri.parse(data));
            startActivity(intent);

        } else {
            this.appHelper.showInstallDialog(this);
        }
    }

    /**
     * Builds the same kind of link as openCardAddApp, but for payment: pay_order=A and payPrice
     * carries addParam, the raw query text of the gfPayment command.
     */
    public void openPaymentApp(String addParam) {
        if (this.appHelper.isAppInstalled()) {


            String partner_pid = LoginHelper.getPref(this,"PID");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);


            String time = "" + AppHelper.currentTimeString();
            String partner_pid_time = partner_pid + time ;

            String merchant_cd = "" + "YOUR_MERCHANT_CODE" + time;
            String van_id = "" + "YOUR_VAN_ID" + time;

            String partnerPIDEnc = "";
            String partnerVANIDEnc = "";
            String partnerMerchantIDEnc = "";
            try{
                partnerPIDEnc = AppHelper.encryptUrl(partner_pid_time, "YOUR_ENCRYPTION_KEY");
                partnerMerchantIDEnc = AppHelper.encryptUrl(merchant_cd, "YOUR_ENCRYPTION_KEY");
                partnerVANIDEnc = AppHelper.encryptUrl(van_id, "YOUR_ENCRYPTION_KEY");


            }catch(Exception e){
                Logger.d(e.toString());
            }

            String data = "niceappcard://payment?partner_cd=" + "YOUR_PARTNER_CODE" + "&partner_id=" + partnerPIDEnc + "&van_id=" + partnerVANIDEnc + "&" + "merchant_cd=" + partnerMerchantIDEnc
                    + "&pay_order=A"+ "&payPrice=" + addParam
                    + "&h=" + AppHelper.sha256Hex("YOUR_PARTNER_CODE" + partner_pid)
                    +getPartnerParams()
                    ;

            intent.setData(Uri.parse(data));
            // Request code 0 returns the result in the else branch of onActivityResult, which
            // reads the "OTC" extra or reports a cancel to the page.
            startActivityForResult(intent, 0);

        } else {
            this.appHelper.showInstallDialog(this);

        }
    }

    /**
     * Builds the "param" header sent with page loads: device id, token, package, social login
     * values, the tutorial flag and whether timeline data exists. loadPage calls it once after
     * setUI, and the login result calls it again so the header carries the new token.
     */
    @Override
    protected void onContentReady() {
        if (this.doongLayout != null) this.doongLayout.setWebView(this.webView);
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject jHeader = new JSONObject();
        try {
            jHeader.put("DEVICE_ID", android_id);
            jHeader.put("TOKEN_ID", LoginHelper.getPref(this, "TOKEN_ID"));
            jHeader.put("APPL_PKG_NM", getPackageName());
            jHeader.put("SOCIAL_ID", LoginHelper.getCommonPref(this, "socialId"));
            jHeader.put("SOCIAL_GB", LoginHelper.getCommonPref(this, "loginGb"));
            // WEB_TITORIAL_YN defaults to true and is sent as "Y"; the tutorialYnFn command sets
            // it to false once the page reports "Y".
            jHeader.put("tutorialYn", LoginHelper.getBooleanPref(this, "WEB_TITORIAL_YN", true) ? "Y" : "N");
            // Captured at build time, so dataYn does not follow later changes to timelineData
            // until this runs again.
            jHeader.put("dataYn", timelineData == null || timelineData.length() == 0 ? "N" : "Y");
        } catch (JSONException e) {
            Logger.d(e.toString());
        }
        extraHeaders = new HashMap<String, String>();
        // The whole JSON travels as one header value under the key "param".
        extraHeaders.put("param", jHeader.toString());
    }

    /**
     * Builds the rcvPlaceChk reply. returnCd is "B" when Bluetooth is off, "C" when there is no
     * scanner or no current beacon, "Y" when a beacon is detected and its ward matches, and "N"
     * otherwise. JSON errors are logged, and whatever was built so far is returned.
     */
    public String buildPlaceCheckJson(String mccnCd, String mcdpCd) {
        JSONObject jsonObject = new JSONObject();
        try {
             // This check comes first, so with Bluetooth off the reply is "B" even if a scanner
             // exists.
             if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                 jsonObject.put("type", "rcvPlaceChk");
                 JSONObject jsonObject1 = new JSONObject();
                 jsonObject1.put("returnCd", "B");
                 jsonObject.put("data", jsonObject1);
             } else if( MainActivity.beaconScanner != null){

                 // The requested ward name comes from the department codes; a null name becomes ""
                 // so the comparison below cannot match it.
                 Beacon beacon = MainActivity.beaconScanner.getCurrentWard();
                 String remote_ward_id = MainActivity.beaconScanner.getWardName(mccnCd, mcdpCd);
                 if (remote_ward_id == null) {
                     remote_ward_id = "";
                 }
                 if (beacon != null) {
                     JSONObject json = new JSONObject();
                     jsonObject.put("type", "rcvPlaceChk");
                     json.put("major", (beacon.getMajor()+""));
                     json.put("minor", beacon.getMinor());

                     String beacon_id = beacon.getMajor()+"";
                     // The ward matches when the first character of the beacon's major number
                     // equals the ward name. A major of 3012 gives "3", which matches a ward name
                     // of "3" and gives "Y" with ptptCd "3".
                     if (MainActivity.beaconScanner.isBeaconDetected() && remote_ward_id.equals(beacon_id.substring(0,1))) {
                         json.put("returnCd", "Y");
                         json.put("returnMsg", "성공!");
                         json.put("ptptCd", remote_ward_id);
                     } else {
                         jsonObject.put("type", "rcvPlaceChk");
                         json.put("returnCd", "N");
                         json.put("ptptCd", remote_ward_id);
                     }
                     jsonObject.put("data", json);
                 } else {
                     // The scanner exists but has no current ward beacon.
                     jsonObject.put("type", "rcvPlaceChk");
                     JSONObject jsonObject1 = new JSONObject();
                     jsonObject1.put("returnCd", "C");
                     jsonObject.put("data", jsonObject1);
                 }
             }
             else{
                 jsonObject.put("type", "rcvPlaceChk");
                 JSONObject jsonObject1 = new JSONObject();
                 jsonObject1.put("returnCd", "C");
                 jsonObject.put("data", jsonObject1);
             }

        } catch (JSONException e) {
            Logger.d(e.toString());
        }
        return jsonObject.toString();
    }

    /**
     * Shared by both shouldOverrideUrlLoading overloads, so it decides every navigation the page
     * starts. true means the app handled it. false lets the WebView go on; some branches also
     * start an app or load a URL before returning false.
     */
    public boolean handleUrlScheme(WebView view, String url){
        Intent intent = null;
        Logger.e(url);
        if ((url != null) && url.startsWith("smc://") && resumed){
            // Shares the "text" query value through a plain-text send chooser; the "tel" value is
            // read but not used by the chooser.
            if (url.indexOf("gfParentPayment") > 0) {

                Uri uri = Uri.parse(url);
                String smsNumber = com.annimon.stream.Optional.ofNullable(uri.getQueryParameter("tel")).orElse("");
                String smsText = com.annimon.stream.Optional.ofNullable(uri.getQueryParameter("text")).orElse("");

                List<Intent> sendIntentLists = new ArrayList<>();
                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, smsText);
                whatsappIntent.setType("text/plain");
                if (whatsappIntent.resolveActivity(getPackageManager()) != null){
                    sendIntentLists.add(whatsappIntent);
                }
                Intent chooserIntent = Intent.createChooser(sendIntentLists.remove(0) ,"작업선택");
                Parcelable[] extraIntents = sendIntentLists.toArray(new Parcelable[0]);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                startActivity(chooserIntent);
                return true;
            }
            if (url.indexOf("gfAppMenu") > 0) {
                headerLayout.openMenu();
                return true;
            }
            if (url.indexOf("gfHistoryGoBack") > 0) {
                onBackPressed();
                return true;
            }
            if (url.indexOf("gfHome") > 0) {
                Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent2);
                finish();
                return true;
            }
            // Confirms before exiting. The message depends on AUTO_LOGIN and on whether a token
            // exists. Confirming finishes every activity in the task and ends the process.
            if (url.indexOf("gfEnd") > 0){
                final CustomDialog dialog = new CustomDialog(this, 1, new DialogActionListener() {

                    @Override
                    public void onConfirm(Dialog dialog, int which) {
                        dialog.dismiss();
                        androidx.core.app.ActivityCompat.finishAffinity(UserMainActivity.this);
                        System.exit(0);
                    }

                    @Override
                    public void onExtraAction(Dialog dialog, int which) {

                    }

                    @Override
                    public void onCancel(Dialog dialog, int which) {
                        dialog.dismiss();
                    }

                });
                String message;
                if (LoginHelper.getBooleanPref(this, "AUTO_LOGIN", false)) {
                    message = "앱을 종료하시겠습니까?\n(앱 종료시에도 로그인이 유지됩니다.)";
                } else {
                    if (!LoginHelper.getPref(this, "TOKEN_ID").equals("")) {
                        message = "앱을 종료하시겠습니까?\n(로그아웃 됩니다.)";
                    } else {
                        message = "앱을 종료하시겠습니까?";
                    }
                }
                dialog.setMessage(message);
                dialog.setLayoutType(2);
                dialog.setButtonTexts("확인", "취소", null);
                dialog.show();
                return true;
            }
            // This branch and gfLayerProcCnt?3 are the only ones that fill intent and reach the
            // shared startActivity after the chain. With timeline data they bring the newpage0101
            // screen to the front; without it they go to MainActivity and close this screen.
            if (url.indexOf("gfWebViewLoad") > 0) {
                if ((timelineData != null) && (timelineData.length() > 0)){
                    intent = new Intent(this, UserMainActivity.class);
                    intent.putExtra("HClass", "newpage0101");
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                else {
                    Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent2);
                    finish();
                    return true;
                }
            }
            else if (url.indexOf("gfAsWebView") > 0 && url.indexOf("?") > 0) {

                // Everything after the first '?' is the target. For example,
                // "gfAsWebView?ehtdzz&k=v" opens ehtdzz0201 with Param "k=v".
                String Parameter = url.substring(url.indexOf("?") + 1);
                if (Parameter.indexOf("mpmicr0101") > -1) {
                    intent = new Intent(this, WebActivity.class);
                    intent.putExtra("HClass", "mpmicr0101");
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else if(Parameter.indexOf("ehtdzz") > -1){

                    // With no '&', indexOf gives -1, so Param becomes the whole target text.
                    String Param = Parameter.substring(Parameter.indexOf("&") + 1);
                    intent = new Intent(this, UserMainActivity.class);
                    intent.putExtra("HClass", "ehtdzz0201");
                    intent.putExtra("Param", Param);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                else {
                    intent = new Intent(this, WebActivity.class);
                    intent.putExtra("HClass", Parameter);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                startActivity(intent);
                return true;
            }
            else if (url.indexOf("gfPayment") > 0 && url.indexOf("?") > 0) {
                try {
                    // When a mobile network is present and Wi‑Fi is connected, Wi‑Fi is switched
                    // off. wifiTurnedOff is set, a progress view shows for five seconds, and the
                    // payment app opens at once without the tap debounce.
                    if (hasMobileAndWifiConnection(getApplicationContext())) {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(false);
                        }

                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                        // Lets gfWiFiOn know that Wi‑Fi was switched off here and may be switched
                        // back on.
                        wifiTurnedOff = true;
                        progressLayout.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }, 5000L);
                        String param = url.substring(url.indexOf("?") + 1);
                        openPaymentApp(param);
                        new Timer();
                        new Date().getTime();
                        return true;
                    }
                    // Normal path, debounced: a launch only happens when at least 3000 ms have
                    // passed since the last one. Taps at 10000 and 11500 ms open once; a tap at
                    // 13000 ms opens again.
                    String param = url.substring(url.indexOf("?") + 1);
                    long now = new Date().getTime();
                    if((now - 3000L) >= lastClickTime){
                        lastClickTime = now;
                        openPaymentApp(param);
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                    return true;
                } catch (Exception e1) {
                    // Any exception in the Wi‑Fi path falls back to the same debounced launch, so
                    // the page still gets a payment attempt.
                    String param = url.substring(url.indexOf("?") + 1);
                    long now = new Date().getTime();
                    if((now - 3000L) >= lastClickTime){
                        lastClickTime = now;
                        openPaymentApp(param);
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            }
            else if (url.indexOf("gfRcvPlaceChk") > 0 && url.indexOf("?") > 0) {
                // Answers a place check right away from the URL's query values, without the
                // consent and permission gate that the postMessage path goes through. Values are
                // not URL-decoded.
                final String[] couplets = url.substring(url.indexOf("?") + 1).split("&");
                Map<String, String> params = new HashMap<>();
                for (String s : couplets) {
                    String[] args = s.split("=");
                    if (args.length > 1) {
                        params.put(args[0], args[1]);
                    }
                }

                String mccnCd = params.get("mccnCd");
                String mcdpCd = params.get("mcdpCd");
                final String jsonStr = buildPlaceCheckJson(mccnCd, mcdpCd);
                runOnUiThread(
                        () -> {
                            sendPlaceCheckToWeb(jsonStr);
                        });
                return true;
            } else if (url.indexOf("gfMapView") > 0 && url.indexOf("?") > 0) {
                // The whole URL is passed on and parked in pendingMessage for the consent and
                // permission steps.
                openMapView(url);
                return true;
            }
            else if (url.indexOf("gfAddCard") > 0 ) {
                openCardAddApp();
                return true;
            }
            else if (url.indexOf("gfLayerProcCnt") > 0) {
                // Text after '?' picks the action: "1" reloads, "2" goes back or closes the screen
                // at the start of history, "3" routes like gfWebViewLoad, and anything else,
                // including a URL without '?', is ignored.
                String param = url.substring(url.indexOf("?") + 1);
                if (param.equals("1")) {
                    if (webView != null) {
                        webView.reload();
                    }
                    return true;
                } else if (param.equals("2")) {

                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else
                        this.finish();
                    return true;
                } else if (param.equals("3")) {
                    // Fills intent and falls through to the shared startActivity after the chain.
                    if ((timelineData != null) && (timelineData.length() > 0)){
                        intent = new Intent(this, UserMainActivity.class);
                        intent.putExtra("HClass", "newpage0101");
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                    else{
                        Intent intent2  = new Intent(getApplicationContext(), MainActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent2);
                        finish();
                        return true;
                    }
                } else {
                    return true;
                }
            }
            else if (url.indexOf("gfAppHomeLiveOn") > 0) {
                String param = url.substring(url.indexOf("?") + 1);

                // "0" is ignored; any other value returns to MainActivity with CLEAR_TOP |
                // SINGLE_TOP and closes this screen.
                if(param != null && param.equals("0")){
                    return true;
                }
                else {
                    Intent intent2 = new Intent(this, MainActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent2);
                }
                finish();
                return true;
            }

            else if (url.indexOf("gfRealNameCheck") > 0) {
                // Text after '?' is saved as PID; without a '?' the whole URL would be saved. The
                // caller gets RESULT_OK with afterHClass, so it can continue where login was
                // needed.
                String param = url.substring(url.indexOf("?") + 1);
                if (TextUtils.isEmpty(param)) {
                    return true;
                }
                LoginHelper.putPref(this, "PID", param);

                Intent newintent = getIntent();
                newintent.putExtra("afterHClass", afterHClassName);
                setResult(RESULT_OK, newintent);
                finish();
                return true;
            }else if (url.indexOf("gfWebViewHide") > 0) {
                progressLayout.setVisibility(View.GONE);
                return true;
            }else if (url.indexOf("gfWebViewShow") > 0) {
                progressLayout.setVisibility(View.VISIBLE);
                // The progress view is hidden after 10 seconds unless something hides it sooner.
                new Handler().postDelayed(() -> hideProgressLater(), 10000L);
                return true;
            }else if (url.indexOf("gfWiFiOn") > 0) {
                progressLayout.setVisibility(View.GONE);
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Wi‑Fi comes back on only if it is off now and this screen turned it off for a
                // payment.
                if(!wifiManager.isWifiEnabled() && wifiTurnedOff)
                    wifiManager.setWifiEnabled(true);
                return true;
            }


            else if (url.indexOf("tutorialYnFn") > 0) {
                // The page's "Y" stores false, and any other value stores true. False makes later
                // headers send tutorialYn "N" and makes onPageFinished call mfWmClose.
                String tutorialYn = url.substring(url.indexOf("?") + 1);
                if (tutorialYn.equals("Y")) {
                    LoginHelper.putCommonBoolean(getApplicationContext(), "WEB_TITORIAL_YN", false);
                } else {
                    LoginHelper.putCommonBoolean(getApplicationContext(), "WEB_TITORIAL_YN", true);
                }
                return true;
            }
            else {
                return true;
            }
            //실제 인텐트 실행.
            startActivity(intent);
            return true;
        }
        else if (!(url == null || url == "ansimclick.hyundiacard.com" || (!url.contains("http://market.android.com") && !url.contains("vguard") && !url.contains("droidxantivirus") && !url.contains("smhyundaiansimclick://") && !url.contains("smshinhanansimclick://") && !url.contains("smshinhancardusim://") && !url.contains("smartwall://") && !url.contains("appfree://") && !url.contains("market://") && !url.contains("v3mobile") && !url.endsWith(".apk") && !url.contains("tel:") && !url.contains("ansimclick") && !url.contains("ispmobile") && !url.contains("shinsegaeeasypayment") && !url.contains("cloudpay") && !url.contains("kb-acp") && !url.contains("lottecard") && !url.contains("moasign") && !url.contains("paycard") && !url.contains("http://m.ahnlab.com/kr/site/download")))) {
            try {
                // URI_INTENT_SCHEME turns intent: URLs into the intent they describe; other URLs
                // give a plain intent carrying the URL as data.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);//만들어진 스킴으로 인텐트 생성
                if (url.startsWith("intent")) {
                    // No app can handle the intent: if it names a package, the market search for
                    // that package opens instead.
                    if (getPackageManager().resolveActivity(intent, 0) == null) {
                        //설치된 패키지 맵에서 존재여부 확인 - 실행시킬 수 있는 앱이 있는지 확인
                        String packagename = intent.getPackage();
                        if (packagename != null) {
                            Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                            //없다면 마켓에서 검색
                            startActivity(marketIntent);
                            return true;
                        }
                    }
                    // An app exists, but only the intent's data URI is viewed again; the parsed
                    // component and extras are not used.
                    Uri uri = Uri.parse(intent.getDataString());
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent2); //인텐트 실행.
                    return true;
                }
                // Non-intent app links open with ACTION_VIEW, and control then reaches the final
                // return false.
                Uri uri = Uri.parse(url);
                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent2); //인텐트 실행.
            } catch (URISyntaxException | ActivityNotFoundException e) {
                // A bad URI or a missing handler returns false, so the WebView tries the URL
                // itself.
                Logger.d(e.toString());
                return false;
            }
        }


        else if (Uri.parse(url).getScheme().equals("sms")) {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse(url));
            startActivity(smsIntent);
            return true;
        } else if (Uri.parse(url).getScheme().equals("market")) { //마켓 구분
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(url));
            startActivity(marketIntent);
            return true;
        }

        //tel로 걸기
        else if (url.startsWith("tel")) {
            Intent intent2 = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent2);
            return true;
        } else if (url.startsWith("mailto")) {
            try {
                // The URL is decoded first, so the parts below are cut from decoded text; if
                // decoding fails, the raw URL is used.
                String query = url;
                try {
                    query = URLDecoder.decode(url, "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                // Needs the order mailto:to?subject=..&body=... "mailto:box?subject=Hi&body=Text"
                // gives address "box", subject "Hi" and body "Text". A missing part throws, the
                // empty catch swallows it, and the link is still consumed.
                String toEmail = query.substring(7, query.indexOf("?"));
                String title = query.substring(query.indexOf("subject=") + 8, query.indexOf("&body="));
                String text = query.substring(query.indexOf("&body=") + 6);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);


                // The type set last wins, so the chooser looks for mail apps using message/rfc822.
                emailIntent.setType("message/rfc822");
                startActivity(emailIntent);
            } catch (Exception e2) {

            }
            return true;
        } else if (url.indexOf("protect.do") > 0) {
            // Known site pages open as fixed WebActivity menu codes instead of loading here.
            Intent intent3 = new Intent(getApplicationContext(), WebActivity.class);
            intent3.putExtra("HClass", "pizzzz0101");

            startActivity(intent3);
            return true;
        } else if (url.indexOf("agreement.do") > 0) {
            Intent intent3 = new Intent(getApplicationContext(), WebActivity.class);
            intent3.putExtra("HClass", "pizzzz0201");
            startActivity(intent3);
            return true;
        } else if (url.indexOf("right.do") > 0) {
            Intent intent3 = new Intent(getApplicationContext(), WebActivity.class);
            intent3.putExtra("HClass", "pizzzz0301");
            startActivity(intent3);
            return true;
        }
        else if ( url.indexOf("/m/info/guide/m_hmain.do") > 0) {
            Intent intent3 = new Intent(getApplicationContext(), WebActivity.class);
            intent3.putExtra("HClass", "piflzz0102");
            startActivity(intent3);
            return true;
        }else if ( url.indexOf("contentsView.do?VIEW_CODE=PARKING") > 0) {
            Intent intent3 = new Intent(getApplicationContext(), WebActivity.class);
            intent3.putExtra("HClass", "pipizz0101");
            startActivity(intent3);
            return true;
        }
        else if ( url.indexOf("contentsView.do?VIEW_CODE=LOCATION") > 0) {
            Intent intent3 = new Intent(getApplicationContext(), WebActivity.class);
            intent3.putExtra("HClass", "piflzz0101");
            startActivity(intent3);
            return true;
        }
        else if(url.indexOf("contentsView.do?view_code=MAJOR-NUMBER") > 0){
            Intent intent3 = new Intent(getApplicationContext(), WebActivity.class);
            intent3.putExtra("HClass", "pitnzz0101");
            startActivity(intent3);
            return true;
        }
        else if (url.indexOf("sboard.do") > 0) {
            // Opens the board URL in RotateWebActivity with a header JSON like onContentReady's
            // but without the tutorial and data flags.
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            JSONObject jHeader = new JSONObject();
            try {
                jHeader.put("DEVICE_ID", android_id);
                jHeader.put("TOKEN_ID", LoginHelper.getPref(getApplicationContext(), "TOKEN_ID"));
                jHeader.put("APPL_PKG_NM", getPackageName());
                jHeader.put("SOCIAL_ID", LoginHelper.getCommonPref(getApplicationContext(), "socialId"));
                jHeader.put("SOCIAL_GB", LoginHelper.getCommonPref(getApplicationContext(), "loginGb"));

            } catch (JSONException e) {
                Logger.d(e.toString());
            }
            final Map<String, String> extraHeader = new HashMap<String, String>();

            extraHeader.put("param", jHeader.toString());

            Intent intent3 = new Intent(getApplicationContext(), RotateWebActivity.class);
            intent3.putExtra("SOCIAL", url);
            intent3.putExtra("TYPE"  , "");
            intent3.putExtra("HEADER", jHeader.toString());
            startActivity(intent3);
            return true;
        } else if (url.startsWith("about:blank")) {
            // about:blank loads are swallowed.
            return true;
        } else if (view.canGoBack()) {
            view.loadUrl(url);
            return true;
        } else if (url.startsWith("intent://")) {
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Only let web content reach browsable targets
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    view.getContext().startActivity(intent);
                }
            } catch (URISyntaxException e1) {
                Logger.d(e1.toString());
            } catch (ActivityNotFoundException e2) {
                // If nothing handles the link, the store's app page for the named package opens;
                // without a package nothing happens. This branch then reaches return false.
                String packageName = intent.getPackage();

                if (packageName != null && !packageName.equals("")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        } else if (url.startsWith("https://play.google.com/store/apps/details?id=")
                || url.startsWith("market://detail?id=")) {
            // Store links of either form are rewritten to the store's web details URL, keeping
            // only the id value.
            Uri uri = Uri.parse(url);
            String packageName = uri.getQueryParameter("id");
            if (packageName != null && !packageName.equals("")) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            return true;
        }
        else if (url.indexOf("nopayment02_list.do") > 0) {
            // This list page is loaded 400 ms later, and the method then returns false.
            new Handler().postDelayed(() -> loadUrlDirect(url), 400L);
        } else {
            // Any other URL is loaded again by hand before returning false.
            webView.loadUrl(url);
        }
        return false;
    }


    /**
     * Same match rule as the "Y" case of buildPlaceCheckJson: a detected beacon whose major number
     * starts with the requested ward name. onPageFinished uses it to skip the first-visit popup
     * when the user is already in the right ward.
     */
    public boolean isPlaceMatched(String mccnCd, String mcdpCd) {

        boolean result = false;
        if (MainActivity.beaconScanner != null) {
            Beacon beacon = MainActivity.beaconScanner.getCurrentWard();
            String remote_ward_id = MainActivity.beaconScanner.getWardName(mccnCd, mcdpCd);

            if (beacon != null &&  remote_ward_id.equals((""+beacon.getMajor()).substring(0,1)) && MainActivity.beaconScanner.isBeaconDetected()) {
                result = true;
            }
        }
        return  result;
    }


    /**
     * Downloads the PDF at downloadUrl into the public Downloads folder after a confirmation
     * dialog. Without storage permission, it asks under code 1242, and a grant calls this method
     * again.
     */
    public void downloadPdf() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1242);
        } else {
            // 다운로드 허용됨
            try {
                // The first letter of the last path segment selects the document label (A to D);
                // any other letter shows an error toast and stops.
                String fileName = this.downloadUrl.substring(this.downloadUrl.lastIndexOf('/') + 1);
                final String[] dFileName = new String[1];
                // A one-element array lets the dialog lambdas change the name after this method
                // returns.
                if (fileName.startsWith("A")) {
                    dFileName[0] = "진료비납입확인서";
                } else if (fileName.startsWith("B")) {
                    dFileName[0] = "진료비세부내역서";
                } else if (fileName.startsWith("C")) {
                    dFileName[0] = "진료비영수증";
                } else if (fileName.startsWith("D")) {
                    dFileName[0] = "장애인증명서";
                } else {
                    Toast.makeText(this, "파일명에 오류가 발생 했습니다 지속적으로 발생시 관리자에게 문의 부탁 드립니다.", Toast.LENGTH_LONG).show();
                    dFileName[0] = "";
                    return;
                }
                Date now = Calendar.getInstance().getTime();
                SimpleDateFormat dateSuffixFormat = new SimpleDateFormat("_yyyyMMdd", Locale.getDefault());
                String dateSuffix = dateSuffixFormat.format(now);
                // The final name is the label, an underscore and today's yyyyMMdd, a fixed suffix
                // about the open password, and ".pdf".
                dFileName[0] = dFileName[0] + dateSuffix + "(문서열기암호_생년월일6자리).pdf";
                final CustomDialog dialog = new CustomDialog(this, 0, new DialogActionListener() {
                    @Override
                    public void onConfirm(Dialog dialog, int which) {
                        dialog.dismiss();
                        // Queued from a handler post after the dialog closes; the system
                        // DownloadManager then runs the transfer and shows a notification when it
                        // completes.
                        new Handler().post(() -> {
                            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            Uri uri = Uri.parse(downloadUrl);
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            request.setTitle(dFileName[0]);
                            request.setDescription("파일을 다운로드 중입니다.");
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //알림 표시 설정
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dFileName[0]);
                            request.setMimeType("application/pdf");
                            downloadManager.enqueue(request);
                            Toast.makeText(UserMainActivity.this, "다운로드가 시작되었습니다.\n상단바 또는 다운로드 폴더를 확인해주세요.", Toast.LENGTH_LONG).show();
                            // Clearing the URL makes a new downloadFile call necessary before the
                            // next download.
                            downloadUrl = "";
                            dFileName[0] = "";
                        });
                    }

                    @Override
                    public void onExtraAction(Dialog dialog, int which) {

                    }

                    @Override
                    public void onCancel(Dialog dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setMessage("파일을 다운로드 하시겠습니까?\n\n\"" + dFileName[0] + "\"");
                dialog.setLayoutType(2);
                dialog.setButtonTexts("확인", "취소", null);
                dialog.showDialog(true);
            } catch (Exception e1) {
                Logger.d(e1.toString());
                Toast.makeText(this, "다운로드를 실패하였습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Colour settings appended to both card app links.
     */
    public String getPartnerParams(){
        String result = "&" + "partner_rgb=" + "567CC0" +"&" + "partner_text_rgb=" +"FFFFFF";
        return result;
    }

    // 진료비 결제 앱 스킴 결과
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the login result (1119) and all other results, namely the payment app (0) and
        // the settings screen opened for storage (1242). The progress view is hidden three seconds
        // later in every case.
        super.onActivityResult(requestCode, resultCode, data);
        new Handler().postDelayed(() -> hideProgress(), 3000);

        // Login success marks the home page for reload, lets LoginHelper store the result, and
        // rebuilds the header map with the new token.
        if (requestCode == 1119) {
            if (resultCode == RESULT_OK) {
                needsReload = true;
                LoginHelper.onLoginResult(this, resultCode, data);
                try{
                    // Parsing checks that LOGIN_DATA and userInfo are present; a JSONException is
                    // only logged and the header rebuild still runs.
                    JSONObject jsonObject = new JSONObject(data.getStringExtra("LOGIN_DATA"));
                    JSONObject userInfo = jsonObject.getJSONObject("userInfo");

                }
                catch(JSONException jsonexception){
                    Logger.d(jsonexception.toString());
                }

                onContentReady();
            }
        }else {
            // Any non-login result: OK with an "OTC" extra sends the code to the page, and a
            // cancel calls paymentOTC('false', '').
            if (resultCode == RESULT_OK) {
                String otc = data.getStringExtra("OTC");
                if (otc != null) {
                    runOnUiThread(() -> callPaymentOtc(otc));
                }
            }
            else if (resultCode == RESULT_CANCELED) {
                runOnUiThread(() -> callPaymentCancel());
            }
        }
    }

    /**
     * Back handling in priority order: a pending timeline popup, map pages, the voice layer, blank
     * pages, in-history pages, history list pages, and then the page's own layer handler. Only the
     * first matching rule runs.
     */
    @Override
    public void onBackPressed() {

        // Instead of navigating, today's TIMELINE0101 is requested as type "01". The reply either
        // brings newpage0101 to the front or closes this screen.
        if(timelinePopupPending){
            timelinePopupPending = false;
            String ptno = LoginHelper.getPref(UserMainActivity.this , "PID");
            String ordYmd = new SimpleDateFormat("yyyyMMdd").format(new Date());


            Map<String, Object> parameters = new HashMap<>();
            String trType = "TIMELINE0101";
            timelineType = "01";
            parameters.put("serviceId",trType);
            parameters.put("ordYmd",ordYmd);
            parameters.put("ptno",ptno);
            final ApiRequest apiRequest = new ApiRequest(trType, timelineListener , getApplicationContext());
            apiRequest.setShowLoading(false);
            apiRequest.setParams(parameters);
            return ;
        }
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // Pages from the two map sites simply go back in WebView history.
        if (webView.getUrl() != null && (webView.getUrl().indexOf("map.naver.com") > -1 || webView.getUrl().indexOf("map.daum.net") > -1) ) {
            webView.goBack();
            return;
        }
        if (this.doongLayout != null && this.doongLayout.getDaumVisibility() == View.VISIBLE) {
            this.doongLayout.hideVoiceLayoutOnUiThread();
            return;
        }
        else if (webView.getUrl() != null
                && (webView.getUrl().equals("") || webView.getUrl().startsWith("about:") || webView.getUrl().startsWith("data:") ) ) {
            // An empty, about: or data: page has nothing to return to, so the screen closes.
            this.finish();
        } else if (webView.canGoBack()) {
            // On the payment service page, after paymentKind set "1", back resets the flag and
            // loads the mobile service page instead of leaving.
            if(webView.getUrl().equals("https://kon.kisvan.co.kr/kispay" +  "/OnServicePage.do")
            && LoginHelper.getPref(this , "paymentKind").equals("1")){

                LoginHelper.putPref(this , "paymentKind" , "0");
                webView.loadUrl("https://kon.kisvan.co.kr/kispay" + "/OnMbServicePage.do");
            }
            else {
                // With history, the back step goes to the page's gfLayerProcCnt, and the matching
                // gfLayerProcCnt?2 command performs the actual goBack or finish.
                runOnUiThread(() -> reloadWebLayer());
            }
        } else if (webView.getUrl() != null  && (webView.getUrl().contains("medicalStateReservation.do")
                || webView.getUrl().contains("emergencyMedKnd.do")
                || webView.getUrl().contains("examHistory.do")
                || webView.getUrl().contains("treatHistory.do")
                || webView.getUrl().contains("inqMedChkResult.do")  )) {

            // History list pages close with RESULT_OK and a slide-out animation.
            setResult(RESULT_OK);
            // 액티비티 종료 메소드
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else {
            runOnUiThread(() -> reloadWebLayerOnBack());
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView(R.layout.activity_user_main);
        // Only extras are read here. The WebView and headers are built later by loadPage on the
        // first onResume, once setUI finds headerLayout null.
        launchIntent =getIntent();
        hClass = launchIntent.getStringExtra("HClass");
        launchParam = launchIntent.getStringExtra("Param");
        callbackScript = launchIntent.getStringExtra("CALLBACK");
        String contentKey = launchIntent.getStringExtra("KEY");
        afterHClassName = launchIntent.getStringExtra("afterHClass");
        // Applies the window security setting before any content is shown.
        WindowSecurity.enableSecureWindow(this);
        this.appHelper = new AppHelper(this.getApplicationContext());
        String tokenId = LoginHelper.getPref(this, "TOKEN_ID");
        // Must exist before any timeline request, because loadPage, onBackPressed and JsBridge all
        // pass it to ApiRequest.
        this.timelineListener = new TimelineResponseHandler(getApplicationContext());
        Intent intent = getIntent();
        ptno = intent.getStringExtra("PTNO");
        ordYmd = intent.getStringExtra("ORDYMD");
        callbackScript = intent.getStringExtra("CALLBACK");
        oprtSno = intent.getStringExtra("OPRTSNO");
        // Makes the first loadPage load the home-type URL.
        needsReload = true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the cache directory each time this screen is destroyed.
        clearCache();
    }

    /**
     * Reuses this screen for a new menu target. Menu code, params and popup keys are replaced, and
     * needsReload is set, so the onResume that follows loads the new page.
     */
    @Override
    protected void onNewIntent(Intent paramIntent) {

        launchIntent = paramIntent;
        this.menuCode = paramIntent.getStringExtra("HClass");
        param = paramIntent.getStringExtra("Param");
        callbackScript = paramIntent.getStringExtra("CALLBACK");
        String contentKey = paramIntent.getStringExtra("KEY");
        ptno = paramIntent.getStringExtra("PTNO");
        ordYmd = paramIntent.getStringExtra("ORDYMD");
        oprtSno = paramIntent.getStringExtra("OPRTSNO");
        newIntentReceived = true;
        needsReload = true;
        super.onNewIntent(paramIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Finishes the flows that requested permissions: 1241 for the place check, 1242 for storage
     * and the PDF, 1243 for the map. A denial with no rationale to show ends in the toast at the
     * bottom.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String bluetoothTurnOffMsg = "접수 기능을 이용 하시려면 위치 권한이 필요 합니다. \n 설정 > 권한관리 > 권한 항목에서 [위치]를 허용해 주세요.";
        CustomDialog dialog;
        String message ;
        switch (requestCode) {
            case 1241:
                // A grant restarts scanning. The NullPointerException is ignored when
                // ActivityHolder has no activity. The parked message is answered one second later.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LoginHelper.putCommonPref(this, "LOCATION_PERMISSION", "Y");
                    try {
                        ActivityHolder.getInstance().getActivity().restartBeaconScan();
                    }catch(NullPointerException npe){}
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                respondPlaceCheck();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }, 1000L);
                    return;
                } else {
                    // No rationale after a denial usually means the user chose not to be asked
                    // again, so the toast points to the settings screen; otherwise the method
                    // returns quietly.
                    boolean shouldShowRationale = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if(!shouldShowRationale){
                        message = bluetoothTurnOffMsg;
                        break;
                    }

                    return;
                }

            case 1242: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadPdf();
                    return;
                } else {
                    dialog = new CustomDialog(this, 0, new DialogActionListener() {
                        @Override
                        public void onConfirm(Dialog dialog, int which) {
                            // Opens this app's settings page; the result comes back through
                            // onActivityResult under code 1242.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 1242);
                            dialog.dismiss();
                        }

                        @Override
                        public void onExtraAction(Dialog dialog, int which) {

                        }

                        @Override
                        public void onCancel(Dialog dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    message = "파일 다운로드를 위해 \"저장공간\" 권한이 반드시 필요합니다. 설정에서 권한을 허용해 주세요.";
                    dialog.setMessage(message);
                    dialog.setLayoutType(2);
                    dialog.setButtonTexts("확인", "취소", null);
                    dialog.showDialog(true);
                    return;
                }
            }
            // Map flow: a grant shows the parked location one second after restarting scanning.
            case 1243:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LoginHelper.putCommonPref(this, "LOCATION_PERMISSION", "Y");
                    try {
                        ActivityHolder.getInstance().getActivity().restartBeaconScan();
                    }catch(NullPointerException npe){}
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLocationInfo();
                        }
                    }, 1000L);
                } else {
                    boolean shouldShowRationale = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if(!shouldShowRationale){
                        message = "위치보기 기능을 이용 하시려면 위치 권한이 필요 합니다. \n 설정 > 권한관리 > 권한 항목에서 [위치]를 허용해 주세요.";
                        break;
                    }

                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
        // Reached only through the break statements of a denial.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Closes the screen when logged out, unless hClass is one of the listed pages that work
     * without login. It turns Bluetooth on when beacon consent is "Y" and then loads the page.
     * loadPage still runs after finish() because finish does not return early.
     */
    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();

        String tokenId = LoginHelper.getPref(this, "TOKEN_ID");

        if (LoginHelper.getPref(this, "TOKEN_ID").equals("")) {
            if (this.hClass == null || (!this.hClass.equals("newpopup0101")
                    && !this.hClass.equals("newpopup0102")
                    && !this.hClass.equals("newpage0110")
                    && !this.hClass.equals("newpage0newpage0999999")
                    && !this.hClass.equals("newpage0200"))) {
                this.finish();
            }
        }
        // Beacon consent alone is enough to switch Bluetooth on, with no prompt.
        if ((TextUtils.equals("Y", LoginHelper.getCommonPref(this, "BEACON"))) && (!BluetoothAdapter.getDefaultAdapter().isEnabled() )){
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        loadPage();
    }

    @Override
    public void onStop(){
        super.onStop();
        CustomDialog.dismissCurrent();
    }

    /**
     * Builds the WebView only once; later calls only clear newIntentReceived. It sets the WebView
     * options, the title and geolocation handling of the chrome client, and HybridWebClient, which
     * turns page events into native actions.
     */
    @Override
    protected void setUI() {
        if (webView != null) {
            if (newIntentReceived && webClient != null) {
                newIntentReceived = false;
            }
            return;
        }

        Button arrowBack;
        arrowBack = (Button) findViewById(R.id.testweb);
        webView = (WebView) findViewById(R.id.webView);
        progressLayout = (LinearLayout) findViewById(R.id.progressLinear);
        // Text zoom is fixed at 100% so system font scaling does not change the page layout.
        webView.getSettings().setTextZoom(100);
        headerLayout = (HeaderLayout) findViewById(R.id.header);
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.webSettings = this.webView.getSettings();
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setSupportZoom(true);
        this.webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        this.webSettings.setUseWideViewPort(true);
        this.webSettings.setLoadWithOverviewMode(true);
        this.webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // LOAD_NO_CACHE makes every load come from the network.
        this.webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webSettings.setDisplayZoomControls(true);
        this.webSettings.setGeolocationDatabasePath(this.webView.getContext().getFilesDir().getPath());
        this.webSettings.setDatabaseEnabled(true);
        this.webSettings.setDomStorageEnabled(true);
        this.webSettings.setAppCacheEnabled(true);
        this.webSettings.setAllowFileAccess(true);
        this.webSettings.setGeolocationEnabled(true);
        this.webSettings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Mixed content is blocked, and cookies, including third-party ones, are accepted for
            // this WebView.
            this.webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // An initial scale of 1 together with wide viewport and overview mode fits the page width
        // to the screen.
        this.webView.setInitialScale(1);
        this.webView.setWebChromeClient(new AppWebChromeClient(this, new ValueListener() {
            @Override
            public void onError(String key, Object value) {
            }

            @Override
            public void onValue(String key, Object value) {
                if ("TITLE".equals(key))
                    headerLayout.setTitle(value.toString());
            }
        }) {
            // Each site request for location asks the user. retain is false, so the answer applies
            // only to this request.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UserMainActivity.this);
                builder.setTitle("위치정보");
                builder.setMessage("앱에서 현재 위치 정보를 사용하고자 합니다");
                builder.setPositiveButton("승인", (dialog, which) -> {
                    callback.invoke(origin, true, false);
                });
                builder.setNegativeButton("허용 안 함",  (dialog, which) -> {
                    callback.invoke(origin, false, false);
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Handles values reported by the web client: TITLE sets the header, "hybrid" opens a
        // content menu, inquireReservation opens the reservation page, "social..." stores or
        // clears social login data, and "login" starts login.
        this.webClient = new HybridWebClient(this, new ValueListener() {
            @Override
            public void onError(String key, Object value) {
            }

            @Override
            public void onValue(String key, Object data) {
                String tempStr = data.toString();
                if ("TITLE".equals(key)) {
                    headerLayout.setTitle(data.toString());
                } else if ("hybrid".equals(key)) {
                    // Content strings with "IDX" open hihmcn0301; others open hihmcn0201.
                    if (tempStr.contains("IDX")) {
                        startMenuItemWithParam("hihmcn0301", tempStr);
                    } else {
                        startMenuItemWithParam("hihmcn0201", tempStr);
                    }
                }else if ("inquireReservation".equals(key)) {

                    LoginHelper.putPref(UserMainActivity.this ,"LINK","Y");
                    Intent intent = new Intent(UserMainActivity.this, WebActivity.class);
                    intent.putExtra("HClass", "ehdror0020");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (tempStr.startsWith("social")) {
                    // Text after '?'. With '&' the pairs are stored as common prefs under their
                    // own keys, and socialId keeps only its digit run through extractSocialId.
                    final String socialIdStr = tempStr.substring(tempStr.indexOf("?") + 1);
                    if (socialIdStr.contains("&")) {
                        String[] paramStrArray = socialIdStr.split("&");
                        for (String str : paramStrArray) {
                            String[] keyValueArray = str.split("=");
                            if (keyValueArray.length > 1) {
                                String value = keyValueArray[1];
                                if (keyValueArray[0].equals("socialId")) {
                                    value = extractSocialId(str, "socialId");
                                }
                                LoginHelper.putCommonPref(UserMainActivity.this, keyValueArray[0], value);
                            }
                        }
                    } else {
                        // Without '&', the social login values are removed.
                        LoginHelper.removeCommonPref(UserMainActivity.this, "socialId");
                        LoginHelper.removeCommonPref(UserMainActivity.this, "loginGb");
                        String loggedPref = LoginHelper.getCommonPref(UserMainActivity.this, "LOGIN_TYPE");
                        // "S" plus the ninth character of the text is compared with LOGIN_TYPE. If
                        // the ninth character is "K", the result is "SK". On a match, auto login
                        // is turned off and all login prefs are cleared. The text must be at least
                        // nine characters long.
                        String str = "S" + socialIdStr.substring(8, 9);
                        if (str.equals(loggedPref)) {
                            LoginHelper.putCommonBoolean(UserMainActivity.this, "AUTO_LOGIN", false);
                            LoginHelper.putCommonPref(UserMainActivity.this, "INPATIENT", "N");
                            LoginHelper.clearPrefs(UserMainActivity.this);
                            LoginHelper.removeCommonPref(UserMainActivity.this, "TOKEN_ID");
                            LoginHelper.removeCommonPref(UserMainActivity.this, "LOGIN_TYPE");
                            // Appending changes MainActivity.currentTokenId, so code comparing it
                            // with an earlier value sees a change.
                            MainActivity.currentTokenId += "update";
                        }
                    }
                } else if (tempStr.contains("login")) {
                    if (tempStr.contains("app_login?")) {
                        // app_login?X keeps X as the menu code before starting login.
                        menuCode = tempStr.substring(tempStr.indexOf("?") + 1);
                    }
                    LoginHelper.startLogin(UserMainActivity.this);
                }
            }
        });
        this.webView.setWebViewClient(this.webClient);
        this.jsBridge = new JsBridge(getApplicationContext());
        // The same bridge is exposed under two names, and page script can call it under either
        // one.
        this.webView.addJavascriptInterface(this.jsBridge, "android");
        this.webView.addJavascriptInterface(this.jsBridge, "androidDevice");
    }

    /**
     * Picks what to load from menuCode. PDFs go through an online viewer, absolute URLs load
     * directly, and comma lists select timeline popups or home pages; anything else is a path on
     * the medical-center site. The first call builds the UI and headers.
     */
    protected void loadPage() {

        // headerLayout is null until setUI has run, so this happens on the first call only.
        if (this.headerLayout == null) {
            setUI();
            onContentReady();
        }
        long now = System.currentTimeMillis();
        Date currentDate = new Date(now);
        SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        String currentDateStr = currentDateFormat.format(currentDate);

        // A PDF link is wrapped once in the embedded document viewer, without headers; links that
        // already use the viewer are left alone.
        if((!TextUtils.isEmpty(menuCode)) && menuCode.toLowerCase().contains(".pdf")
                && !menuCode.toLowerCase().contains("docs.google.com") ){
            menuCode = "https://docs.google.com/gview?embedded=true&url="+menuCode;
            webView.loadUrl(menuCode);
            return;
        }
        // An absolute URL loads with the header map, and param becomes the title.
        if(menuCode.startsWith("http")){
            headerLayout.setTitle(param);
            webView.loadUrl(menuCode, this.extraHeaders);
        } else if(menuCode.contains(",")){
            // Comma list fields: [0] is the title, [2] the page code, [6] the home path; shorter
            // lists make the indexing throw.
            String[] menuSplit = menuCode.split(",");
            String menuTitle = menuSplit[0];
            headerLayout.setBackGroudColor("#384464");
            headerLayout.setTitle(menuTitle);
            // Timeline popup: if the intent's patient matches the logged-in PID, the bundled page
            // loads and type "02" data is fetched for the intent's date. Otherwise today's list is
            // fetched as type "01", and the reply replaces this screen.
            if(menuSplit[2].startsWith("newpopup0101") && ptno != null){
                String userName = LoginHelper.getPref(this, "USER_NM");
                String ptnoR = LoginHelper.getPref(this, "PID");
                // Logged out means nothing loads.
                if(! loggedIn) return;
                if(ptno == null || ptno.equals("") || (! ptno.equals(ptnoR))) {
                    String ordYmd = new SimpleDateFormat("yyyyMMdd").format(new Date());
                    timelineType = "01";
                    Map<String, Object> parameters = new HashMap<>();
                    String trType = "TIMELINE0101";
                    parameters.put("serviceId",trType);
                    parameters.put("ordYmd",ordYmd);
                    parameters.put("ptno",ptnoR);
                    final ApiRequest apiRequest = new ApiRequest(trType, timelineListener , getApplicationContext());
                    apiRequest.setShowLoading(false);
                    apiRequest.setParams(parameters);

                } else {
                    webView.loadUrl("file:///android_asset/www/newHtml/" + menuSplit[2] + ".html", this.extraHeaders);
                    timelineType = "02";
                    Map<String, Object> parameters = new HashMap<>();
                    String trType = "TIMELINE0101";
                    parameters.put("serviceId",trType);
                    parameters.put("ordYmd",ordYmd);
                    parameters.put("ptno",ptno);
                    final ApiRequest apiRequest = new ApiRequest(trType, timelineListener , getApplicationContext());
                    apiRequest.setShowLoading(false);
                    apiRequest.setParams(parameters);
                    // The popup is now showing, so the next back press fetches today's list
                    // instead of navigating.
                    timelinePopupPending = true;
                }
            } else if (menuSplit[2].startsWith("newpopup0102") && ptno != null) {
                String userName = LoginHelper.getPref(this, "USER_NM");
                String ptnoR = LoginHelper.getPref(this, "PID");
                if(! loggedIn) return;
                // Detail popup: the same rule, but it uses TIMELINE0102 with the operation serial
                // number from the intent.
                if(ptno != null && !ptno.equals("") && ptno.equals(ptnoR) ) {
                    webView.loadUrl("file:///android_asset/www/newHtml/" + menuSplit[2] + ".html", this.extraHeaders);
                    timelineType = "02";
                    Map<String, Object> parameters = new HashMap<>();
                    String trType = "TIMELINE0102";
                    parameters.put("serviceId",trType);
                    parameters.put("ordYmd",ordYmd);
                    parameters.put("ptno",ptno);
                    parameters.put("oprtSno",oprtSno);
                    final ApiRequest apiRequest = new ApiRequest(trType, timelineListener , getApplicationContext());
                    apiRequest.setShowLoading(false);
                    apiRequest.setParams(parameters);
                    timelinePopupPending = true;
                } else {
                    String ordYmd = new SimpleDateFormat("yyyyMMdd").format(new Date());
                    timelineType = "01";
                    Map<String, Object> parameters = new HashMap<>();
                    String trType = "TIMELINE0101";
                    parameters.put("serviceId",trType);
                    parameters.put("ordYmd",ordYmd);
                    parameters.put("ptno",ptnoR);
                    final ApiRequest apiRequest = new ApiRequest(trType, timelineListener , getApplicationContext());
                    apiRequest.setShowLoading(false);
                    apiRequest.setParams(parameters);
                }
            } else if(menuCode.indexOf("apphome")>-1 || menuCode.indexOf("helperNameAuth")>-1) {
                 // The home path loads only once after each reload trigger. A relative path gets
                 // the site base prepended.
                 if(needsReload){
                     webView.loadUrl((menuSplit[6].startsWith("http") ? menuSplit[6] : "https://www.medical-center.example" +menuSplit[6] ), this.extraHeaders);
                     needsReload = false;
                }
                else if(menuSplit[6].contains("medicalexpenses_list.do")){
                    // When no reload is pending, only the medical expenses list page is loaded
                    // again on each resume.
                    webView.loadUrl("https://www.medical-center.example"+menuSplit[6], this.extraHeaders);
                }

            }
            return;
        } else {
            // A path ending in "reg_dt=" gets today's yyyyMMdd so the page opens on today.
            if (this.menuCode.endsWith("reg_dt=")) {
                this.menuCode = this.menuCode + currentDateStr;
            }
            webView.loadUrl(("https://www.medical-center.example" + this.menuCode), this.extraHeaders);
        }
    }


    /**
     * Web client for this screen. It shows a progress view during loads and runs post-load page
     * logic once per load. It sends every navigation to handleUrlScheme.
     */
    private class HybridWebClient extends WebViewUrlClient {
        /**
         * onPageFinished can fire more than once for one load; this flag, reset in onPageStarted,
         * keeps the post-load logic to one run.
         */
        private boolean pageLoaded = false;

        public HybridWebClient(Context context, ValueListener listener) {
            super(context, listener);
        }

        private void openPushMsgPopup() {
            UserMainActivity.this.webView.loadUrl("javascript:openPushMsgPopup()");
        }

        private void closeWmPopup() {
            UserMainActivity.this.webView.loadUrl("javascript:mfWmClose()");
        }

        /**
         * callback is a full javascript: URL, loaded as it is.
         */
        private void runJavascript(String callback){
            UserMainActivity.this.webView.loadUrl(callback);
        }

        private void openPushPopupOnUi(){
            UserMainActivity.this.runOnUiThread(() -> {
                openPushMsgPopup();
            });
        }

        private void hideProgressDelayed() {
            UserMainActivity.this.progressLayout.setVisibility(View.GONE);
        }

        /**
         * Hides the progress view. On the first finish of a main.do page it may show the
         * first-visit popup once a day, runs the callback script and opens the push popup. Other
         * pages only clear the callback script.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            UserMainActivity.this.progressLayout.setVisibility(View.GONE);
            // Later finishes of the same load do nothing more.
            if(pageLoaded)
                return;
            // Once the page has reported its tutorial as done, the flag is false and the page's
            // tutorial popup is closed.
            boolean tutorialYn = LoginHelper.getBooleanPref(UserMainActivity.this, "WEB_TITORIAL_YN", true);
            if (TextUtils.equals(tutorialYn ? "Y" : "N", "N")) {
                runOnUiThread(() -> closeWmPopup());
            }
            // Without timeline data this returns early, so the callback script, the push popup and
            // the pageLoaded flag are skipped for this load.
            if ((url != null) && (url.indexOf("main.do") > 0)){
                if ((timelineData == null) || (timelineData.length() == 0)) {
                    return;
                }
                // APP_WELCOME2 holds the last day the popup was shown; the popup shows at most
                // once per day.
                String appWelcome2 = LoginHelper.getCommonPref(getApplicationContext(), "APP_WELCOME2");
                String todayStr = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
                if (!todayStr.equals(appWelcome2)) {
                    try {
                        if (timelineData != null) {
                            // Only the first entry with an appointment time is examined.
                            for (int i = 0; i < timelineData.length(); i++) {
                                String apntDt = "";
                                String wntdDt = "";
                                String mdrpNo = "";

                                String mccnCd = "";
                                String mcdpCd = "";
                                String ptptLctnNm = "";
                                String dvsnCd = "";
                                String ptptNm = "";
                                String careRptnYn = "";
                                String mdcrBefMoblRptnPsblMi = "";
                                String moblRptnPsblYn = "";
                                JSONObject jsonObject = timelineData.getJSONObject(i);
                                dvsnCd = jsonObject.getString("dvsnCd");
                                mdrpNo = jsonObject.getString("mdrpNo");
                                apntDt = jsonObject.getString("apntDt");
                                wntdDt = jsonObject.getString("wntdDt");
                                careRptnYn = jsonObject.getString("careRptnYn") ;
                                mdcrBefMoblRptnPsblMi = jsonObject.getString("mdcrBefMoblRptnPsblMi");
                                moblRptnPsblYn = jsonObject.getString("moblRptnPsblYn");
                                mccnCd = jsonObject.getString("mccnCd");
                                mcdpCd = jsonObject.getString("mcdpCd");
                                ptptNm = jsonObject.getString("ptptNm");
                                ptptLctnNm = jsonObject.getString("ptptLctnNm");
                                // Entries without an appointment time are skipped. The first one
                                // that has a time decides the outcome, and every outcome ends the
                                // loop.
                                if ((apntDt != null) && (!apntDt.equals(""))) {
                                    if (apntDt.substring(8, 10).equals("00"))
                                        apntDt = apntDt.substring(0, 8) + "08" + apntDt.substring(10);
                                    Date today = new Date();
                                    Date todayEnd = new Date();
                                    todayEnd.setHours(8);
                                    todayEnd.setMinutes(00);
                                    todayEnd.setSeconds(00);
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                                    // dvsnCd "2" entries have reception counted from the
                                    // appointment time; all others from 08:00 today.
                                    boolean isCare = dvsnCd.equals("2");
                                    boolean enableReceptionBeforeArrivalToHospital = false;
                                    boolean isPast = false;
                                    String moblRptnPsblMgdMiTimeString = "";
                                    try {
                                        // Reception opens mdcrBefMoblRptnPsblMi minutes before the
                                        // slot. For a 10:00 slot with "30", it opens at 09:30. At
                                        // 09:40 the entry is not past and the message says
                                        // reception opens 30 minutes before.
                                        if (isCare) {
                                            Date apntDate =  simpleDateFormat.parse(apntDt);
                                            int minute_diff = mdcrBefMoblRptnPsblMi != null ? Integer.parseInt(mdcrBefMoblRptnPsblMi) : 0;
                                            Date preArrivalDate = new Date(apntDate.getTime() - minute_diff * 60 * 1000L);
                                            enableReceptionBeforeArrivalToHospital = preArrivalDate.getTime() <= today.getTime();
                                            if (today.getTime() > apntDate.getTime()) {
                                                isPast = true;
                                            } else {
                                                moblRptnPsblMgdMiTimeString = "예약시간 " + mdcrBefMoblRptnPsblMi + "분 전부터 접수가능 합니다.";
                                            }
                                        } else {
                                            // Other types are past once now is later than the
                                            // appointment time.
                                            Date apntEndDate = simpleDateFormat.parse(apntDt);
                                            enableReceptionBeforeArrivalToHospital = todayEnd.getTime() <= today.getTime();
                                            if (today.getTime() > apntEndDate.getTime()) {
                                                isPast = true;
                                            } else {
                                                moblRptnPsblMgdMiTimeString = "오전 8시부터(예약시간 30분전 부터)";
                                            }
                                        }
                                    } catch (Exception e) {
                                        moblRptnPsblMgdMiTimeString = "";
                                    }
                                    // Entries already received end the check with no popup.
                                    if (careRptnYn != null && careRptnYn.equals("Y")) {
                                        break;
                                    }
                                    // Mobile reception is possible and the slot is still ahead. If
                                    // the beacon shows the right ward, onPageFinished returns at
                                    // once, skipping the flag and callbacks below; otherwise the
                                    // loop ends with no popup.
                                    if ((moblRptnPsblYn != null && moblRptnPsblYn.equals("Y")) && !isPast) {
                                        boolean isInPlace = isPlaceMatched(""+mccnCd, ""+mcdpCd);
                                        if (isInPlace)
                                            return;
                                        break;
                                    }

                                    // Calls the page's firstErrorPopup with 'T' and 'Y' for a past
                                    // slot, 'M' and 'N' otherwise, followed by the type, name,
                                    // location and reception message.
                                    StringBuffer functionName = new StringBuffer();
                                    functionName.append("javascript:");
                                    if (isPast){
                                        functionName.append("firstErrorPopup('T'");
                                    } else {
                                        functionName.append("firstErrorPopup('M'");
                                    }
                                    if (isPast) {
                                        functionName.append(", 'Y'");
                                    } else {
                                        functionName.append(", 'N'");
                                    }

                                    functionName.append(", '" + dvsnCd + "'");
                                    functionName.append(", '" + ptptNm + "'");
                                    functionName.append(",'" + ptptLctnNm + "'");
                                    functionName.append(",'" + moblRptnPsblMgdMiTimeString + "')");
                                    view.loadUrl(functionName.toString());
                                    // The day is recorded only when the popup is shown, so the
                                    // other outcomes are checked again on the next main page load.
                                    LoginHelper.putCommonPref(getApplicationContext(), "APP_WELCOME2", todayStr);
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Logger.d(e.toString());
                    }
                }
                // The callback runs 1.5 seconds after the page finishes and is cleared right away,
                // so it runs only once.
                if(callbackScript != null){
                    final String callback = "javascript:" + callbackScript;
                    new Handler().postDelayed(() -> {
                        runJavascript(callback);
                    }, 1500);

                    callbackScript = "";

                }
                // "openpopup" opens the push message popup 300 ms later on the UI thread.
                if(launchParam != null && launchParam.equals("openpopup")){
                    new Handler().postDelayed(() -> openPushPopupOnUi(), 300);
                }
            }
            else{
                callbackScript = "";
            }
            pageLoaded = true;
        }

        /**
         * Shows the progress view for every page except the payment result page, with a
         * five-second fallback hide, and re-arms the once-per-load logic.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            //0. 로딩 메시지를 보여준다.
            if ((url != null) && url.indexOf("KisPayResultSSP") == -1)
                UserMainActivity.this.progressLayout.setVisibility(View.VISIBLE);

            new Handler().postDelayed(() -> hideProgressDelayed(), 5000);
            pageLoaded = false;

        }

        /**
         * An error also hides the progress view before the base client handles it.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            UserMainActivity.this.progressLayout.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Newer platform versions call the WebResourceRequest overload and older ones call the
         * String overload; both go to handleUrlScheme.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl().toString());


        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return handleUrlScheme(view, url);

        }
    }

    /**
     * Object exposed to page script as "android" and "androidDevice". Its annotated methods run on
     * a WebView binder thread, so UI work is posted with runOnUiThread. context is the application
     * context.
     */
    public class JsBridge {
        private Context context;
        public JsBridge(Context context) {
            this.context = context;
        }

        public String formatWeekday(String current) throws ParseException {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            Date next = sdf.parse(current);
            Calendar cal = Calendar.getInstance();
            cal.setTime(next);
            String weekDay = null;
            int nWeek = cal.get(Calendar.DAY_OF_WEEK);
            switch (nWeek){
                case 1:
                    weekDay = "일";
                    break;

                case 2:
                    weekDay = "월";
                    break;

                case 3:
                    weekDay = "화";
                    break;

                case 4:
                    weekDay = "수";
                    break;

                case 5:
                    weekDay = "목";
                    break;

                case 6:
                    weekDay = "금";
                    break;

                case 7:
                    weekDay = "토";
                    break;
                default:
                    weekDay = "";
                    break;
            }
            return "(" + weekDay + ")";
        }

        /**
         * Keeps the URL and starts downloadPdf on the UI thread, where the permission request and
         * dialog must run.
         */
        @JavascriptInterface
        public void downloadFile(String url){
            UserMainActivity.this.downloadUrl = url;
            runOnUiThread(() -> downloadPdf());
        }

        /**
         * Builds the data for the timeline popup from timelineList. "date" reads like "yyyy. MM.
         * dd (day)" when ordYmd has 8 or more characters, "nm" is the user name, and "data" holds
         * rows of time, place and category.
         */
        @JavascriptInterface
        public String getJsonData01() throws ParseException, JSONException {
            JSONObject jsonObject = new JSONObject();
            if(ordYmd.length() >= 8){
                jsonObject.put("date" , ordYmd.substring(0, 4) + ". " + ordYmd.substring(4, 6) + ". " + ordYmd.substring(6, 8) + " " + formatWeekday(ordYmd));
            }
            jsonObject.put("nm", LoginHelper.getPref(UserMainActivity.this , "USER_NM"));

            JSONArray jsonArray = new JSONArray();

            boolean isMovieMode = false;
            if(timelineList != null) {
                for (int i = 0; i < timelineList.length(); i++) {
                    JSONObject tempObject = new JSONObject();
                    JSONObject timelineObject = timelineList.getJSONObject(i);
                    String col3 = "";
                    String dvsnCd = timelineObject.getString("dvsnCd");
                    String apntDt = timelineObject.getString("apntDt");
                    String col1  = "";
                    // Only a 14-character yyyyMMddHHmmss time yields col1; "yyyyMMdd093000" gives
                    // "09:30", and rows without it are left out below.
                    if(apntDt != null  && apntDt.length() == 14){
                        col1 =apntDt.substring(8,10)+":"+apntDt.substring(10,12);
                    }
                    String col2 = timelineObject.getString("abmDprtNm");
                    String fvdvCd = timelineObject.getString("fvdvCd");
                    // Consultations (dvsnCd "1") show the doctor after the department; other types
                    // replace col2 with the order name.
                    if ((timelineObject.getString("mddrNm") != null) && (timelineObject.getString("mddrNm").length() > 0) && dvsnCd.equals("1")) {
                        col2 = (col2 + " (" + timelineObject.getString("mddrNm") + ")");
                    }

                    if (dvsnCd != null) {

                        if (dvsnCd.equals("1")) {
                            col3 += "[진료]";
                        } else if (dvsnCd.equals("2")) {
                            if(apntDt!=null  && apntDt.length() ==14){
                                col3 += "[검사]";
                                col2 =timelineObject.getString("ordrNm");
                            }
                        } else if (dvsnCd.equals("3")) {
                            col3 += "[재활치료]";
                            col2 =timelineObject.getString("ordrNm");
                        } else if (dvsnCd.equals("4")) {
                            col3 += "[치료방사선]";
                            col2 =timelineObject.getString("ordrNm");
                        } else if (dvsnCd.equals("5")) {
                            col3 += "[AOR]";
                        }
                    }

                    tempObject = new JSONObject();

                    // Checked before the skip below, so a row left out for lacking a time still
                    // adds the video link.
                    if(fvdvCd != null && fvdvCd.equals("3"))
                        isMovieMode = true;

                    if (col1.length() == 0){
                        continue;
                    }
                    tempObject.put("col1", col1);
                    tempObject.put("col2", col2);
                    tempObject.put("col3", col3);
                    jsonArray.put(tempObject);
                }
            }
            jsonObject.put("data", jsonArray);

            if(isMovieMode){
                jsonObject.put("movie" , "https://youtu.be/ivMdsbktKyQ");
            }

            String result = jsonObject.toString();
            return result;
        }

        /**
         * Returns the detail data for the detail popup together with the date and the name. Line
         * breaks in smsrCtn become <br/> in detailData itself, so repeated calls see text that was
         * already converted.
         */
        @JavascriptInterface
        public String getJsonData02() throws ParseException, JSONException {
            JSONObject jsonObject = new JSONObject();
            if(ordYmd.length() >= 8){
                jsonObject.put("date" , ordYmd.substring(0, 4) + ". " + ordYmd.substring(4, 6) + ". " + ordYmd.substring(6, 8) + " " + formatWeekday(ordYmd));
            }
            jsonObject.put("nm", LoginHelper.getPref(UserMainActivity.this , "USER_NM"));

            if(detailData != null) {
                if (detailData.getString("smsrCtn") != null) {
                    String smsrCtn = detailData.getString("smsrCtn");
                    // \r\n is tried first, so a CRLF pair becomes a single <br/>.
                    smsrCtn = smsrCtn.replaceAll("(\r\n|\r|\n|\n\r)", "<br/>");
                    detailData.put("smsrCtn", smsrCtn);
                }
                jsonObject.put("data", detailData);
            }

            String result = jsonObject.toString();
            return result;
        }


        /**
         * Opens the fixed video link in an outside app.
         */
        @JavascriptInterface
        public void goMovie(){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/ivMdsbktKyQ"));
            startActivity(intent);
        }

        /**
         * Sets paymentKind to "1", which onBackPressed checks on the payment service page.
         */
        @JavascriptInterface
        public void paymentKind() {
            LoginHelper.putPref(UserMainActivity.this, "paymentKind", "1");
        }

        /**
         * Closing the popup fetches today's list as type "01"; the reply brings newpage0101 to the
         * front or closes this screen.
         */
        @JavascriptInterface
        public void popupClose() {
            String ptno = LoginHelper.getPref(UserMainActivity.this , "PID");
            String ordYmd = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());


            Map<String, Object> parameters = new HashMap<>();
            String trType = "TIMELINE0101";
            timelineType = "01";
            parameters.put("serviceId",trType);
            parameters.put("ordYmd",ordYmd);
            parameters.put("ptno",ptno);
            final ApiRequest apiRequest = new ApiRequest(trType, timelineListener , getApplicationContext());
            apiRequest.setShowLoading(false);
            apiRequest.setParams(parameters);
            timelinePopupPending = false;
        }

        /**
         * Dispatches a JSON message by its "type": "home" closes the screen, "menu" opens the
         * header menu, and "rcvPlaceChk" starts the consented, permission-checked place check.
         * Other types and malformed JSON are only logged.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            try {
                final String finalMessage = message;
                GsonBuilder g = new GsonBuilder();
                g.setPrettyPrinting();
                Logger.e(g.create().toJson(new JSONObject(finalMessage)));

                // The message is parsed a second time here; the whole original text is what
                // handleRcvPlaceCheck keeps.
                String type = new JSONObject(finalMessage).getString("type");
                if (type.equals("home")) {
                    finish();
                } else if (type.equals("menu")) {
                    showMenu();
                }else if (type.equals("rcvPlaceChk")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleRcvPlaceCheck(finalMessage);
                        }
                    });
                }

            } catch (NullPointerException e) {
                Logger.d(e.toString());
            }
            catch (JSONException jsonexception){
                Logger.d(jsonexception.toString());
            }
        }

        /**
         * The header menu must be opened on the UI thread.
         */
        @JavascriptInterface
        public void showMenu() {

            runOnUiThread(() -> headerLayout.openMenu());
        }

        /**
         * Toast uses the application context and runs on the UI thread.
         */
        @JavascriptInterface
        public void showToast(String toast) {
            runOnUiThread(() -> Toast.makeText(this.context, toast, Toast.LENGTH_SHORT).show());
        }

    }

    /**
     * Receives timeline replies for the requests made by loadPage, onBackPressed, popupClose and
     * itself. It dispatches on serviceId and the static timelineType at the time the reply
     * arrives.
     */
    public class TimelineResponseHandler implements ActionCallback {

        /**
         * The context argument is not kept; the handler uses the activity's own context.
         */
        public TimelineResponseHandler(Context context) {
        }

        @Override
        public void onConfirm(String serviceId, String response) {
            if (serviceId.equals("TIMELINE0101")) {
                // Today's list: it is stored globally. Non-empty triggers the notification and
                // alarm step and brings newpage0101 to the front; empty closes this screen.
                if (timelineType.equals("01")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray selectTimeLineList = jsonObject.getJSONArray("selectTimeLineList");
                        timelineData = selectTimeLineList;
                        if ((timelineData != null) && (timelineData.length() != 0)){
                            sendTimelineNotifications(getApplicationContext());
                            Intent intent = new Intent(UserMainActivity.this, UserMainActivity.class);
                            intent.putExtra("HClass", "newpage0101");
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                        else
                            finish();
                    } catch (JSONException jsonexception) {
                        Logger.d(jsonexception.toString());
                    }
                } else if (timelineType.equals("02")) {
                    try {
                        JSONObject parentObject = new JSONObject(response);
                        // Popup data for the timeline page, served to page script by
                        // getJsonData01.
                        timelineList = parentObject.getJSONArray("selectTimeLineList");

                        // An empty list falls back to today's list as type "01", reusing this
                        // handler, so the reply takes the first branch.
                        if ((timelineList == null) || (timelineList.length() == 0)) {
                            timelineType = "01";
                            String ordYmd = new SimpleDateFormat("yyyyMMdd").format(new Date());
                            String ptno = LoginHelper.getPref(UserMainActivity.this , "PID");


                            Map<String, Object> parameters = new HashMap<>();
                            String trType = "TIMELINE0101";
                            parameters.put("serviceId",trType);
                            parameters.put("ordYmd",ordYmd);
                            parameters.put("ptno",ptno);
                            final ApiRequest apiRequest = new ApiRequest(trType, timelineListener , getApplicationContext());
                            apiRequest.setShowLoading(false);
                            apiRequest.setParams(parameters);


                        } else
                            webView.loadUrl("file:///android_asset/www/newHtml/newpopup0101.html", extraHeaders);
                    } catch (JSONException jsonexception) {
                        Logger.d(jsonexception.toString());
                    }
                }
            } else if (serviceId.equals("TIMELINE0102")) {
                // Handled like TIMELINE0101 type "01", but without the notification and alarm
                // step.
                if (timelineType.equals("01")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray selectTimeLineList = jsonObject.getJSONArray("selectTimeLineList");
                        timelineData = selectTimeLineList;
                        if ((timelineData != null) && (timelineData.length() != 0)){
                            Intent intent = new Intent(UserMainActivity.this, UserMainActivity.class);
                            intent.putExtra("HClass", "newpage0101");
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                        else finish();
                    } catch (JSONException jsonexception) {
                        Logger.d(jsonexception.toString());
                    }
                } else if (timelineType.equals("02")) {
                    try {
                        JSONObject parentObject = new JSONObject(response);
                        // Popup detail data, served by getJsonData02.
                        detailData = parentObject.getJSONObject("resultMap");
                        // A missing or empty ptno counts as no detail and falls back to today's
                        // list.
                        if ((detailData == null) || (detailData.getString("ptno") == null) || (detailData.getString("ptno").equals(""))) {


                            timelineType = "01";
                            String ordYmd = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
                            String ptno = LoginHelper.getPref(UserMainActivity.this , "PID");


                            Map<String, Object> parameters = new HashMap<>();
                            String trType = "TIMELINE0101";
                            parameters.put("serviceId",trType);
                            parameters.put("ordYmd",ordYmd);
                            parameters.put("ptno",ptno);
                            final ApiRequest apiRequest = new ApiRequest(trType, timelineListener , getApplicationContext());
                            apiRequest.setShowLoading(false);
                            apiRequest.setParams(parameters);

                        } else
                            webView.loadUrl("file:///android_asset/www/newHtml/newpopup0102.html", extraHeaders);
                    } catch (JSONException jsonexception) {
                        Logger.d(jsonexception.toString());
                    }
                }
            }
        }

        /**
         * A failed request is only logged, so the screen keeps whatever it was showing.
         */
        @Override
        public void onDismiss(String serviceId, String message) {
            Logger.d(message);
        }

    }
}
