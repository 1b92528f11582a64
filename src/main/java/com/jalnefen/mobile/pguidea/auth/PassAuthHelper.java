/*
 * Runs a Pass SDK fingerprint sign-in against the app server and reports each outcome to
 * AuthCallback once resetUi has closed both dialogs. The start methods set authMode and check Pass
 * state, and then an asynchronous chain runs: server certificate, RSA-wrapped session key, SDK
 * transaction, fingerprint prompt, SDK auth token, server validation, and a last step chosen by
 * mode. Later steps read state that earlier ones set: requestId from requestSvrCert, the AES key
 * and IV from encryptKeysWithCertificate, and serviceEventId from requestValidation, so the calls
 * only work in that order. Each server call sends a copy of requestTemplate, plus a mode field, in
 * a header named param.
 */
package com.jalnefen.mobile.pguidea.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.orhanobut.logger.Logger;
import com.samsung.android.authfw.pass.common.args.SimpleLogInAuthArgs;
import com.samsung.android.authfw.pass.common.args.SimpleLogInTransactionArgs;
import com.samsung.android.authfw.pass.sdk.PassService;
import com.samsung.android.authfw.pass.sdk.authenticator.FingerprintManager;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.base.BaseApplication;
import com.jalnefen.mobile.pguidea.login.HttpClientFactory;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.login.ProgressDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 삼성패스 지문 인증과 서버 검증, CI 확인, 프리필 요청을 처리하는 클래스.
 *
 * <p>{@link #startLoginAuth()}, {@link #startJoinAuth()}, {@link #startDefaultAuth()}로
 * 시나리오별 삼성패스 인증 절차를 시작한다.</p>
 *
 * <p>내부 처리 단계:</p>
 * <ol>
 *   <li>삼성패스 상태 및 지문 인증 가능 여부 확인</li>
 *   <li>서버 인증서(SVR) 획득 후 AES 키/IV를 RSA로 암호화</li>
 *   <li>{@link #startSimpleLogInTransaction()} 으로 트랜잭션 생성 → 지문 인증창 오픈</li>
 *   <li>지문 검증 성공 후 {@link #startSimpleLogInAuth()} 로 authToken 획득</li>
 *   <li>{@link #requestValidation(String)} 으로 서버 검증 (JOIN / LOGIN / DEFAULT 분기)</li>
 * </ol>
 *
 * <p>각 결과는 {@link AuthCallback} 으로 전달된다.</p>
 */
public class PassAuthHelper {
    /**
     * Only the ordinal is kept in authMode, so LOGIN_AUTH, JOIN_AUTH and DEFAULT_AUTH reach the
     * server as tryLocation 0, 1 and 2; reordering the constants changes those values.
     */
    enum AuthMode {
        LOGIN_AUTH, JOIN_AUTH, DEFAULT_AUTH
    }

    /**
     * Filled from versionName in startSimpleLogInTransaction and reused by startSimpleLogInAuth,
     * so both SDK calls carry the same version.
     */
    public String appVersion = "";
    /**
     * A new UUID for each flow, set in requestSvrCert and sent unchanged with the SDK transaction,
     * the SDK auth, the validation and the prefill calls.
     */
    public String requestId = "";
    /**
     * Set in requestValidation and read by requestPrefill, so a prefill must follow the validation
     * of the same flow.
     */
    public String serviceEventId = "";
    /**
     * Base64 RSA ciphertext of keyIvBlock, passed to the SDK transaction; it is empty if wrapping
     * failed.
     */
    public String encryptedKey = "";
    /**
     * The 32-byte AES key, replaced on each flow by encryptKeysWithCertificate. decryptAes needs
     * it and aesIv set first; while it is null, building the key spec throws inside decryptAes's
     * try, and the result is an empty string.
     */
    public byte[] aesKey = null;
    public byte[] aesIv = null;
    /**
     * aesKey followed by aesIv, 48 bytes in all, which is the plaintext that gets RSA-encrypted.
     */
    public byte[] keyIvBlock = null;
    private Context context;
    /**
     * Handed back unchanged to onDataReceived, onCiMatched and onPassUnavailable; it is null when
     * the two-argument constructor is used.
     */
    private String callbackTag = null;
    private String packageVersion;
    /**
     * Read once at construction; every server request carries it in the TOKEN_ID header.
     */
    private String tokenId;
    /**
     * Built once in the constructor from prefs and device data, so pref changes made later reach
     * no request from this instance.
     */
    private String requestTemplate;
    private AuthCallback callback;
    /**
     * Defaults to login. The start methods overwrite it, and it is read again in
     * onSvrCertResponse, requestValidation and handleValidationResponse.
     */
    private int authMode = AuthMode.LOGIN_AUTH.ordinal();

    public PassAuthHelper(Context context, AuthCallback callback) {
        this(context, null, callback);
    }

    public PassAuthHelper(Context context, String callbackTag, AuthCallback callback) {
        this.context = context;
        this.callbackTag = callbackTag;
        this.callback = callback;

        try {
            // If the lookup fails, the error is only logged and packageVersion stays null, which
            // string concatenation writes into APPL_VERSION as the text null.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            packageVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(e.toString());
        }

        tokenId = LoginHelper.getPref(this.context, "TOKEN_ID");
        // Values are spliced in as raw text. MSIDN, MOBILE and DEVICE_ID all hold the same
        // ANDROID_ID.
        requestTemplate
                = "{"
                + "\"serviceId\": \"\","
                + "\"APPL_VERSION\": \"" + packageVersion + "\","
                + "\"SIMPLE_LOGIN_YN\": \"\","
                + "\"PW_SEARCH\": \"\","
                + "\"LOGIN_GB\": \"\","
                + "\"MSIDN\": \"" + Settings.Secure.getString(this.context.getContentResolver(), "android_id") + "\","
                + "\"DEVICE_OS\": \"android\","
                + "\"APPL_NM\": \"SMC_MOBILE\","
                + "\"FIRMWARE\": \"" + Build.VERSION.SDK_INT + "\","
                + "\"PUSH_TOKEN\": \"\","
                + "\"ID_SEARCH\": \"\","
                + "\"USER_IP\": \"" + LoginHelper.getCommonPref(this.context, "USER_IP") + "\","
                + "\"MEMBER_JOIN\": \"\","
                + "\"MOBILE\": \"" + Settings.Secure.getString(this.context.getContentResolver(), "android_id") + "\","
                + "\"WEB_TOKEN_ID\": \"\","
                + "\"APPL_PKG_NM\": \"" + this.context.getPackageName() + "\","
                + "\"USER_ID\": \"" + LoginHelper.getPref(this.context, "USER_ID") + "\","
                + "\"TOKEN_ID\": \"" + LoginHelper.getPref(this.context, "TOKEN_ID") + "\","
                + "\"DEVICE_ID\": \"" + Settings.Secure.getString(this.context.getContentResolver(), "android_id") + "\","
                + "\"PUSH_AGREE_YN\": \"\","
                + "\"ordYmd\": \"\","
                + "\"ptno\": \"\" "
                + "}";
    }

    /**
     * Runs on the main thread, and each branch decrypts server fields with this flow's session
     * key. LOGIN passes the CI straight to onDataReceived, JOIN continues to requestPrefill with
     * the decrypted prefill token and CI, and DEFAULT URL-encodes the CI before requestCheckCi;
     * for example "+" becomes "%2B" and "/" becomes "%2F".
     */
    private void handleValidationResponse(ValidationResponse response) {
        if (authMode == AuthMode.LOGIN_AUTH.ordinal()) {
            notifyLogin(callbackTag, decryptAes(response.getCiEnc()));
        } else if (authMode == AuthMode.JOIN_AUTH.ordinal()) {
            requestPrefill(decryptAes(response.getPrefillAccessTokenEnc()), decryptAes(response.getCiEnc()));
        } else if (authMode == AuthMode.DEFAULT_AUTH.ordinal()) {
            String ci = "";
            try {
                ci = URLEncoder.encode(decryptAes(response.getCiEnc()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            requestCheckCi(ci);
        }
    }

    private void onValidationError(Throwable throwable) {
        notifyError("ci 인증 오류 : " + throwable.toString());
    }

    /**
     * Only code 0 with a non-null token counts as success. The token is decrypted with the session
     * key before validation, and any other combination ends the flow with an error carrying the
     * code.
     */
    private void onSimpleLogInAuthResult(int resultCode, String authToken) {
        if (resultCode == 0 && authToken != null) {
            requestValidation(decryptAes(authToken));
        } else {
            notifyError("오류코드3 : " + resultCode);
        }
    }

    /**
     * The transaction's lifetime and start time are not used.
     */
    private void onSimpleLogInTransactionResult(int resultCode, int expiredSec, long sentTime) {
        // A non-zero code ends the flow. Otherwise the progress spinner gives way to PassDialog
        // and the fingerprint prompt starts.
        if (resultCode != 0) {
            notifyError("오류코드1 : " + resultCode);
            return;
        }

        ProgressDialog.getInstance().dismiss();
        PassDialog.getInstance().show(context);

        // Only success moves the flow on. Error, failure and help each shake PassDialog and show
        // their text, leaving the dialog open for another try.
        FingerprintManager.getInstance(context).startIdentify(null, new FingerprintManager.FingerprintAuthenticateListener() {
            @Override
            public void onAuthenticationSucceeded() {
                startSimpleLogInAuth();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                PassDialog.getInstance().shake();
                PassDialog.getInstance().setMessage(errString.toString());
            }

            @Override
            public void onAuthenticationFailed() {
                PassDialog.getInstance().shake();
                PassDialog.getInstance().setMessage("일치하지 않는 지문입니다.");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                PassDialog.getInstance().shake();
                PassDialog.getInstance().setMessage(helpString.toString());
            }
        });
    }

    /**
     * State 0 is the only path toward authentication. It also needs SDK version 20002 or higher
     * and a supported, enabled fingerprint sensor, and then it asks for confirmation before
     * requestSvrCert. States 16, 17 and 32 show a one-button dialog and call no callback. Any
     * other state, including the -1 used when getState throws, reports onPassUnavailable.
     */
    private void startAuthWithFingerprint(String msg) {
        // The app-wide flag stops the flow before any SDK call is made.
        if (BaseApplication.passUnsupported) {
            notifyUnavailable("삼성패스 사용 불가", this.callbackTag);
            return;
        }

        CustomDialog dialog;
        PassService passService = PassService.getInstance(context);
        int passState;
        try {
            passState = passService.getState();
        } catch (NullPointerException e) {
            passState = -1;
        }

        if (passState == 0) {
            // Versions below 20002 get an update message instead of the prompt.
            if (20002 <= passService.getVersion()) {
                FingerprintManager fingerprintManager = FingerprintManager.getInstance(context);
                if (fingerprintManager.isSupported() && fingerprintManager.isEnabled()) {
                    ProgressDialog.getInstance().dismiss();
                    // Confirm starts the server round trips; cancel reports onPassUnavailable
                    // before closing the dialog.
                    dialog = new CustomDialog(context, 0, new DialogActionListener() {
                        @Override
                        public void onConfirm(Dialog dialog, int which) {
                            dialog.dismiss();
                            requestSvrCert();
                        }

                        @Override
                        public void onCancel(Dialog dialog, int which) {
                            notifyUnavailable("삼성패스 사용자 취소", callbackTag);
                            dialog.dismiss();
                        }

                        @Override
                        public void onExtraAction(Dialog dialog, int which) {
                        }
                    });
                    dialog.setLayoutType(2);
                    dialog.setButtonTexts("확인", "취소", null);
                    dialog.setMessage(msg);
                    dialog.setCancelable(true);
                    dialog.show();
                } else {
                    notifyUnavailable("지문인증 사용 불가", this.callbackTag);
                }
            } else {
                notifyUnavailable("삼성패스 업데이트 필요", this.callbackTag);
            }
            return;
        }

        if (passState == 16 || passState == 17) {
            dialog = new CustomDialog(context, 0, new DialogActionListener() {
                @Override
                public void onConfirm(Dialog dialog, int which) {
                    // Registration is tried only when the authfw package is found. Any exception
                    // it throws is swallowed, so the dialog still closes.
                    try {
                        if (isSamsungPassInstalled()) {
                            passService.registerAuthenticator("Fingerprint");
                        }
                    } catch (Exception e) {
                    }
                    dialog.dismiss();
                }

                @Override
                public void onCancel(Dialog dialog, int which) {
                }

                @Override
                public void onExtraAction(Dialog dialog, int which) {
                }
            });
            dialog.setLayoutType(1);
            dialog.setButtonTexts("확인", null, null);
            // msg is replaced here, so the caller's prompt text is not used in these states.
            msg = "삼성패스 미등록 상태입니다.\n삼성패스 앱 실행 후, 사용자 등록이 필요합니다.";
        } else if (passState == 32) {
            dialog = new CustomDialog(context, 0, new DialogActionListener() {
                @Override
                public void onConfirm(Dialog dialog, int which) {
                    dialog.dismiss();
                }

                @Override
                public void onCancel(Dialog dialog, int which) {
                }

                @Override
                public void onExtraAction(Dialog dialog, int which) {
                }
            });
            dialog.setLayoutType(1);
            dialog.setButtonTexts("확인", null, null);
            msg = "삼성패스 서비스가 지원되지 않는 디바이스 입니다.";
        } else {
            notifyUnavailable("삼성패스 사용 불가", this.callbackTag);
            return;
        }

        // Shared tail for the 16/17 and 32 dialogs, which are set non-cancelable.
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * A linear scan of installed packages for the authfw package name. The GET_PERMISSIONS flag
     * adds permission data that the check never reads.
     */
    private boolean isSamsungPassInstalled() {
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
        boolean found = false;
        for (PackageInfo packageInfo : packageInfoList) {
            if (packageInfo.packageName.equals("com.samsung.android.authfw")) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * The four build*Request methods are identical. Each copies the outgoing request and attaches
     * TOKEN_ID and the JSON as headers; nothing here sets a body.
     */
    private Response buildPrefillRequest(String params, Interceptor.Chain chain) throws java.io.IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.header("TOKEN_ID", tokenId);
        builder.header("param", params);
        return chain.proceed(builder.build());
    }

    /**
     * Runs inside the Rx success consumer, so a JSONException from the decrypted table, such as a
     * missing "1" entry, ends in onPrefillError. Each flag is true only for an exact "Y"; null or
     * any other value gives false.
     */
    private void handlePrefillResponse(String ci, PrefillResponse response) throws UnsupportedEncodingException, JSONException {
        boolean hasPrefill = false;
        String prefillInfo = "";

        // prefillInfoEnc is read only when prefillYn is present, whatever its value, so
        // prefillInfo stays empty when prefillYn is null.
        if (response.getPrefillYn() != null) {
            hasPrefill = response.getPrefillYn().equals("Y");
            if (response.getPrefillInfoEnc() != null) {
                JSONObject table = new JSONObject(decryptAes(response.getPrefillInfoEnc()));
                JSONObject entry1 = table.getJSONObject("1");
                // Only entry "1" has its first and last names URL-encoded, so "a b" becomes "a+b";
                // other entries pass through as decrypted.
                entry1.put("first", URLEncoder.encode(entry1.getString("first"), "UTF-8"));
                entry1.put("last", URLEncoder.encode(entry1.getString("last"), "UTF-8"));
                table.put("1", entry1);
                prefillInfo = table.toString();
            }
        }

        boolean isJoined = false;
        if (response.getUserYn() != null) {
            isJoined = response.getUserYn().equals("Y");
        }

        boolean isInActive = false;
        if (response.getInActiveYn() != null) {
            isInActive = response.getInActiveYn().equals("Y");
        }

        // The callback gets requestTemplate as the request's JSON.
        dispatchPrefillResult(isJoined, hasPrefill, prefillInfo, ci, requestTemplate, isInActive);
    }

    private void onPrefillError(Throwable throwable) {
        // The throwable is not shown; the user sees only the retry message.
        notifyError("서버 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.");
    }

    private Response buildSvrCertRequest(String param, Interceptor.Chain chain) throws java.io.IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.header("TOKEN_ID", tokenId);
        builder.header("param", param);
        return chain.proceed(builder.build());
    }

    /**
     * Wraps a fresh key before the transaction so the SDK call can carry it. Screen logging for
     * each mode is best-effort, and its exceptions are ignored.
     */
    private void onSvrCertResponse(CertResponse response) {
        encryptedKey = encryptKeysWithCertificate(response.getServerCert());
        try {
            if (authMode == AuthMode.LOGIN_AUTH.ordinal()) {
                LoginHelper.logScreenInfo(context, context.getResources().getString(R.string.spass_attempt) + "");
            } else if (authMode == AuthMode.JOIN_AUTH.ordinal()) {
                LoginHelper.logScreenInfo(context, context.getResources().getString(R.string.spass_auth_attempt) + "");
            } else if (authMode == AuthMode.DEFAULT_AUTH.ordinal()) {
                LoginHelper.logScreenInfo(context, context.getResources().getString(R.string.spass_default_auth_attempt) + "");
            }
        } catch (Exception e) {
        }
        startSimpleLogInTransaction();
    }

    private void onSvrCertError(Throwable throwable) {
        // Unlike the other connection errors, this message also appends the throwable's text.
        notifyError("서버 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요." + throwable.toString());
    }

    /**
     * Logging comes first and cannot block the result. TextUtils.equals accepts a null success
     * value, which counts as a mismatch.
     */
    private void onCheckCiResponse(SuccessResponse response) {
        try {
            LoginHelper.logScreenInfo(context, context.getResources().getString(R.string.spass_default_auth_success));
        } catch (Exception e) {
        }

        if (TextUtils.equals("Y", response.getSuccess())) {
            notifyCiMatched(callbackTag);
        } else {
            notifyError("휴대전화에 등록된 삼성 계정과 로그인한 계정의 정보가 일치하지 않습니다.");
        }
    }

    private void onCheckCiError(Throwable throwable) {
        notifyError("서버 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.");
    }
    private Response buildCheckCiRequest(String params, Interceptor.Chain chain) throws java.io.IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.header("TOKEN_ID", tokenId);
        builder.header("param", params);
        return chain.proceed(builder.build());
    }

    private Response buildValidationRequest(String param, Interceptor.Chain chain) throws java.io.IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.header("TOKEN_ID", tokenId);
        builder.header("param", param);
        return chain.proceed(builder.build());
    }

    /**
     * Each notify method calls resetUi first, so no spinner or fingerprint dialog stays on screen
     * once the caller hears the outcome.
     */
    public void dispatchPrefillResult(boolean joined, boolean prefillYn, String prefill, String ci, String requestJson, boolean inActive) {
        resetUi();
        callback.onAuthResult(joined, prefillYn, prefill, ci, requestJson, inActive);
    }

    public void notifyError(String message) {
        resetUi();
        callback.onMessage(message);
    }

    public void notifyLogin(String tag, String ci) {
        resetUi();
        callback.onDataReceived(tag, ci);
    }

    public void notifyCiMatched(String tag) {
        resetUi();
        callback.onCiMatched(tag);
    }

    public void notifyUnavailable(String message, String tag) {
        resetUi();
        callback.onPassUnavailable(message, tag);
    }

    public void requestPrefill(String prefillToken, String ci) {
        // If requestTemplate fails to parse, the catch leaves this empty object and none of the
        // puts run, so "{}" is sent. The same holds for the other three requests.
        JSONObject param = new JSONObject();
        try {
            param = new JSONObject(requestTemplate);
            param.put("mode", "authPrefill");
            param.put("reqId", requestId);
            param.put("svcEventId", serviceEventId);
            param.put("prefillAccessToken", prefillToken);
            param.put("ci", ci);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String json = param.toString();
        // The interceptor lambda captures json, so each Retrofit instance serves one call. Work
        // runs on the IO scheduler and results return on the main thread, where the dialogs and
        // the callback are touched.
        HttpClientFactory.createRetrofit(chain -> buildPrefillRequest(json, chain))
                .create(PassApi.class)
                .requestPrefill()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handlePrefillResponse(ci, response), throwable -> onPrefillError(throwable));
    }

    /**
     * Starts the server leg. It shows the spinner, which resetUi or the transaction result later
     * dismisses, and mints the requestId that the rest of the flow reuses.
     */
    public void requestSvrCert() {
        ProgressDialog.getInstance().show(context);
        requestId = UUID.randomUUID().toString().trim();

        JSONObject param = new JSONObject();
        try {
            param = new JSONObject(requestTemplate);
            param.put("mode", "svrcert");
            param.put("reqId", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String json = param.toString();
        HttpClientFactory.createRetrofit(chain -> buildSvrCertRequest(json, chain))
                .create(PassApi.class)
                .requestServiceCert()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onSvrCertResponse(response), throwable -> onSvrCertError(throwable));
    }

    /**
     * notifyUnavailable runs resetUi, so the spinner shown here is dismissed at once and the
     * caller gets onPassUnavailable with this message.
     */
    public void notifyDefaultAuth() {
        ProgressDialog.getInstance().show(context);
        notifyUnavailable("기본 본인인증일 경우", this.callbackTag);
    }

    public void startJoinAuth() {
        // The mode must be set before startAuthWithFingerprint, because the later asynchronous
        // steps read it.
        authMode = AuthMode.JOIN_AUTH.ordinal();
        startAuthWithFingerprint("삼성패스를 사용하여 본인인증을 하시겠습니까?");
    }

    public void startLoginAuth() {
        authMode = AuthMode.LOGIN_AUTH.ordinal();
        startAuthWithFingerprint("삼성패스를 사용하여 로그인을 하시겠습니까?");
    }

    public void startDefaultAuth() {
        authMode = AuthMode.DEFAULT_AUTH.ordinal();
        startAuthWithFingerprint("삼성패스를 사용하여 본인인증을 하시겠습니까?");
    }

    /**
     * The CI arrives already URL-encoded from handleValidationResponse, and onCheckCiResponse
     * decides the outcome from the reply's success field.
     */
    public void requestCheckCi(String ci) {
        JSONObject param;
        param = new JSONObject();
        try {
            param = new JSONObject(requestTemplate);
            param.put("mode", "checkCI");
            param.put("ci", ci);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String json = param.toString();
        HttpClientFactory.createRetrofit(chain -> buildCheckCiRequest(json, chain))
                .create(PassApi.class)
                .requestSession()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onCheckCiResponse(response), throwable -> onCheckCiError(throwable));
    }

    /**
     * Mints a fresh serviceEventId for each validation. tryLocation carries the authMode ordinal,
     * so a join flow sends 1.
     */
    public void requestValidation(String authToken) {
        serviceEventId = UUID.randomUUID().toString().trim();
        JSONObject param = new JSONObject();
        try {
            param = new JSONObject(requestTemplate);
            param.put("mode", "validation");
            param.put("reqId", requestId);
            param.put("svcEventId", serviceEventId);
            param.put("authToken", authToken);
            param.put("tryLocation", this.authMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String json = param.toString();
        HttpClientFactory.createRetrofit(chain -> buildValidationRequest(json, chain))
                .create(PassApi.class).requestCertificate()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handleValidationResponse(response), throwable -> onValidationError(throwable));
    }

    /**
     * Swaps the fingerprint dialog for the spinner and asks the SDK for the auth token, using the
     * same requestId as the transaction.
     */
    public void startSimpleLogInAuth() {
        ProgressDialog.getInstance().show(context);
        PassDialog.getInstance().dismiss();

        SimpleLogInAuthArgs simpleLogInAuthArgs = SimpleLogInAuthArgs
                .newBuilder("YOUR_PASS_APP_ID", appVersion, requestId, "602", "Fingerprint", null)
                .build();
        PassService.getInstance(context)
                .simpleLogInAuthenticate(simpleLogInAuthArgs, (resultCode, authToken) -> onSimpleLogInAuthResult(resultCode, authToken));
    }

    /**
     * Needs encryptedKey from onSvrCertResponse and requestId from requestSvrCert. A missing
     * package entry ends the flow with an error.
     */
    public void startSimpleLogInTransaction() {
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            SimpleLogInTransactionArgs simpleLogInTransactionArgs = SimpleLogInTransactionArgs
                    .newBuilder("YOUR_PASS_APP_ID", appVersion, requestId, "602", encryptedKey, true)
                    .build();
            PassService.getInstance(context)
                    .simpleLogInTransaction(simpleLogInTransactionArgs, (resultCode, expiredSec, sentTime) -> onSimpleLogInTransactionResult(resultCode, expiredSec, sentTime));
        } catch (PackageManager.NameNotFoundException e) {
            notifyError("오류코드2 : " + e.toString());
        }
    }

    /**
     * Dismisses both dialogs; every notify method calls this before invoking the callback.
     */
    public void resetUi() {
        ProgressDialog.getInstance().dismiss();
        PassDialog.getInstance().dismiss();
    }

    /**
     * 32 key bytes plus 16 IV bytes make a 48-byte block, which is encrypted with RSA-OAEP (SHA-1)
     * under the certificate's public key. The certificate is decoded with NO_WRAP, but the output
     * uses DEFAULT flags, which add line breaks. Any failure is logged and returns an empty
     * string, while the new key and IV stay set.
     */
    public String encryptKeysWithCertificate(String certificate) {
        String encryptedKeyIv = "";

        aesKey = new byte[32];
        new SecureRandom().nextBytes(aesKey);
        aesIv = new byte[16];
        new SecureRandom().nextBytes(aesIv);

        keyIvBlock = new byte[aesKey.length + aesIv.length];
        System.arraycopy(aesKey, 0, keyIvBlock, 0, aesKey.length);
        System.arraycopy(aesIv, 0, keyIvBlock, aesKey.length, aesIv.length);

        byte[] certificateBytes = Base64.decode(certificate, Base64.NO_WRAP);

        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificateBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            byte[] encrypted = cipher.doFinal(keyIvBlock);
            encryptedKeyIv = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.d(e.toString());
        }

        return encryptedKeyIv;
    }

    /**
     * Reverses the server's AES-CBC encryption with this flow's key and IV and reads the plaintext
     * as UTF-8. Any cipher failure, a wrong key included, is logged and returns an empty string.
     */
    public String decryptAes(String encryptDataStr) {
        byte[] encryptData = Base64.decode(encryptDataStr, Base64.NO_WRAP);
        String decrypted = "";

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(aesIv));
            decrypted = new String(cipher.doFinal(encryptData), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.d(e.toString());
        }

        return decrypted;
    }

    /**
     * A precheck that callers can use without starting a flow. When it returns false, the caller
     * has already received onPassUnavailable.
     */
    public boolean checkPassAvailable() {
        if (BaseApplication.passUnsupported) {
            notifyUnavailable("삼성패스 사용 불가", this.callbackTag);
            return false;
        }

        return true;
    }
}
