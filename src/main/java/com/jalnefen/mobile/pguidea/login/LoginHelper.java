/*
 * Wraps two SharedPreferences stores and the login flow. startLogin opens the login screen with a
 * bundle of device facts, onLoginResult parses its LOGIN_DATA answer into both stores, and the
 * session calls read the stored token and id back out. Logging out clears only the login store and
 * switches off auto-login, so the saved id and biometric token survive. The other static helpers
 * open web pages, sibling apps and card screens, log screens, and handle fonts, pixel sizes,
 * toasts and a blurred background bitmap.
 */
package com.jalnefen.mobile.pguidea.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.NewMBILoginActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.NewMbiLoginCoroutine;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.SocialWebActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.TypefaceUtil;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.pguidea.activity.IntroActivity;
import com.jalnefen.mobile.pguidea.network.ActionCallback;
import com.jalnefen.mobile.pguidea.network.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Login state and app-wide helpers. Two preference stores: the login store holds the signed-in session (cleared by
 * clearPrefs and clearSession), the common store (SMCCOMMPref) holds what outlives a logout: settings, consents,
 * the saved id and token for biometric login, and every boolean.
 */
public class LoginHelper {
    private static final String LOGIN_STORE = "SMCPref";
    private static final String COMMON_STORE = "SMCCOMMPref";
    private static final String WEB_HOST = "https://www.medical-center.example";

    /** Set when the server asks for a forced update; MainActivity then ends the process. */
    public static boolean forceUpdate;
    /** Push message code (msgGb) waiting to be routed by MainActivity. */
    public static String pendingPushCode;
    /** "N" when the login answer asks for a password change. */
    public static String pwdModifyYn;

    private static SharedPreferences loginStore(Context context) {
        return context.getSharedPreferences(LOGIN_STORE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences commonStore(Context context) {
        return context.getSharedPreferences(COMMON_STORE, Context.MODE_PRIVATE);
    }

    /**
     * Every string read falls back to "", so callers test for an empty string rather than null;
     * TOKEN_ID reads as "" after clearPrefs.
     */
    public static String getPref(Context context, String key) {
        return loginStore(context).getString(key, "");
    }

    public static void putPref(Context context, String key, String value) {
        // apply writes to disk in the background, but the new value is visible to the next get at
        // once.
        loginStore(context).edit().putString(key, value).apply();
    }

    public static void removePref(Context context, String key) {
        loginStore(context).edit().remove(key).apply();
    }

    public static String getCommonPref(Context context, String key) {
        return commonStore(context).getString(key, "");
    }

    public static void putCommonPref(Context context, String key, String value) {
        commonStore(context).edit().putString(key, value).apply();
    }

    public static void removeCommonPref(Context context, String key) {
        commonStore(context).edit().remove(key).apply();
    }

    /**
     * Reads from the common store only, giving defValue when the key has never been written.
     */
    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return commonStore(context).getBoolean(key, defValue);
    }

    public static void putCommonBoolean(Context context, String key, boolean value) {
        commonStore(context).edit().putBoolean(key, value).apply();
    }

    /** Drops the signed-in session (the login store); the common store stays. */
    public static void clearPrefs(Context context) {
        loginStore(context).edit().clear().apply();
    }

    /** Ends the session on this device after a logout: no session, no auto-login. */
    public static void clearSession(Context context) {
        clearPrefs(context);
        // AUTO_LOGIN sits in the common store, which clearPrefs leaves alone, so it has to be
        // switched off here.
        putCommonBoolean(context, "AUTO_LOGIN", false);
    }

    /**
     * Opens the login screen for result 1119 (every caller's onActivityResult hands that result to onLoginResult).
     * A stored biometric login (LOGIN_TYPE G or F) opens it on the biometric page.
     */
    public static void startLogin(Context context) {
        // Checked first, so an intro screen never opens the login screen itself; it only sets
        // result code 1119 on itself.
        if (context instanceof IntroActivity) {
            // the intro finishes at once: MainActivity, which started it, opens the login and receives its answer
            ((Activity) context).setResult(1119);
            return;
        }
        Intent intent = new Intent(context, NewMBILoginActivity.class);
        intent.putExtra("SNSCHECK", true);
        intent.putExtra("PACKAGENAME", context.getPackageName());
        // With save-id on, the last id, kept in the common store across logouts, is passed to the
        // login screen as IDCHECK.
        if (getBooleanPref(context, "ID_CHECK", false))
            intent.putExtra("IDCHECK", getCommonPref(context, "USER_ID"));
        String loginType = getCommonPref(context, "LOGIN_TYPE");
        // LOGIN_TYPE is the value onLoginResult stored; any other value, including "" before the
        // first login, opens the ordinary page.
        if (loginType.equals("G") || loginType.equals("F")) {
            intent.putExtra("FINGER", true);
            intent.putExtra("FINGER_ID", getCommonPref(context, "USER_ID"));
            intent.putExtra("TOKEN_ID", getCommonPref(context, "TOKEN_ID"));
        }
        intent.putExtra("BUNDLE", buildLoginBundle(context));
        // Only an Activity can receive the 1119 result; from any other context the screen opens in
        // a new task and its answer does not come back through this call.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 1119);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** The login screen's BUNDLE: its web links and the device facts it sends with the login as headers. */
    public static Bundle buildLoginBundle(Context context) {
        Bundle bundle = new Bundle();
        String version = "";
        try {
            // If the package lookup fails, versionName stays "" and the bundle is still built.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(e.toString());
        }
        bundle.putString("DEVICE_ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        bundle.putString("DEVICE_OS", "android");
        bundle.putString("APPL_VERSION", version);
        bundle.putString("APPL_PKG_NM", context.getPackageName());
        bundle.putString("PUSH_TOKEN", getCommonPref(context, "PushToken"));
        bundle.putString("PUSH_AGREE_YN", getCommonPref(context, "PUSH_PERMISSION"));
        bundle.putString("USER_IP", getCommonPref(context, "USER_IP"));
        // Read from the login store, so it is "" when no session is stored, unlike the
        // common-store token used for biometric login.
        bundle.putString("WEB_TOKEN_ID", getPref(context, "TOKEN_ID"));
        bundle.putString("ID_SEARCH", WEB_HOST + "/m/member/findId.do");
        bundle.putString("PW_SEARCH", WEB_HOST + "/m/member/findPw.do");
        bundle.putString("MEMBER_JOIN", WEB_HOST + "/m/member/join.do");
        return bundle;
    }

    /**
     * Stores what a successful login answer (extra LOGIN_DATA) carries: the session in the login store, and in the
     * common store the login type, the id and token a later biometric login uses, and the auto-login and save-id
     * choices.
     */
    public static void onLoginResult(Activity activity, int resultCode, Intent data) {
        // Cancelled logins, a missing intent and answers without LOGIN_DATA leave both stores
        // untouched.
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("LOGIN_DATA") == null)
            return;
        try {
            // Only this constructor can throw; the opt reads after it return defaults, so either
            // nothing is stored or every key below is written.
            JSONObject login = new JSONObject(data.getStringExtra("LOGIN_DATA"));
            JSONObject userInfo = login.optJSONObject("userInfo");
            if (userInfo == null)
                userInfo = new JSONObject();
            String token = login.optString("TOKEN_ID");
            // Example: LOGIN_DATA {"userId":"a1","TOKEN_ID":"t"} has no userInfo, so the id
            // becomes "a1" and USER_NM and PID are stored as "".
            String userId = userInfo.optString("USER_ID", login.optString("userId"));
            putPref(activity, "TOKEN_ID", token);
            putPref(activity, "USER_ID", userId);
            putPref(activity, "USER_NM", userInfo.optString("USER_NM"));
            putPref(activity, "PID", userInfo.optString("PID"));
            // The token and id are copied to the common store too, so a later biometric login in
            // startLogin still finds them after clearSession.
            putCommonPref(activity, "TOKEN_ID", token);
            putCommonPref(activity, "USER_ID", userId);
            putCommonPref(activity, "LOGIN_TYPE", login.optString("LOGIN_TYPE"));
            // optBoolean gives false for a missing key, so an answer without these flags turns
            // auto-login and save-id off.
            putCommonBoolean(activity, "AUTO_LOGIN", login.optBoolean("AUTO_LOGIN"));
            putCommonBoolean(activity, "ID_CHECK", login.optBoolean("ID_CHECK"));
            // Only the exact string "Y" counts as true.
            putCommonBoolean(activity, "SIMPLE_LOGIN_YN", "Y".equals(userInfo.optString("SIMPLE_LOGIN_YN")));
        } catch (JSONException e) {
            Logger.d(e.toString());
        }
    }

    /** Logs out on the server; the listener gets the answer under the key LOGOUT0101. */
    public static void logout(Context context, ValueListener listener) {
        sendSessionCall(context, "LOGOUT0101", listener);
    }

    /** Logs out on the server and ends the local session whatever the answer. */
    public static void logout(Context context) {
        // The session is cleared only once the server call returns, with an error or a value;
        // until then the stored token stays in place.
        logout(context, new ValueListener() {
            @Override
            public void onError(String key, Object value) {
                clearSession(context);
            }

            @Override
            public void onValue(String key, Object value) {
                clearSession(context);
            }
        });
    }

    /** Withdraws the membership on the server; the listener gets the answer under the key LOGOUT0102. */
    public static void leaveMember(Context context, ValueListener listener) {
        sendSessionCall(context, "LOGOUT0102", listener);
    }

    private static void sendSessionCall(Context context, String serviceId, ValueListener listener) {
        HashMap<String, Object> headers = new HashMap<>();
        // Both values come from the login store, so after clearPrefs the call goes out with empty
        // strings.
        headers.put("TOKEN_ID", getPref(context, "TOKEN_ID"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("USER_ID", getPref(context, "USER_ID"));
        // The coroutine takes the headers first, then the parameters.
        new NewMbiLoginCoroutine(serviceId, listener, context).execute(headers, params);
    }

    /** Sends the push consent of this device (and of the signed-in member) to the server. */
    public static void updatePushAgree(Context context, boolean agree) {
        Map<String, Object> params = new HashMap<>();
        // The serviceId parameter is the id that is sent; it matches the request tag, so the
        // answer comes back under the same name.
        params.put("serviceId", "PUSHAGREE0101");
        params.put("PUSH_AGREE_YN", agree ? "Y" : "N");
        params.put("PUSH_TOKEN", getCommonPref(context, "PushToken"));
        params.put("DEVICE_ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        ApiRequest request = new ApiRequest("PUSHAGREE0101", new ActionCallback() {
            @Override
            public void onConfirm(String tag, String result) {
                Logger.d(result);
            }

            @Override
            public void onDismiss(String tag, String message) {
                Logger.d(message);
            }
        }, context);
        // setParams sends the request, so the loading option is set before it; the answer is only
        // logged.
        request.setShowLoading(false);
        request.setParams(params);
    }

    /** A web address that keeps the member signed in: the signed-in id and token go along as parameters. */
    public static String buildLoginPersistUrl(Context context, String url) {
        String token = getPref(context, "TOKEN_ID");
        // Without a stored session the address is returned unchanged.
        if (token.equals(""))
            return url;
        try {
            return url + (url.contains("?") ? "&" : "?") + "USER_ID=" + URLEncoder.encode(getPref(context, "USER_ID"), "UTF-8")
                    + "&TOKEN_ID=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            return url;
        }
    }

    /** The device's own phone number, "" when it is not known or not allowed. */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number may return null, or throw without the phone permission; both cases
            // give "".
            String number = telephony == null ? null : telephony.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static void logScreenView(Context context, String screenName) {
        // The context is not used; the screen name only goes to the debug log.
        Logger.i("screen view: %s", screenName);
    }

    public static void logScreenInfo(Context context, String label) {
        Logger.i("screen info: %s", label);
    }

    /**
     * Opens a sibling app named in assets setting/menu.json APPSCHEMA.&lt;name&gt;.package, or its store page when it
     * is not installed; data, when given, goes to the app as the intent's data.
     */
    public static void launchApp(Activity activity, String appName, String data) {
        String packageName = MenuLoader.loadAppSchema(activity, appName).optString("package");
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity, and only that case falls back to the store page.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        } else if (data != null) {
            intent.setData(Uri.parse(data));
        }
        activity.startActivity(intent);
    }

    /** Opens the open-card registration page with the member's header. */
    public static void openSocialCard(Activity activity) {
        JSONObject header = new JSONObject();
        // If a put fails, the fields after it are missing and the page still opens with the header
        // built so far.
        try {
            header.put("DEVICE_ID", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
            header.put("TOKEN_ID", getPref(activity, "TOKEN_ID"));
            header.put("APPL_PKG_NM", activity.getPackageName());
            header.put("SOCIAL_ID", getCommonPref(activity, "socialId"));
            header.put("SOCIAL_GB", getCommonPref(activity, "loginGb"));
            // WEB_TITORIAL_YN defaults to true, so a device that has never stored it sends
            // tutorialYn Y.
            header.put("tutorialYn", getBooleanPref(activity, "WEB_TITORIAL_YN", true) ? "Y" : "N");
        } catch (JSONException e) {
            Logger.d(e.toString());
        }
        Intent intent = new Intent(activity, SocialWebActivity.class);
        intent.putExtra("SOCIAL", "https://www.clinic.example/apphome/opencard/openCard.do");
        intent.putExtra("TYPE", "");
        intent.putExtra("TITLE", "");
        intent.putExtra("HEADER", header.toString());
        activity.startActivity(intent);
    }

    /** NICE app card: register a payment card. */
    public static void openNicePayAdd(Context context) {
        openNiceAppCard(context, "payadd");
    }

    /** NICE app card: manage the registered cards. */
    public static void openNiceCard(Context context) {
        openNiceAppCard(context, "cardlist");
    }

    private static void openNiceAppCard(Context context, String action) {
        String pid = getPref(context, "PID");
        // One time string is appended to each value before encryption, and all three share it.
        String time = AppHelper.currentTimeString();
        String pidEnc = "", vanIdEnc = "", merchantEnc = "";
        try {
            pidEnc = AppHelper.encryptUrl(pid + time, "YOUR_ENCRYPTION_KEY");
            vanIdEnc = AppHelper.encryptUrl("YOUR_VAN_ID" + time, "YOUR_ENCRYPTION_KEY");
            merchantEnc = AppHelper.encryptUrl("YOUR_MERCHANT_CODE" + time, "YOUR_ENCRYPTION_KEY");
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        // h is the SHA-256 hex of the partner code followed by the unencrypted PID.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("niceappcard://" + action + "?partner_cd=YOUR_PARTNER_CODE"
                + "&partner_id=" + pidEnc + "&van_id=" + vanIdEnc + "&merchant_cd=" + merchantEnc
                + "&h=" + AppHelper.sha256Hex("YOUR_PARTNER_CODE" + pid)));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets this start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Darkens the button while it is pressed. */
    public static void applyPressedFilter(ImageButton button) {
        // Returning false leaves the event to the button, so clicks and its own pressed state
        // still work.
        button.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Black at alpha 0x55, drawn with SRC_ATOP, darkens only the opaque pixels of the
                // image.
                button.setColorFilter(0x55000000, PorterDuff.Mode.SRC_ATOP);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // CANCEL also clears the filter, so a press taken over by a scrolling parent does
                // not stay dark.
                button.clearColorFilter();
            }
            return false;
        });
    }

    /** The app fonts, as BaseApplication chooses them. */
    public void loadFonts(Context context) {
        Typeface regular = Typeface.SERIF;
        // Only API 19 and older load the bundled asset font; newer devices keep SERIF.
        if (Build.VERSION.SDK_INT <= 19) {
            try {
                regular = Typeface.createFromAsset(context.getAssets(), "www/component/static/font/NanumBarunGothic.woff");
            } catch (Exception e) {
                // A missing or unreadable asset leaves SERIF in place.
                Logger.d(e.toString());
            }
        }
        // The bold face is derived from the regular one rather than loaded separately.
        TypefaceUtil.setTypefaces(regular, Typeface.create(regular, Typeface.BOLD));
    }

    public void applyTypeface(ViewGroup root) {
        TypefaceUtil.applyTypeface(root);
    }

    /** A small blurred copy of the view, for a background; null when the view has no size yet. */
    public static Bitmap blurView(Activity activity, View view, float radius) {
        // Drawing at full size and then scaling down by 4 means a quarter-size image is blurred,
        // with the radius shrunk by the same factor.
        int scale = 4;
        // Below 4 pixels on either side the scaled bitmap would have a zero dimension; a view not
        // yet laid out is 0 x 0.
        if (view.getWidth() < scale || view.getHeight() < scale)
            return null;
        Bitmap full = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(full));
        Bitmap small = Bitmap.createScaledBitmap(full, view.getWidth() / scale, view.getHeight() / scale, true);
        // The full-size copy is freed at once; only the small one is returned, and the caller owns
        // it.
        full.recycle();
        // Example: a 400 x 200 view with radius 10 gives a 100 x 50 bitmap and r = round(2.5) = 3;
        // the minimum of 1 keeps a tiny radius from becoming a no-op.
        int w = small.getWidth(), h = small.getHeight(), r = Math.max(1, Math.round(radius / scale));
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows first (lines of w pixels one apart, rows w apart), then columns (lines of h pixels
        // w apart, columns one apart); the two 1-D passes together give a square box blur.
        boxBlur(pixels, w, h, r, 1, w);
        boxBlur(pixels, h, w, r, w, 1);
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        return small;
    }

    /** One pass of a box blur along lines of length n (step between pixels), lines count apart by lineStep. */
    private static void boxBlur(int[] pixels, int n, int lines, int r, int step, int lineStep) {
        // Each line is copied out first, so every average in it is taken from the pass's input,
        // not from pixels already rewritten.
        int[] line = new int[n];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < n; i++)
                line[i] = pixels[start + i * step];
            for (int i = 0; i < n; i++) {
                int a = 0, red = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the ends, so count is smaller there: at i = 0 with r =
                // 3 it averages pixels 0 to 3, count 4.
                for (int k = Math.max(0, i - r); k <= Math.min(n - 1, i + r); k++, count++) {
                    // The unsigned shift keeps the alpha byte positive; a signed shift would carry
                    // the sign of an opaque colour into the sum.
                    a += line[k] >>> 24;
                    red += (line[k] >> 16) & 0xff;
                    g += (line[k] >> 8) & 0xff;
                    b += line[k] & 0xff;
                }
                // Integer division truncates each channel's average before the channels are packed
                // back into one ARGB int.
                pixels[start + i * step] = (a / count) << 24 | (red / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.75 is 44 px; results are rounded, not truncated.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
