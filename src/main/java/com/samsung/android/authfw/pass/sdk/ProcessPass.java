/*
 * Connects SDK calls to the pass service reached through PassConnector. On frameworks below V40000
 * it calls service methods directly; on newer ones it sends JSON SamsungPassRequest intents. Most
 * methods check isUpdating first: asynchronous ones register a one-shot UpdateListener that reruns
 * them, and synchronous ones return an empty, false, null or error value. From V40000,
 * authentication is split into a prepare step and later post, sign, p7Sign or certificate calls.
 * The prepare step's binder callback saves the response, request args, challenge and certification
 * token in static maps keyed by mCallingUid, and the later calls read those entries back, so they
 * rely on that callback having run.
 */
package com.samsung.android.authfw.pass.sdk;

import static com.samsung.android.authfw.pass.sdk.util.AuthFwUpdateChecker.isUpdating;
import static com.samsung.android.authfw.pass.sdk.util.AuthFwUpdateChecker.registerUpdateListener;
import static com.samsung.android.authfw.pass.sdk.util.AuthFwUpdateChecker.removeUpdateListener;
import static com.samsung.android.authfw.pass.sdk.util.sdkLog.d;
import static com.samsung.android.authfw.pass.sdk.util.sdkLog.e;
import static com.samsung.android.authfw.pass.sdk.util.sdkLog.i;
import static com.samsung.android.authfw.pass.sdk.util.sdkLog.w;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.samsung.android.authfw.pass.common.AuthenticatorType;
import com.samsung.android.authfw.pass.common.args.AdditionalData;
import com.samsung.android.authfw.pass.common.args.AuthenticateArgs;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.common.args.ChannelAuthenticateArgs;
import com.samsung.android.authfw.pass.common.args.OcspAdditionalData;
import com.samsung.android.authfw.pass.common.args.ResultDataArgs;
import com.samsung.android.authfw.pass.common.args.SimpleLogInAuthArgs;
import com.samsung.android.authfw.pass.common.args.SimpleLogInTransactionArgs;
import com.samsung.android.authfw.pass.common.args.SimpleLoginTransactionResult;
import com.samsung.android.authfw.pass.common.utils.Encoding;
import com.samsung.android.authfw.pass.sdk.callback.ActivateLicenseCallback;
import com.samsung.android.authfw.pass.sdk.callback.ActivityOperationCallback;
import com.samsung.android.authfw.pass.sdk.callback.CertificateCallback;
import com.samsung.android.authfw.pass.sdk.callback.DSVRawDataCallback;
import com.samsung.android.authfw.pass.sdk.callback.SvcAuthenticationCallback;
import com.samsung.android.authfw.pass.sdk.listener.ActivateLicenseListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpIssueCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpOcspVerifyListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpReissueCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpRevokeCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpUpdateCertListener;
import com.samsung.android.authfw.pass.sdk.listener.DSVRawDataListener;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.AuthFwUpdateChecker.UpdateListener;
import com.samsung.android.authfw.pass.sdk.util.CertificateUtil;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationRequest;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationResponse;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationResult;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateIssueInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateOnlineVerifyInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateP7SignInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateP7VerifyInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateRequest;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateRevokeInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.CertificateUpdateInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.ChannelInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.PrepareAuthResult;
import com.samsung.android.authfw.pass.sdk.v2.message.RpInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.SaasPostInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.SaasPreInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.SamsungPassRequest;
import com.samsung.android.authfw.pass.sdk.v2.message.SamsungPassResponse;
import com.samsung.android.authfw.pass.sdk.v2.message.SignRequest;
import com.samsung.android.authfw.pass.sdk.v2.message.SimpleLogInPostInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.SimpleLogInPreInfo;
import com.samsung.android.authfw.pass.service.IPassAuthenticateCallback;

import ipc.pass.PassListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so every caller in the process shares the uid and the per-uid maps
 * below. Each binder callback class near the end writes that state, and the request methods read
 * it.
 */
public class ProcessPass {
    private static final String TAG = "ProcessPass";

    /**
     * Uid of the binder caller seen by the most recent authentication callback, taken from
     * Binder.getCallingUid(). Every lookup in the maps below uses it as the key, so a newer
     * callback moves all later lookups to its own entries. It holds the int default 0 until a
     * callback runs.
     */
    private static int mCallingUid;
    /**
     * Per uid: first the raw prepare or type_all response JSON, second the argument JSON that
     * request was built from. AuthPrepareCallback and AuthCallbackForSystemUi write it. The post
     * steps, getRpInfo, sign and p7Sign read it, so they fail or return early until one of those
     * callbacks has stored an entry for mCallingUid.
     */
    private static final ConcurrentHashMap<Integer, Pair<String, String>> mPrepareSamsungPassResponseJsonMap;
    /**
     * Per uid, the raw simple login prepare response. SimpleLogInPrepareCallback writes it and
     * simpleLogInPostRequest reads it, so it is kept apart from the SaaS prepare pairs above.
     */
    private static final ConcurrentHashMap<Integer, String> mSimpleLogInResponseJsonMap;
    /**
     * Per uid, the certification token that post, type_all and simple login post callbacks stored
     * last. Sign, p7Sign and the issue, reissue, revoke and update certificate requests read it,
     * through getCertificationTokenJson.
     */
    private static final ConcurrentHashMap<Integer, String> mCertificationTokenJsonMap;
    /**
     * Per uid, the challenge from the latest SaaS or simple login prepare callback. It is what
     * generateChallenge returns from V40000 on.
     */
    private static final ConcurrentHashMap<Integer, byte[]> mChallengeMap;
    /**
     * Sent in place of a service user id in every simple login request and result, since simple
     * login args carry no user id.
     */
    private static final String DEFAULT_USER_ID = "__SPASS_USER_ID_NA__";

    /**
     * 900 * 1024 = 921,600 bytes. p7Sign tests with a strict greater-than, so data of exactly
     * 921,600 bytes still goes inline in the parcel.
     */
    private static final int PARAMETER_SIZE_THRESHOLD = 900*1024;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the upper bound p7Sign and p7Verify accept. Exactly
     * 5,242,880 bytes passes, and 5,242,881 returns null.
     */
    private static final int LARGE_DATA_SIZE_THRESHOLD = 5*1024*1024;

    static {
        // The maps are created once when the class loads and live for the process.
        // ConcurrentHashMap rejects null values, so the token and challenge are checked for null
        // before being stored.
        mPrepareSamsungPassResponseJsonMap = new ConcurrentHashMap<>();
        mSimpleLogInResponseJsonMap = new ConcurrentHashMap<>();
        mCertificationTokenJsonMap = new ConcurrentHashMap<>();
        mChallengeMap = new ConcurrentHashMap<>();
    }

    /**
     * Asks the service to activate the license of the given type. The result reaches listener
     * through ActivateLicenseCallback, unless activation is already ruled out, which gives 191 at
     * once. svcAuthOperation calls this with type 5 when hasPassLicense is false.
     */
    static void activateLicense(final Context context, final int type, final ActivateLicenseListener listener) {
        if (isUpdating(context)) {
            // The listener removes itself before retrying, so one update finish triggers exactly
            // one retry. The retry checks isUpdating again and can park itself once more if
            // another update has started.
            registerUpdateListener(
                    new UpdateListener() {
                        @Override
                        public void onFinished() {
                            removeUpdateListener(this);

                            activateLicense(context, type, listener);
                        }
                    }
            );
        } else {
            // getState returns 2048L while updating and Integer.MIN_VALUE on a RemoteException.
            // Both values go straight to PassStatus.isActivated, which decides whether the call
            // continues.
            if (!PassStatus.isActivated(getState(context))) {
                // Reported synchronously, before any service call, and no callback object is
                // created on this path.
                listener.onFinished(191);
                return;
            }

            // The callback keeps context, type and listener, so the service's later answer is
            // routed back to this listener.
            ActivateLicenseCallback callback = new ActivateLicenseCallback(context, type, listener);

            try {
                // The outcome arrives asynchronously through the callback. On a RemoteException
                // the error is only logged, and listener is never called.
                PassConnector.getInstance().getPass(context).B0(type, callback);
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Leaves every authenticator unchanged except "None" on frameworks for which
     * isNotSupportVersion(V20004) is true. There it picks the first supported authenticator not
     * yet enabled, or "Fingerprint" if none qualifies. Example: supported [Fingerprint, Iris] and
     * enabled [Fingerprint] give Iris; enabled [Fingerprint, Iris] give Fingerprint.
     */
    private static String adjustAuthenticator(Context context, String authenticator) {
        String adjustedAuth = authenticator;
        if ("None".equals(authenticator) &&
                AuthFwVersion.isNotSupportVersion(context, AuthFwVersion.V20004)) {
            w(TAG, "Not support - AuthenticatorType.NONE");

            // Both lists come back empty while updating or after a RemoteException. The loop then
            // finds nothing, and the Fingerprint default stays.
            List<String> supportedAuths = getSupportedAuthenticators(context);
            List<String> enabledAuths = getEnabledAuthenticators(context);

            // The fallback used when every supported authenticator is already enabled or the
            // supported list is empty.
            adjustedAuth = "Fingerprint";
            for (String auth : supportedAuths) {
                if (!enabledAuths.contains(auth)) {
                    adjustedAuth = auth;
                    break;
                }
            }
        }

        return adjustedAuth;
    }

    /**
     * Passes 4 both to the callback and to activityOperation, with no authenticator and an empty byte array.
     * While updating, it is parked and retried like activateLicense.
     */
    static void confirmSamsungAccount(final Context context, final Object listener) {
        if (isUpdating(context)) {
            registerUpdateListener(
                    new UpdateListener() {
                        @Override
                        public void onFinished() {
                            removeUpdateListener(this);

                            confirmSamsungAccount(context, listener);
                        }
                    }
            );
        } else {
            try {
                ActivityOperationCallback callback = new ActivityOperationCallback(context,
                        4, listener);
                // A RemoteException is only logged below, so listener gets no result in that case.
                PassConnector.getInstance().getPass(context).activityOperation(4,
                        null, callback, new byte[0]);
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Signs plainData with the fixed algorithm "SHA256withRSA" and the encoded certificate. A null
     * args sends null instead of JSON. Returns null while updating, after a RemoteException or
     * when the certificate cannot be encoded; otherwise it returns whatever the service returns.
     * Unlike sign, it neither checks activation nor branches on version.
     */
    static byte[] continuousSign(final Context context, byte[] plainData, Certificate certificate,
                                 AuthenticateArgs args) {
        if (isUpdating(context)) {
            return null;
        } else {
            byte[] ret = null;
            try {
                // certificate.getEncoded() runs before the binder call. An encoding failure
                // therefore skips the call and lands in the CertificateEncodingException branch.
                ret = PassConnector.getInstance().getPass(context).continuousSign(
                        "SHA256withRSA", plainData, certificate.getEncoded(),
                        (args == null) ? null : args.toJson());
            } catch (RemoteException e) {
                sdkLog.getStackTraceString(e);
            } catch (CertificateEncodingException e) {
                e(TAG, "cert encoding fail");
            }
            return ret;
        }
    }

    /**
     * Asks the service to delete the certificate identified by its encoding and rValue. Returns
     * false while updating, on an encoding failure or on a RemoteException; otherwise it returns
     * the service's answer.
     */
    static boolean deleteCertificate(final Context context, X509Certificate certificate, byte[] rValue) {
        if (isUpdating(context)) {
            return false;
        } else {
            try {
                // getEncoded() runs here only for the logged length, and again for the call.
                // CertificateEncodingException is a CertificateException, so a failure at either
                // point returns false.
                i(TAG, "certificate.getEncoded():" + certificate.getEncoded().length);

                return PassConnector.getInstance().getPass(context).deleteCertificate(certificate.getEncoded(), rValue);
            } catch (CertificateException e) {
                e(TAG, e.getMessage());
                return false;
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
                return false;
            }
        }
    }

    /**
     * Returns false while updating or on any exception. A null args also ends there, because
     * args.toJson() throws inside the try.
     */
    static boolean discardSignPermission(final Context context, AuthenticateArgs args) {
        if (isUpdating(context)) {
            return false;
        } else {
            boolean ret = false;
            try {
                // Only the args JSON is sent; no certificate or stored prepare state is involved.
                ret = PassConnector.getInstance().getPass(context).discardSignPermission(args.toJson());
            } catch (Exception e) {
                sdkLog.getStackTraceString(e);
            }
            return ret;
        }
    }

    /**
     * Post step of a SaaS authentication. It rebuilds AuthenticationInfo from requestArgsJson,
     * takes the pre-token from the stored prepare response, and sends a type_post request carrying
     * resultChallenge. channelInfo is null for opcodes 33, 35 and 37. Parse failures report 255 to
     * passListener and return. A failure of the service call throws IllegalArgumentException to
     * the caller.
     */
    private static void doPostRequest(final Context context, final int opcode,
                                      final ChannelInfo channelInfo, final String prepareResponseJson,
                                      final String requestArgsJson, final byte[] resultChallenge,
                                      final PassListener passListener) {
        i(TAG, "doPostRequest");

        AuthenticateArgs args = null;
        AuthenticationInfo authenticationInfo;
        PrepareAuthResult response;
        try {
            // prepareResponseJson is unwrapped in three layers: the SamsungPassResponse result,
            // then the AuthenticationResponse authentication result, then the PrepareAuthResult.
            // That last layer supplies the pre-token that ties this post to its prepare.
            args = AuthenticateArgs.fromJson(requestArgsJson);
            authenticationInfo = getAuthenticationInfo(args);

            SamsungPassResponse spassResponse = SamsungPassResponse.fromJson(prepareResponseJson);
            AuthenticationResponse authenticationResponse = AuthenticationResponse.fromJson(spassResponse.getResult());
            response = PrepareAuthResult.fromJson(authenticationResponse.getAuthenticationResult());
        } catch (Exception e) {
            e(TAG, "doPostRequest - Json fail[1]");
            e.printStackTrace();
            sendError(opcode, 255, passListener);
            return;
        }

        AdditionalData additionalData = null;
        // Additional data is optional. Here a present but malformed value aborts with 255, whereas
        // doPrepareRequest only logs the same failure and continues without it.
        if (args.getAdditionalData() != null) {
            try {
                additionalData = AdditionalData.fromJson(args.getAdditionalData());
            } catch (Exception e) {
                e(TAG, "doPostRequest - Json fail[2]");
                e.printStackTrace();
                sendError(opcode, 255, passListener);
                return;
            }
        }

        // setAdditionalData receives null when args carry no additional data, so the post info
        // then has none.
        SaasPostInfo saasPostInfo = SaasPostInfo.newBuilder(channelInfo, authenticationInfo,
                response.getPreToken(),
                resultChallenge).setAdditionalData(additionalData).build();

        // The opcode selects bind, auth or unbind in getAuthenticationRequest. An opcode not
        // listed there throws IllegalArgumentException before anything is sent.
        AuthenticationRequest request = getAuthenticationRequest(opcode, "type_post",
                saasPostInfo.toJson());

        // RpInfo pairs the relying party's app id and version, taken from args, with this app's
        // package name from context.
        RpInfo rpInfo = RpInfo.newBuilder(args.getAppId(), args.getAppVer(),
                context.getPackageName()).build();
        SamsungPassRequest passRequest = SamsungPassRequest.newBuilder(
                "operation_authentication",
                request.toJson(),
                rpInfo
        ).build();

        Intent intent = new Intent();
        intent.putExtra("key_samsung_pass_request", passRequest.toJson());

        try {
            // The result arrives later in AuthPostCallback, which keeps requestArgsJson to fill in
            // user, event and authenticator. The boolean returned here only goes to the log.
            boolean result = PassConnector.getInstance().getPass(context).getRequestService().samsungPassRequest(
                    intent, new AuthPostCallback(opcode, requestArgsJson, passListener));

            i(TAG, "doPostRequest : " + result);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the parse failures above, this path does not notify passListener. The
            // exception rises through saasPostRequest or saasChannelPostRequest into
            // doSvcAuthOperation, which catches only RemoteException.
            throw new IllegalArgumentException("doPostRequest is invalid");
        }
    }

    /**
     * Sends the first step, or the single type_all round, built from channelInfo and the
     * AuthenticationInfo of the args. channelInfo is null outside the channel opcodes. The
     * callback the caller passes decides what happens to the reply: AuthPrepareCallback stores a
     * challenge, and AuthCallbackForSystemUi reports a final result. Failures throw
     * IllegalArgumentException instead of notifying a listener, except malformed additional data,
     * which is logged and dropped.
     */
    private static void doPrepareRequest(final Context context, int opcode,
                                         ChannelInfo channelInfo, String requestArgsJson,
                                         String samsungPassRequestType,
                                          IPassAuthenticateCallback passAuthenticateCallback) {
        i(TAG, "doPrepareRequest");

        AuthenticateArgs args = null;
        try {
            // requestArgsJson must be plain AuthenticateArgs JSON; the channel path unwraps its
            // inner args before calling here.
            args = AuthenticateArgs.fromJson(requestArgsJson);
        } catch (Exception e) {
            e(TAG, "doPrepareRequest - Json fail[1]");
            e.printStackTrace();
            throw new IllegalArgumentException("doPrepareRequest - Json fail[1]");
        }
        // AuthenticatorType.integerValueOf turns the authenticator name in args into the integer
        // form the request carries.
        AuthenticationInfo authenticationInfo = getAuthenticationInfo(args);

        AdditionalData additionalData = null;
        // A parse failure below leaves additionalData null, so the prepare is still sent, without
        // it.
        if (args.getAdditionalData() != null) {
            try {
                additionalData = AdditionalData.fromJson(args.getAdditionalData());
            } catch (Exception e) {
                e(TAG, "doPrepareRequest - Json fail[2]");
                e.printStackTrace();
            }
        }

        SaasPreInfo saasPreInfo = SaasPreInfo.newBuilder(channelInfo, authenticationInfo)
                .setAdditionalData(additionalData).build();

        // samsungPassRequestType is either "type_pre" or "type_all", as passed by
        // doSvcAuthOperation.
        AuthenticationRequest request = getAuthenticationRequest(opcode, samsungPassRequestType,
                saasPreInfo.toJson());

        RpInfo rpInfo = RpInfo.newBuilder(args.getAppId(), args.getAppVer(), context.getPackageName()).build();
        SamsungPassRequest passRequest = SamsungPassRequest.newBuilder(
                "operation_authentication",
                request.toJson(),
                rpInfo).build();

        Intent intent = new Intent();
        intent.putExtra("key_samsung_pass_request", passRequest.toJson());
        // Any exception from the connector or the request service, RemoteException included, is
        // turned into IllegalArgumentException below.
        try {
            boolean result = PassConnector.getInstance().getPass(context).getRequestService().samsungPassRequest(
                    intent, passAuthenticateCallback);

            i(TAG, "doPrepareRequest : " + result);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("doPrepareRequest is invalid");
        }
    }

    /**
     * Routes one authentication opcode. When getVersion() is below V40000, everything goes to svcAuthOperation unchanged.
     * Otherwise, 4098 and 4099 are the simple login pre and post steps. 32, 34, 36, 12288, 12290
     * and 12292 are prepares, and the value one above each is the matching post. 39 to 41 and
     * 12294 to 12296 send prepare and post as one "type_all" request. The 12xxx opcodes carry
     * ChannelAuthenticateArgs. Any other opcode throws IllegalArgumentException, which is not
     * caught here. Every case needs a matching case in getAuthenticationRequest, which also throws
     * for unknown opcodes.
     */
    private static void doSvcAuthOperation(final Context context, int opcode,
                                           PassListener passListener, String requestArgsJson, byte[] resultChallenge) {
        try {
            // getVersion is queried once for the log and again for the comparison; each query is a
            // separate service call.
            i(TAG, "doSvcAuthOperation - opCode(Hex) : "
                    + Integer.toString(opcode, 16) + " // version : "
                    + PassConnector.getInstance().getPass(context).getVersion());
            // Older frameworks run the whole flow inside the service and answer passListener
            // themselves. On this path nothing is written to the per-uid maps.
            if (PassConnector.getInstance().getPass(context).getVersion() < AuthFwVersion.V40000.getVersion()) {
                PassConnector.getInstance().getPass(context).svcAuthOperation(opcode, passListener,
                        requestArgsJson, resultChallenge);
            } else {

                // Simple login is handled before the switch. Its prepare callback stores into
                // mSimpleLogInResponseJsonMap rather than the SaaS map, so 4099 reads a different
                // entry than 33, 35 or 37 do.
                if (opcode == 4098) {
                    simpleLogInPreRequest(context, opcode, requestArgsJson,
                            new SimpleLogInPrepareCallback(opcode, passListener));
                } else if (opcode == 4099) {
                    // The post takes the caller's requestArgsJson, which must be
                    // SimpleLogInAuthArgs JSON, while the pre-token comes from the stored prepare
                    // response.
                    simpleLogInPostRequest(context, opcode, requestArgsJson, passListener);
                } else {
                    switch (opcode) {
                        case 32:
                        case 34:
                        case 36:
                            // AuthPrepareCallback keeps requestArgsJson, so the later post can
                            // rebuild AuthenticateArgs from the stored pair instead of receiving
                            // them again.
                            saasPrepareRequest(context, opcode, requestArgsJson,
                                    "type_pre",
                                    new AuthPrepareCallback(opcode, requestArgsJson, passListener));
                            break;
                        case 33:
                        case 35:
                        case 37:
                            // No request args are passed on: the post reuses the args stored by
                            // the prepare callback. It therefore needs that callback to have run
                            // for the current mCallingUid, and otherwise reports 255.
                            saasPostRequest(context, opcode, resultChallenge, passListener);
                            break;
                        case 39:
                        case 40:
                        case 41:
                            // For type_all, one service round both prepares and completes.
                            // AuthCallbackForSystemUi then reports the final AuthenticateResult,
                            // with no separate post call.
                            saasPrepareRequest(context, opcode, requestArgsJson, "type_all",
                                    new AuthCallbackForSystemUi(opcode, requestArgsJson, passListener));
                            break;
                        case 12288:
                        case 12290:
                        case 12292:
                            // Here requestArgsJson is ChannelAuthenticateArgs JSON, and
                            // AuthPrepareCallback stores it as it is. That is why
                            // saasChannelPostRequest parses the stored args as
                            // ChannelAuthenticateArgs.
                            saasChannelPrepareRequest(context, opcode, requestArgsJson,
                                    "type_pre",
                                    new AuthPrepareCallback(opcode, requestArgsJson, passListener));
                            break;
                        case 12289:
                        case 12291:
                        case 12293:
                            saasChannelPostRequest(context, opcode, resultChallenge, passListener);
                            break;
                        case 12294:
                        case 12295:
                        case 12296:
                            try {
                                // The inner AuthenticateArgs are extracted here because
                                // AuthCallbackForSystemUi parses its args as plain
                                // AuthenticateArgs, not channel args.
                                ChannelAuthenticateArgs channelAuthenticateArgs =
                                        ChannelAuthenticateArgs.fromJson(requestArgsJson);
                                saasChannelPrepareRequest(context, opcode, requestArgsJson,
                                        "type_all",
                                        new AuthCallbackForSystemUi(opcode, channelAuthenticateArgs
                                                .getAuthenticateArgs().toJson(), passListener));
                                // The break sits inside the try, and the catch returns. Neither a
                                // success nor a parse failure can fall through into default.
                                break;
                            } catch (Exception e) {
                                e(TAG, "doSvcAuthOperation - Json fail");
                                e.printStackTrace();
                                sendError(opcode, 255, passListener);
                                return;
                            }
                        default:
                            e(TAG, "doSvcAuthOperation - Not supported : " + opcode);
                            throw new IllegalArgumentException("Not supported operation");
                    }
                }
            }
        } catch (RemoteException e) {
            // A RemoteException from getVersion or svcAuthOperation is reported to passListener as
            // 255. The helper methods convert or report their own failures before they get here.
            e(TAG, e.getMessage());
            sendError(opcode, 255, passListener);
        }
    }

    /**
     * From V40000 the challenge is the one the last prepare callback stored for mCallingUid, and
     * it is null until such a callback has run. Below V40000, generateChallenge() supplies it. An empty array is
     * returned as null, so callers only need to test for null.
     */
    static byte[] generateChallenge(final Context context) {
        if (isUpdating(context)) {
            return null;
        } else {
            byte[] challenge = null;
            try {
                if (PassConnector.getInstance().getPass(context).getVersion() >= AuthFwVersion.V40000.getVersion()) {
                    i(TAG, "generateChallenge");
                    challenge = getChallenge(mCallingUid);
                } else {
                    challenge = PassConnector.getInstance().getPass(context).generateChallenge();
                }
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
            }
            if (challenge == null || challenge.length == 0)
                challenge = null;
            return challenge;
        }
    }

    /**
     * Shared by the prepare and post steps, so both describe the same user, event, business code
     * and authenticator from the same args.
     */
    private static AuthenticationInfo getAuthenticationInfo(AuthenticateArgs args) {
        return AuthenticationInfo.newBuilder(args.getSvcUserId(),
                args.getSvcEventId(),
                args.getSvcBizCode(),
                AuthenticatorType.integerValueOf(args.getAuthenticator())).build();
    }

    /**
     * Maps each opcode to one of four request kinds. The prepare, post and type_all opcodes of one
     * action share a kind, and only the type argument tells those steps apart. Example: 12291, the
     * channel post of the 12290 prepare, yields "authentication_saas_auth" with whatever type its
     * caller passes.
     */
    private static AuthenticationRequest getAuthenticationRequest(int opcode, String type, String info) {
        i(TAG, "getAuthenticationRequest");

        AuthenticationRequest request;
        switch (opcode) {
            case 32:
            case 33:
            case 39:
            case 12288:
            case 12289:
            case 12294:
                request = AuthenticationRequest.newBuilder(
                        "authentication_saas_bind",
                        type,
                        info).build();
                break;
            case 34:
            case 35:
            case 40:
            case 12290:
            case 12291:
            case 12295:
                request = AuthenticationRequest.newBuilder(
                        "authentication_saas_auth",
                        type,
                        info).build();
                break;
            case 36:
            case 37:
            case 41:
            case 12292:
            case 12293:
            case 12296:
                request = AuthenticationRequest.newBuilder(
                        "authentication_saas_unbind",
                        type,
                        info).build();
                break;
            // Simple login pre and post both use "authentication_ci_auth", and the caller passes
            // "type_pre" or "type_post".
            case 4098:
            case 4099:
                request = AuthenticationRequest.newBuilder(
                        "authentication_ci_auth",
                        type,
                        info).build();
                break;
            default:
                e(TAG, "getAuthenticationRequest - Not supported operation [ Hex : "
                        + Integer.toString(opcode, 16) + "]");
                throw new IllegalArgumentException("Not supported operation");
        }
        return request;
    }

    /**
     * Parses every entry from getCertificates into an SCertificate, then narrows the list with the
     * filter in this order: subject DN substring, CA bit mask, authenticator list, validity.
     * Returns an empty list while updating, on a RemoteException or when the service has no
     * entries. A null filter returns every certificate that parsed.
     */
    static List<SCertificate> getCertificate(final Context context, CertificateUtil.CertificateFilter certFilter) {
        if (isUpdating(context)) {
            return new ArrayList<>();
        } else {
            List<String> certList = null;
            try {
                certList = PassConnector.getInstance().getPass(context).getCertificates();
            } catch (RemoteException e) {
                e(TAG, "get cert error");
                return new ArrayList<>();
            }

            // An empty list from the service is treated the same as null and yields a new empty
            // list.
            if (certList == null || certList.size() == 0) {
                d(TAG, "cert num error");
                return new ArrayList<>();
            }

            X509Certificate certificate;
            byte[] rValue;
            List<SCertificate> result = new ArrayList<>();

            for (String cert : certList) {
                // Each entry holds three colon-separated fields: base64 certificate, base64 rValue
                // and authenticator type. The base64 alphabet has no colon, so the split cannot
                // cut inside the first two fields.
                String[] certs = cert.split(":");

                try {
                    certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(Encoding.Base64.decode(certs[0])));
                    rValue = Encoding.Base64.decode(certs[1]);

                    SCertificate sCertificate = new SCertificate(certificate, rValue);
                    String authenticatorType = certs[2];
                    if (authenticatorType != null) {
                        sCertificate.setAuthenticatorType(authenticatorType);
                    }

                    result.add(sCertificate);
                } catch (CertificateException e) {
                    // A certificate that fails to parse is logged and skipped, and the remaining
                    // entries are still collected.
                    e(TAG, "Certificate exception");
                }
            }

            // Each filter step below builds a new list from the previous result, so the checks
            // combine as a logical AND.
            if (certFilter == null) {
                return result;
            } else {
                // getDn is matched as a plain substring of the subject DN name. A filter "CN=A"
                // therefore keeps both "CN=A" and "CN=AB". A null DN skips this step.
                String name = certFilter.getDn();
                if (name != null) {
                    List<SCertificate> filterList = new ArrayList<>();

                    for (SCertificate sCertificate : result) {
                        if (sCertificate.getCertificate().getSubjectDN().getName().contains(name)) {
                            filterList.add(sCertificate);
                        }
                    }

                    result = filterList;
                }

                // getCa is a bit mask, and a certificate stays when its getCaCode shares at least
                // one bit with it. Example: mask 6 keeps codes 2, 4 and 6 but drops 1. A mask of 0
                // turns the step off.
                int ca = certFilter.getCa();
                if (ca != 0) {
                    List<SCertificate> filterList = new ArrayList<>();

                    for (SCertificate sCertificate : result) {
                        int cert_ca = CertificateUtil.getCaCode(sCertificate.getCertificate());

                        if ((cert_ca & ca) > 0) {
                            filterList.add(sCertificate);
                        }
                    }

                    result = filterList;
                }

                // A null or empty list keeps every certificate. Otherwise only certificates whose
                // authenticator type exactly equals an entry in the list remain.
                List<String> authentcatorList = certFilter.getAuthenticatorTypeList();
                if (authentcatorList == null || authentcatorList.size() == 0) {
                    // nothing to do
                } else {
                    List<SCertificate> filterList = new ArrayList<>();

                    for (SCertificate sCertificate : result) {
                        if (authentcatorList.contains(sCertificate.getAuthenticatorType()))
                            filterList.add(sCertificate);
                    }

                    result = filterList;
                }

                // checkValidity compares against the current time. Certificates that are not yet
                // valid or already expired are dropped, and all others stay.
                boolean validity = certFilter.getValidityCheck();
                if (validity) {
                    List<SCertificate> filterList = new ArrayList<>();

                    for (SCertificate sCertificate : result) {
                        boolean isValid = true;
                        try {
                            sCertificate.getCertificate().checkValidity();
                        } catch (CertificateNotYetValidException e) {
                            isValid = false;
                        } catch (CertificateExpiredException e) {
                            isValid = false;
                        }

                        if (isValid)
                            filterList.add(sCertificate);
                    }

                    result = filterList;
                }

                return result;
            }
        }
    }

    /**
     * Returns "" instead of null when no token is stored, so the certificate requests still carry
     * a string field. sign tests for that empty value and gives up, while p7Sign and the
     * certificate methods send it as it is.
     */
    private static synchronized String getCertificationTokenJson(int callingUid) {
        String certificationTokenJson;

        i(TAG, "getCertificationTokenJson - callingUid : " + callingUid);

        certificationTokenJson = mCertificationTokenJsonMap.get(callingUid);

        // TextUtils.isEmpty covers both a missing entry and a stored empty string.
        if (TextUtils.isEmpty(certificationTokenJson)) {
            e(TAG, "getCertificationTokenJson - CertificationToken is null");
            certificationTokenJson = "";
        }

        return certificationTokenJson;
    }

    /**
     * Returns null when no prepare callback has stored a challenge for this uid. The stored array
     * itself is returned, not a copy. The static synchronized getters and setters all share the
     * ProcessPass class lock.
     */
    private static synchronized byte[] getChallenge(int callingUid) {
        i(TAG, "getChallenge - callingUid : " + callingUid);

        return mChallengeMap.get(callingUid);
    }

    /**
     * Returns an empty list while updating or after a RemoteException, the same value as when
     * nothing is enabled. adjustAuthenticator relies on this list.
     */
    public static List<String> getEnabledAuthenticators(final Context context) {
        if (isUpdating(context)) {
            return new ArrayList<>();
        } else {
            try {
                return PassConnector.getInstance().getPass(context).getEnabledAuthenticators();
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /**
     * Reads the service information entry "LatestSubjectDN". Returns null while updating or on any
     * exception.
     */
    static String getLatestSubjectDN(final Context context) {
        if (isUpdating(context)) {
            return null;
        } else {
            String dn = null;

            try {
                dn = PassConnector.getInstance().getPass(context).getInformation("LatestSubjectDN");
            } catch (Exception e) {
                e(TAG, e.getMessage());
            }

            return dn;
        }
    }

    /**
     * Reads the service information entry "LibDigests". Returns null while updating or on any
     * exception.
     */
    static String getLibDigests(final Context context) {
        if (isUpdating(context)) {
            return null;
        } else {
            String information = null;

            try {
                information = PassConnector.getInstance().getPass(context).getInformation("LibDigests");
            } catch (Exception e) {
                e(TAG, e.getMessage());
            }

            return information;
        }
    }

    /**
     * Returns the rValue the service holds for this certificate's encoding. Returns null while
     * updating, on an encoding failure or on any other exception.
     */
    static byte[] getRValue(final Context context, X509Certificate certificate) {
        if (isUpdating(context)) {
            return null;
        } else {
            byte[] rValue = null;

            try {
                // CertificateEncodingException is caught before the general Exception only to log
                // a distinct message; both leave rValue null.
                rValue = PassConnector.getInstance().getPass(context).getRValue(certificate.getEncoded());
            } catch (CertificateEncodingException e) {
                e(TAG, "cert encoding fail");
            } catch (Exception e) {
                e(TAG, e.getMessage());
            }

            return rValue;
        }
    }

    /**
     * Rebuilds RpInfo from the AuthenticateArgs stored with the last prepare response for
     * mCallingUid. Returns null when nothing is stored or the stored args do not parse. The
     * certificate methods then return without notifying their listener, and p7Sign and p7Verify
     * return empty or null.
     */
    private static RpInfo getRpInfo(final Context context) {
        Pair<String, String> pair = getSamsungPassResponseJson(mCallingUid);
        if (pair == null) {
            e(TAG, "getRpInfo - the response of prepare is null!");
            return null;
        }

        AuthenticateArgs args = null;
        try {
            // pair.second holds the argument JSON given to the prepare callback, not the response.
            args = AuthenticateArgs.fromJson(pair.second);
        } catch (Exception e) {
            e(TAG, "getRpInfo - Json fail");
            e.printStackTrace();
            return null;
        }

        return RpInfo.newBuilder(args.getAppId(), args.getAppVer(), context.getPackageName()).build();
    }

    /**
     * Returns the pair stored by setSamsungPassResponseJson for this uid, or null if there is
     * none.
     */
    private static synchronized Pair<String, String> getSamsungPassResponseJson(int callingUid) {
        i(TAG, "getSamsungPassResponseJson - callingUid : " + callingUid);

        return mPrepareSamsungPassResponseJsonMap.get(callingUid);
    }

    /**
     * Returns the stored simple login prepare response, or null. simpleLogInPostRequest treats
     * null and "" alike.
     */
    private static synchronized String getSimpleLogInResponseJson(int callingUid) {
        i(TAG, "getSimpleLogInResponseJson - callingUid : " + callingUid);

        return mSimpleLogInResponseJsonMap.get(callingUid);
    }

    /**
     * Returns 2048L while updating and Integer.MIN_VALUE on a RemoteException; otherwise it
     * returns the service state. Callers pass the value to PassStatus.isActivated rather than
     * testing for these two values.
     */
    static long getState(final Context context) {
        if (isUpdating(context)) {
            return 2048L;
        } else {
            try {
                return PassConnector.getInstance().getPass(context).getState();
            } catch (RemoteException e) {
                e(TAG, "RemoteException : " + e.getMessage());
                return Integer.MIN_VALUE;
            }
        }
    }

    static List<String> getSupportedAuthenticators(final Context context) {
        if (isUpdating(context)) {
            return new ArrayList<>();
        } else {
            try {
                return PassConnector.getInstance().getPass(context).getSupportedAuthenticators();
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /**
     * Returns -1 while updating or on a RemoteException. Only initialize uses it, for its log
     * line; the other methods query the service version directly and never see -1.
     */
    static int getVersion(final Context context) {
        if (isUpdating(context)) {
            return -1;
        } else {
            try {
                return PassConnector.getInstance().getPass(context).getVersion();
            } catch (RemoteException e) {
                e(TAG, "RemoteException : " + e.getMessage());
                return -1;
            }
        }
    }

    /**
     * Returns false while updating, when not activated or on a RemoteException. Otherwise it
     * returns the service's answer to j0 with 5, the same value svcAuthOperation passes to
     * activateLicense when this returns false.
     */
    static boolean hasPassLicense(final Context context) {
        if (isUpdating(context)) {
            return false;
        } else if (!PassStatus.isActivated(getState(context))) {
            return false;
        } else {
            try {
                return PassConnector.getInstance().getPass(context).j0(5);
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
                e(TAG, "remote exception");
                return false;
            }
        }
    }

    /**
     * Returns 255 both while updating and on a RemoteException; otherwise it returns the service's
     * own result code.
     */
    static int initDSV(final Context context) {
        if (isUpdating(context)) {
            return 255;
        } else {
            try {
                return PassConnector.getInstance().getPass(context).initDSV();
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
                return 255;
            }
        }
    }

    /**
     * Starts the PassConnector only when no update is in progress; during an update it returns at
     * once and does not retry later.
     */
    static void initialize(final Context context) throws PassUnsupportedException {
        if (isUpdating(context)) {
            return;
        }

        PassConnector.getInstance().start(context);

        // The version in the log comes from getVersion, so it shows -1 if the service cannot be
        // reached.
        i(TAG, "Start pass service {" + getVersion(context) + ", 2.0.79}");
    }

    /**
     * Uses operation 48. From V40000 it builds a "certificate_issue" request with the stored
     * certification token ("" if none) and RpInfo from the last prepare. With no stored prepare
     * response it returns without notifying the listener. Older frameworks call issueCertificate with the same
     * arguments minus the token. Any exception is only logged.
     */
    static void issueCertificate(final Context context, final CmpIssueCertListener listener,
                                 final String algorithm, final String refnum, final String authCode,
                                 final int testModel, final String environment, final byte[] otp) {
        if (isUpdating(context)) {
            registerUpdateListener(
                    new UpdateListener() {
                        @Override
                        public void onFinished() {
                            removeUpdateListener(this);

                            issueCertificate(context, listener, algorithm, refnum, authCode, testModel, environment, otp);
                        }
                    }
            );
        } else {
            // On V40000 and later the callback is wrapped in CertRequestCallback, which turns the
            // service reply into ResultDataArgs JSON before passing it on. Older frameworks hand
            // the callback to the service directly.
            CertificateCallback callback = new CertificateCallback(context,
                    48, listener);

            try {
                // The version query is itself a binder call, so a RemoteException here reaches the
                // general catch and is only logged.
                if (PassConnector.getInstance().getPass(context).getVersion() >= AuthFwVersion.V40000.getVersion()) {
                    String certificationTokenJson = getCertificationTokenJson(mCallingUid);
                    RpInfo rpInfo = getRpInfo(context);
                    if (rpInfo == null) {
                        return;
                    }

                    CertificateRequest certRequest = CertificateRequest.newBuilder(
                            "certificate_issue",
                            CertificateIssueInfo.newBuilder(algorithm, refnum, authCode, testModel,
                                    environment, otp, certificationTokenJson).build().toJson()).build();

                    SamsungPassRequest request = SamsungPassRequest.newBuilder(
                            "operation_certificate",
                            certRequest.toJson(),
                            rpInfo).build();

                    Intent intent = new Intent();
                    intent.putExtra("key_samsung_pass_request", request.toJson());

                    PassConnector.getInstance().getPass(context).getRequestService().samsungPassRequest(
                            intent, new CertRequestCallback(48, callback));
                } else {
                    PassConnector.getInstance().getPass(context).issueCertificate(callback,
                            algorithm, refnum, authCode, testModel, environment, otp);
                }
            } catch (Exception e) {
                e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Follows the same path as issueCertificate, with opcode 52 and a "certificate_online_verify"
     * request, but sends no certification token. additionalData is optional and becomes null JSON
     * when absent. From V40000, a missing prepare response makes it return without notifying the
     * listener.
     */
    static void ocspVerify(final Context context, final CmpOcspVerifyListener listener, final byte[] sign,
                           final int testModel, final String environment, final OcspAdditionalData additionalData) {
        if (isUpdating(context)) {
            registerUpdateListener(
                    new UpdateListener() {
                        @Override
                        public void onFinished() {
                            removeUpdateListener(this);

                            ocspVerify(context, listener, sign, testModel, environment, additionalData);
                        }
                    }
            );
        } else {
            CertificateCallback callback = new CertificateCallback(context,
                    52, listener);
            try {
                if (PassConnector.getInstance().getPass(context).getVersion() >= AuthFwVersion.V40000.getVersion()) {
                    RpInfo rpInfo = getRpInfo(context);
                    if (rpInfo == null) {
                        return;
                    }

                    // The signed data, test model, environment and optional additional data are
                    // serialized into one info JSON nested inside the request.
                    CertificateRequest certRequest = CertificateRequest.newBuilder(
                            "certificate_online_verify",
                            CertificateOnlineVerifyInfo.newBuilder(sign, testModel, environment,
                                    (additionalData == null) ? null : additionalData.toJson()).build().toJson()
                    ).build();

                    SamsungPassRequest request = SamsungPassRequest.newBuilder(
                            "operation_certificate",
                            certRequest.toJson(),
                            rpInfo).build();

                    Intent intent = new Intent();
                    intent.putExtra("key_samsung_pass_request", request.toJson());

                    PassConnector.getInstance().getPass(context).getRequestService().samsungPassRequest(
                            intent, new CertRequestCallback(52, callback));
                } else {
                    PassConnector.getInstance().getPass(context).ocspVerify(callback,
                            sign, testModel, environment,
                            (additionalData == null) ? null : additionalData.toJson());
                }
            } catch (Exception e) {
                e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Opens the input view and forwards raw data to listener through DSVRawDataCallback. It parks
     * on an UpdateListener during an update, like the certificate methods. args must be non-null,
     * because args.toJson() is called without a check and only RemoteException is caught.
     */
    static void openDSVInputView(final Context context, final DSVRawDataListener listener,
                                 final AuthenticateArgs args) {
        if (isUpdating(context)) {
            registerUpdateListener(
                    new UpdateListener() {
                        @Override
                        public void onFinished() {
                            removeUpdateListener(this);

                            openDSVInputView(context, listener, args);
                        }
                    }
            );
        } else {
            DSVRawDataCallback callback = new DSVRawDataCallback(context, listener);

            try {
                // The third argument is always null from here.
                PassConnector.getInstance().getPass(context).openDSVInputView(callback, args.toJson(), null);
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns null while updating, for null data, or for data above 5,242,880 bytes. Data above
     * 921,600 bytes is written to files/file1 and sent as a read-only descriptor, with plainData
     * emptied. For example, 1,000,000 bytes go by file and 900,000 go inline. If writing the file
     * fails, the data is sent inline with no descriptor. p7Verify writes the same file name. A
     * 4-byte status reply of the service is thrown as PassCertificateException.
     */
    static byte[] p7Sign(final Context context, byte[] plainData, Certificate certificate,
                         String certificationToken, boolean hasDetachedData) throws PassCertificateException {
        if (isUpdating(context)) {
            return null;
        } else {
            if (plainData == null) {
                e(TAG, "p7Sign - plainData is null");
                return null;
            } else if (plainData.length > LARGE_DATA_SIZE_THRESHOLD) {
                e(TAG, "p7Sign - plainData is too large");
                return null;
            }

            // Data above the parameter limit is handed over through a file descriptor
            ParcelFileDescriptor fileDescriptor = null;
            try {
                if (plainData.length > PARAMETER_SIZE_THRESHOLD) {
                    // The file is written fully and closed before it is reopened read-only. The
                    // descriptor is then what carries the bytes, and plainData is emptied so they
                    // are not sent twice.
                    File file = new File(context.getFilesDir(), "file1");
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(plainData, 0, plainData.length);
                    fos.close();
                    // The descriptor opened here is the one closed in the finally block below.
                    fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    plainData = new byte[0];
                }
            } catch (Exception e) {
                e(TAG, "p7Sign - exception[1]");
                e.printStackTrace();
            }

            byte[] ret = null;
            try {
                // Below V40000, p7Sign takes the data directly. From V40000, an
                // "operation_certificate_p7sign" request is built instead.
                if (PassConnector.getInstance().getPass(context).getVersion() < AuthFwVersion.V40000.getVersion()) {
                    ret = PassConnector.getInstance().getPass(context).p7Sign(
                            "SHA256withRSA", plainData,
                            (certificate == null) ? null : certificate.getEncoded(),
                            certificationToken, hasDetachedData, fileDescriptor);
                } else {
                    // From V40000 the stored prepare state is required. Without it an empty array,
                    // not null, is returned, and no PassCertificateException is raised.
                    RpInfo rpInfo = getRpInfo(context);
                    if (rpInfo == null) {
                        return new byte[0];
                    }

                    // Two tokens are sent: certificationToken from the caller and
                    // certificationTokenJson from the last post callback. The second is "" when
                    // none was stored.
                    String certificationTokenJson = getCertificationTokenJson(mCallingUid);

                    Intent intent = new Intent();
                    SamsungPassRequest passRequest;
                    String additionalData = "";
                    Pair<String, String> pair = getSamsungPassResponseJson(mCallingUid);
                    if (pair == null) {
                        e(TAG, "p7Sign - the response of prepare is null!");
                        ret = new byte[0];
                    } else {
                        AuthenticateArgs args;
                        try {
                            args = AuthenticateArgs.fromJson(pair.second);
                        } catch (Exception e) {
                            e(TAG, "p7Sign - Json fail");
                            e.printStackTrace();
                            return new byte[0];
                        }
                        // The additional data sent is the one stored with the prepare args, not
                        // one supplied with this call.
                        additionalData = args.getAdditionalData();
                    }

                    byte[] certificate_byte = (certificate != null) ? certificate.getEncoded() : null;

                    CertificateP7SignInfo certificateP7SignInfo = CertificateP7SignInfo.newBuilder(
                            "SHA256withRSA",
                            certificationToken,
                            certificationTokenJson,
                            additionalData,
                            certificate_byte,
                            plainData,
                            fileDescriptor,
                            hasDetachedData).build();

                    passRequest = SamsungPassRequest.newBuilder(
                            "operation_certificate_p7sign",
                            certificateP7SignInfo.toJson(),
                            rpInfo).build();

                    intent.putExtra("key_samsung_pass_request", passRequest.toJson());

                    // request() answers synchronously. The signature, or a 4-byte status, comes
                    // back under "key_sign_response".
                    Intent response = PassConnector.getInstance().getPass(context).getRequestService().request(intent);
                    ret = response.getByteArrayExtra("key_sign_response");
                }

                // A 4-byte reply is read as a big-endian int, ByteBuffer's default order. Example:
                // bytes 00 00 00 47 give 71 and UVI_MISMATCH, 00 00 00 48 give 72 and
                // VERIFICATION_METHOD_MISMATCH, and any other value gives DEFAULT.
                if (ret.length == 4) {
                    int retCode = ByteBuffer.wrap(ret).getInt();
                    int exceptionCode = 0;
                    switch (retCode) {
                        case 71:
                            exceptionCode = PassCertificateException.UVI_MISMATCH;
                            break;
                        case 72:
                            exceptionCode = PassCertificateException.VERIFICATION_METHOD_MISMATCH;
                            break;
                        default:
                            exceptionCode = PassCertificateException.DEFAULT;
                            break;
                    }
                    throw new PassCertificateException(exceptionCode);
                }
            } catch (PassCertificateException e) {
                throw e;
            } catch (Exception e) {
                e(TAG, "p7Sign - exception[2]");
                e.printStackTrace();
            } finally {
                // closed on every way out, the early returns and the status reply included
                if (fileDescriptor != null) {
                    try {
                        fileDescriptor.close();
                    } catch (Exception e) {
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Verifies a PKCS#7 blob. Optional detached data is written to the same files/file1 that
     * p7Sign uses and sent as a read-only descriptor. Returns null while updating, when detached
     * data exceeds 5,242,880 bytes, when V40000 and later has no stored RpInfo, or on any
     * exception; otherwise it returns the service reply or the detached data.
     */
    static byte[] p7Verify(final Context context, byte[] pkcs7DataWithSignature, byte[] detachedData) {
        if (isUpdating(context)) {
            return null;
        } else {
            byte[] ret = null;
            try {
                ParcelFileDescriptor fd = null;

                // Null or empty detached data sends no descriptor, and it also disables the digest
                // comparison below.
                if (detachedData != null && detachedData.length > 0) {
                    if (detachedData.length > LARGE_DATA_SIZE_THRESHOLD) {
                        e(TAG, "plainData is too large");
                        return null;
                    }

                    File file = new File(context.getFilesDir(), "file1");
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(detachedData, 0, detachedData.length);
                    fos.close();
                    fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }

                // 32 bytes, the length of a SHA-256 digest. It is passed to the service and then
                // compared with the digest of the detached data.
                byte[] reservedData = new byte[32];
                if (PassConnector.getInstance().getPass(context).getVersion() >= AuthFwVersion.V40000.getVersion()) {
                    RpInfo rpInfo = getRpInfo(context);
                    if (rpInfo == null) {
                        return null;
                    }

                    CertificateP7VerifyInfo p7VerifyInfo = CertificateP7VerifyInfo.newBuilder(
                            pkcs7DataWithSignature,
                            reservedData,
                            fd).build();

                    SamsungPassRequest passRequest = SamsungPassRequest.newBuilder(
                            "operation_certificate_p7verify",
                            p7VerifyInfo.toJson(),
                            rpInfo
                    ).build();

                    Intent intent = new Intent();
                    intent.putExtra("key_samsung_pass_request", passRequest.toJson());

                    Intent response = PassConnector.getInstance().getPass(context).getRequestService().request(intent);
                    ret = response.getByteArrayExtra("key_sign_response");
                } else {
                    ret = PassConnector.getInstance().getPass(context).p7Verify(pkcs7DataWithSignature, fd, reservedData);
                }

                // The service may return only the SHA-256 digest of the detached data
                if ((ret == null || ret.length == 0)
                        && (detachedData != null && detachedData.length > 0)) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.update(detachedData);
                    byte[] digestVal = digest.digest();
                    // Only an exact match returns detachedData as the verified content. Otherwise
                    // ret keeps the null or empty service reply.
                    if (Arrays.equals(digestVal, reservedData)) {
                        ret = detachedData;
                    }
                }
            } catch (Exception e) {
                e(TAG, "p7Verify - exception");
                e.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * Registers the authenticator through activityOperation 0 with an empty byte array, after
     * adjustAuthenticator may have replaced "None". The outcome is not returned. During an update
     * it returns at once and is not retried.
     */
    static void registerAuthenticator(final Context context, String authenticator) {
        if (isUpdating(context)) {
            return;
        }

        // The callback only logs, so success and failure look the same to the caller.
        PassListener.Stub callback = new PassListener.Stub() {
            @Override
            public void onResult(String resultData) {
                w(TAG, "ras result");
            }
        };

        String adjustedAuth = adjustAuthenticator(context, authenticator);

        try {
            PassConnector.getInstance().getPass(context).activityOperation(0, adjustedAuth, callback, new byte[0]);
        } catch (RemoteException e) {
            e(TAG, e.getMessage());
        }
    }

    /**
     * Same as the two-argument form, except that the given otp replaces the empty byte array.
     */
    static void registerAuthenticator(final Context context, String authenticator, byte[] otp) {
        if (isUpdating(context)) {
            return;
        }

        PassListener.Stub callback = new PassListener.Stub() {
            @Override
            public void onResult(String resultData) {
                w(TAG, "ras result");
            }
        };

        String adjustedAuth = adjustAuthenticator(context, authenticator);

        try {
            PassConnector.getInstance().getPass(context).activityOperation(0, adjustedAuth, callback, otp);
        } catch (RemoteException e) {
            e(TAG, e.getMessage());
        }
    }

    /**
     * Mirrors issueCertificate with opcode 49 and a "certificate_re_issue" request built from the
     * same CertificateIssueInfo fields. As there, a missing prepare response from V40000 on
     * returns without notifying the listener.
     */
    static void reissueCertificate(final Context context, final CmpReissueCertListener listener,
                                   final String algorithm, final String refNum, final String authCode,
                                   final int testModel, final String environment, final byte[] otp) {
        if (isUpdating(context)) {
            registerUpdateListener(
                    new UpdateListener() {
                        @Override
                        public void onFinished() {
                            removeUpdateListener(this);

                            reissueCertificate(context, listener, algorithm, refNum, authCode,
                                    testModel, environment, otp);
                        }
                    }
            );
        } else {
            CertificateCallback callback = new CertificateCallback(context,
                    49, listener);

            try {
                if (PassConnector.getInstance().getPass(context).getVersion() >= AuthFwVersion.V40000.getVersion()) {
                    String certificationTokenJson = getCertificationTokenJson(mCallingUid);
                    RpInfo rpInfo = getRpInfo(context);
                    if (rpInfo == null) {
                        return;
                    }

                    CertificateRequest certRequest = CertificateRequest.newBuilder(
                            "certificate_re_issue",
                            CertificateIssueInfo.newBuilder(algorithm, refNum, authCode, testModel,
                                    environment, otp, certificationTokenJson).build().toJson()
                    ).build();

                    SamsungPassRequest request = SamsungPassRequest.newBuilder(
                            "operation_certificate",
                            certRequest.toJson(),
                            rpInfo).build();

                    Intent intent = new Intent();
                    intent.putExtra("key_samsung_pass_request", request.toJson());

                    PassConnector.getInstance().getPass(context).getRequestService().samsungPassRequest(
                            intent, new CertRequestCallback(49, callback));
                } else {
                    PassConnector.getInstance().getPass(context).reissueCertificate(
                            callback, algorithm, refNum, authCode, testModel, environment, otp);
                }
            } catch (Exception e) {
                e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Uses opcode 51. It sends the encoded certificate with revokeState, environment, otp and,
     * from V40000, the stored token. An encoding failure is logged apart from other exceptions,
     * and neither reaches the listener.
     */
    static void revokeCertificate(final Context context, final CmpRevokeCertListener listener,
                                  final X509Certificate certificate, final int revokeState,
                                  final String environment, final byte[] otp) {
        if (isUpdating(context)) {
            registerUpdateListener(
                    new UpdateListener() {
                        @Override
                        public void onFinished() {
                            removeUpdateListener(this);

                            revokeCertificate(context, listener, certificate, revokeState, environment, otp);
                        }
                    }
            );
        } else {
            CertificateCallback callback = new CertificateCallback(context,
                    51, listener);

            try {
                if (PassConnector.getInstance().getPass(context).getVersion() >= AuthFwVersion.V40000.getVersion()) {
                    String certificationTokenJson = getCertificationTokenJson(mCallingUid);
                    RpInfo rpInfo = getRpInfo(context);
                    if (rpInfo == null) {
                        return;
                    }

                    // Encoding happens after the RpInfo check, so a missing prepare response
                    // returns before the certificate is touched.
                    byte[] certBytes = certificate.getEncoded();

                    CertificateRequest certRequest = CertificateRequest.newBuilder(
                            "certificate_revoke",
                            CertificateRevokeInfo.newBuilder(certBytes, revokeState, environment, otp,
                                    certificationTokenJson).build().toJson()
                    ).build();

                    SamsungPassRequest request = SamsungPassRequest.newBuilder(
                            "operation_certificate",
                            certRequest.toJson(),
                            rpInfo).build();

                    Intent intent = new Intent();
                    intent.putExtra("key_samsung_pass_request", request.toJson());

                    PassConnector.getInstance().getPass(context).getRequestService().samsungPassRequest(
                            intent, new CertRequestCallback(51, callback));
                } else {
                    PassConnector.getInstance().getPass(context).revokeCertificate(callback, certificate.getEncoded(), revokeState, environment, otp);
                }
            } catch (CertificateEncodingException e) {
                e(TAG, "cert encoding fail");
            } catch (Exception e) {
                e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Channel variant of the post step. The stored args are parsed as ChannelAuthenticateArgs,
     * channel id and secret become ChannelInfo, and the inner AuthenticateArgs go to doPostRequest
     * with the stored prepare response. A missing or unparseable stored state reports 255 to
     * passListener.
     */
    private static void saasChannelPostRequest(final Context context, int opcode, byte[] resultChallenge,
                                               PassListener passListener) {
        i(TAG, "saasChannelPostRequest");

        Pair<String, String> pair = getSamsungPassResponseJson(mCallingUid);
        if (pair == null) {
            e(TAG, "saasChannelPostRequest - the response of prepare is null!");
            sendError(opcode, 255, passListener);
            return;
        }

        ChannelAuthenticateArgs channelArgs = null;
        try {
            // pair.second is parsed as channel args because the channel prepare stored
            // ChannelAuthenticateArgs JSON there.
            channelArgs = ChannelAuthenticateArgs.fromJson(pair.second);
        } catch (Exception e) {
            e(TAG, "saasChannelPostRequest - Json fail");
            e.printStackTrace();
            sendError(opcode, 255, passListener);
            return;
        }

        ChannelInfo channelInfo = ChannelInfo.newBuilder(
                channelArgs.getChannelId(), channelArgs.getChannelSecret()).build();

        doPostRequest(context, opcode, channelInfo, pair.first,
                channelArgs.getAuthenticateArgs().toJson(), resultChallenge, passListener);
    }

    /**
     * Unwraps ChannelAuthenticateArgs into ChannelInfo and the inner AuthenticateArgs, then
     * delegates to doPrepareRequest with the given request type and callback.
     */
    private static void saasChannelPrepareRequest(final Context context, int opcode, String argsJson,
                                                  String samsungPassRequestType,
                                                  IPassAuthenticateCallback passAuthenticateCallback) {
        i(TAG, "saasChannelPrepareRequest");

        ChannelAuthenticateArgs channelArgs = null;
        try {
            channelArgs = ChannelAuthenticateArgs.fromJson(argsJson);
        } catch (Exception e) {
            e(TAG, "saasChannelPrepareRequest - Json fail");
            e.printStackTrace();
            // On a parse failure it returns without calling passAuthenticateCallback or any
            // listener, unlike the channel post, which reports 255.
            return;
        }
        ChannelInfo channelInfo = ChannelInfo.newBuilder(
                channelArgs.getChannelId(), channelArgs.getChannelSecret()).build();

        doPrepareRequest(context, opcode, channelInfo, channelArgs.getAuthenticateArgs().toJson(),
                samsungPassRequestType, passAuthenticateCallback);
    }

    /**
     * Post step for opcodes 33, 35 and 37. The stored pair supplies both the prepare response and
     * the original AuthenticateArgs JSON, and no channel info is sent.
     */
    private static void saasPostRequest(final Context context, int opcode, final byte[] resultChallenge,
                                        final PassListener passListener) {
        i(TAG, "saasPostRequest");

        Pair<String, String> pair = getSamsungPassResponseJson(mCallingUid);
        if (pair == null) {
            e(TAG, "saasPostRequest - the response of prepare is null!");
            sendError(opcode, 255, passListener);
            return;
        }

        doPostRequest(context, opcode, null, pair.first, pair.second, resultChallenge, passListener);
    }

    /**
     * Non-channel prepare or type_all: forwards to doPrepareRequest with a null ChannelInfo.
     */
    private static void saasPrepareRequest(final Context context, int opcode, String argsJson,
                                           String samsungPassRequestType,
                                           IPassAuthenticateCallback passAuthenticateCallback) {
        i(TAG, "saasPrepareRequest");

        doPrepareRequest(context, opcode, null, argsJson, samsungPassRequestType, passAuthenticateCallback);
    }

    /**
     * Wraps opcode and errorCode in ResultDataArgs JSON with no result payload. If the listener
     * throws, this only logs, so the caller's error path still completes.
     */
    private static void sendError(int opcode, int errorCode, PassListener passListener) {
        ResultDataArgs dataArgs = ResultDataArgs.newBuilder(opcode, errorCode).build();
        String resultData = dataArgs.toJson();

        try {
            passListener.onResult(resultData);
        } catch (Exception e) {
            e(TAG, "sendError - Exception fail");
            e.printStackTrace();
        }
    }

    /**
     * Returns true without calling setAuthenticatorType when getVersion() is below 20001. Returns false while updating, when
     * not activated, or on a RemoteException.
     */
    static boolean setAuthenticatorType(final Context context, String authenticator) {
        if (isUpdating(context)) {
            return false;
        } else if (!PassStatus.isActivated(getState(context))) {
            w(TAG, "Pass service is not activated");
            return false;
        } else {
            try {
                if (PassConnector.getInstance().getPass(context).getVersion() < 20001) {
                    w(TAG, "Not supported version");
                    return true;
                } else {
                    return PassConnector.getInstance().getPass(context).setAuthenticatorType(authenticator);
                }
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
                return false;
            }
        }
    }

    private static synchronized void setCertificationTokenJson(int callingUid,
                                                               String certificationTokenJson) {
        i(TAG, "setCertificationTokenJson - callingUid : " + callingUid);

        mCertificationTokenJsonMap.put(callingUid, certificationTokenJson);
    }

    private static synchronized void setChallenge(int callingUid, byte[] challenge) {
        i(TAG, "setChallenge - callingUid : " + callingUid);

        mChallengeMap.put(callingUid, challenge);
    }

    private static synchronized void setSamsungPassResponseJson(int callingUid,
                                                                String samsungPassResponseJson,
                                                                String authArgs) {
        i(TAG, "setSamsungPassResponseJson - callingUid : " + callingUid);

        mPrepareSamsungPassResponseJsonMap.put(callingUid,
                Pair.create(samsungPassResponseJson, authArgs));
    }

    private static synchronized void setSimpleLogInResponseJson(int callingUid,
                                                                String samsungPassResponseJson) {
        i(TAG, "setSamsungPassResponseJson - callingUid : " + callingUid);

        mSimpleLogInResponseJsonMap.put(callingUid, samsungPassResponseJson);
    }

    /**
     * Below V40000 the service signs data directly with the args JSON. From V40000 the call needs
     * both a stored prepare response, for RpInfo, and a stored certification token, and either
     * missing leaves an empty result. A null or empty ret at the end throws SignatureException.
     * The early exits instead return null while updating or not activated, and an empty array when
     * the stored args do not parse.
     */
    static byte[] sign(final Context context, byte[] data, AuthenticateArgs args) throws SignatureException {
        if (isUpdating(context)) {
            return null;
        } else if (!PassStatus.isActivated(getState(context))) {
            e(TAG, "sign - Pass service is not activated");
            return null;
        } else {
            byte[] ret = null;
            try {
                if (PassConnector.getInstance().getPass(context).getVersion() < AuthFwVersion.V40000.getVersion()) {
                    ret = PassConnector.getInstance().getPass(context).sign(data,
                            (args == null) ? null : args.toJson());
                } else {
                    RpInfo rpInfo;
                    String certificationTokenJson;
                    AuthenticateArgs authArgs;
                    AdditionalData additionalData = null;

                    // The prepare pair is read, and RpInfo built, directly here rather than
                    // through getRpInfo.
                    Pair<String, String> pair = getSamsungPassResponseJson(mCallingUid);
                    if (pair == null) {
                        e(TAG, "sign - the response of prepare is null!");
                        ret = new byte[0];
                    } else {
                        try {
                            authArgs = AuthenticateArgs.fromJson(pair.second);
                        } catch (Exception e) {
                            e(TAG, "sign - Json fail[1]");
                            e.printStackTrace();
                            return new byte[0];
                        }

                        rpInfo = RpInfo.newBuilder(authArgs.getAppId(), authArgs.getAppVer(), context.getPackageName()).build();
                        certificationTokenJson = getCertificationTokenJson(mCallingUid);
                        // getCertificationTokenJson maps a missing token to "", and that is caught
                        // here, so no request is sent without a token.
                        if (TextUtils.isEmpty(certificationTokenJson)) {
                            e(TAG, "sign - CertificationToken is null");
                            ret = new byte[0];
                        } else {
                            // additionalData comes from the caller's args here, unlike p7Sign,
                            // which uses the stored ones. A parse failure only drops it.
                            if (args != null) {
                                try {
                                    additionalData = AdditionalData.fromJson(args.getAdditionalData());
                                } catch (Exception e) {
                                    e(TAG, "sign - Json fail[2]");
                                    e.printStackTrace();
                                }
                            }

                            Intent intent = new Intent();
                            // rpInfo is placed both inside the SignRequest body and on the outer
                            // SamsungPassRequest.
                            intent.putExtra("key_samsung_pass_request",
                                    SamsungPassRequest.newBuilder(
                                            "operation_authentication_sign",
                                            SignRequest.newBuilder(rpInfo, certificationTokenJson, data,
                                                    additionalData).build().toJson(),
                                            rpInfo
                                    ).build().toJson());

                            Intent response = PassConnector.getInstance().getPass(context).getRequestService().request(intent);
                            ret = response.getByteArrayExtra("key_sign_response");
                        }
                    }
                }
            } catch (RemoteException e) {
                e(TAG, e.getMessage());
            }

            // A RemoteException leaves ret null, and the missing-state branches leave it empty, so
            // all of them end in SignatureException here.
            if (ret == null || ret.length == 0) {
                throw new SignatureException();
            }

            return ret;
        }
    }

    /**
     * Post step of simple login. It takes the pre-token from the stored simple login prepare
     * response and sends type_post with the caller's wrapped data under "operation_simple_log_in".
     * The user id is always DEFAULT_USER_ID. Every failure, the service call included, is reported
     * as 255 rather than thrown, unlike simpleLogInPreRequest.
     */
    private static void simpleLogInPostRequest(Context context, int opcode, String requestArgsJson,
                                               PassListener passListener) {
        // This reads the simple login map, not the SaaS prepare pair, so a SaaS prepare does not
        // satisfy it.
        String prepareResponseJson = getSimpleLogInResponseJson(mCallingUid);
        if (TextUtils.isEmpty(prepareResponseJson)) {
            e(TAG, "simpleLogInPostRequest - the response of prepare is null!");
            sendError(opcode, 255, passListener);
            return;
        }

        PrepareAuthResult response;
        SimpleLogInAuthArgs args = null;
        try {
            args = SimpleLogInAuthArgs.fromJson(requestArgsJson);

            SamsungPassResponse spassResponse = SamsungPassResponse.fromJson(prepareResponseJson);
            AuthenticationResponse authenticationResponse = AuthenticationResponse.fromJson(spassResponse.getResult());
            response = PrepareAuthResult.fromJson(authenticationResponse.getAuthenticationResult());
        } catch (Exception e) {
            e(TAG, "simpleLogInPostRequest - Json fail");
            e.printStackTrace();
            sendError(opcode, 255, passListener);
            return;
        }

        // Unlike the pre step, which always sends "None", the post uses the authenticator named in
        // the caller's args.
        AuthenticationInfo authenticationInfo = AuthenticationInfo.newBuilder(
                DEFAULT_USER_ID,
                args.getSvcEventId(),
                args.getSvcBizCode(),
                AuthenticatorType.integerValueOf(args.getAuthenticator())).build();

        SimpleLogInPostInfo postInfo = SimpleLogInPostInfo.newBuilder(
                authenticationInfo,
                response.getPreToken(),
                args.getWrappedData()).build();

        AuthenticationRequest request = getAuthenticationRequest(opcode, "type_post", postInfo.toJson());

        RpInfo rpInfo = RpInfo.newBuilder(args.getAppId(), args.getAppVer(), context.getPackageName()).build();
        SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder(
                "operation_simple_log_in",
                request.toJson(),
                rpInfo).build();

        Intent intent = new Intent();
        intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());
        try {
            boolean result = PassConnector.getInstance().getPass(context).getRequestService().samsungPassRequest(
                    intent, new SimpleLogInPostCallback(opcode, requestArgsJson, passListener));

            i(TAG, "simpleLogInPostRequest : " + result);
        } catch (Exception e) {
            e(TAG, "simpleLogInPostRequest is invalid");
            e.printStackTrace();
            sendError(opcode, 255, passListener);
        }
    }

    /**
     * Sends the simple login prepare with authenticator "None" and DEFAULT_USER_ID, plus the
     * encrypted session key, CI flag and attachment from the args. Failures throw
     * IllegalArgumentException, which doSvcAuthOperation does not catch, so passListener is not
     * told.
     */
    private static void simpleLogInPreRequest(Context context, int opcode, String requestArgs,
                                              IPassAuthenticateCallback passAuthenticateCallback) {
        SimpleLogInTransactionArgs args = null;
        try {
            args = SimpleLogInTransactionArgs.fromJson(requestArgs);
        } catch (Exception e) {
            e(TAG, "simpleLogInPreRequest - Json fail");
            e.printStackTrace();
            throw new IllegalArgumentException("simpleLogInPreRequest - Json fail");
        }

        // The pre step fixes the authenticator to "None"; the real one is sent only with the post.
        AuthenticationInfo authenticationInfo = AuthenticationInfo.newBuilder(
                DEFAULT_USER_ID,
                args.getSvcEventId(),
                args.getSvcBizCode(),
                AuthenticatorType.integerValueOf("None")).build();

        SimpleLogInPreInfo preInfo = SimpleLogInPreInfo.newBuilder(
                authenticationInfo,
                args.getSessionKeyEnc(),
                args.getIsUseCI(),
                args.getAttachment()).build();

        AuthenticationRequest request = getAuthenticationRequest(opcode, "type_pre", preInfo.toJson());

        RpInfo rpInfo = RpInfo.newBuilder(args.getAppId(), args.getAppVer(), context.getPackageName()).build();
        SamsungPassRequest samsungPassRequest = SamsungPassRequest.newBuilder(
                "operation_simple_log_in",
                request.toJson(),
                rpInfo).build();

        Intent intent = new Intent();
        intent.putExtra("key_samsung_pass_request", samsungPassRequest.toJson());
        try {
            boolean result = PassConnector.getInstance().getPass(context).getRequestService().samsungPassRequest(
                    intent, passAuthenticateCallback);

            i(TAG, "simpleLogInPreRequest : " + result);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("simpleLogInPreRequest is invalid");
        }
    }

    /**
     * Entry point for authentication opcodes. It checks update state, activation and the license,
     * then hands off to doSvcAuthOperation, directly or after a retry or license activation.
     * Results reach listener through SvcAuthenticationCallback.
     */
    static void svcAuthOperation(final Context context, final int opcode, final Object listener,
                                 final String requestArgs, final byte[] resultChallenge) {
        // The callback is created before the update check, so the retry after an update reports
        // through this same object.
        final PassListener svcAuthListener = new SvcAuthenticationCallback(context, opcode, listener);

        // Unlike the other parking methods, the retry calls doSvcAuthOperation directly. The
        // activation and license checks below are therefore not repeated after the update.
        if (isUpdating(context)) {
            registerUpdateListener(
                    new UpdateListener() {
                        @Override
                        public void onFinished() {
                            removeUpdateListener(this);

                            doSvcAuthOperation(context, opcode, svcAuthListener, requestArgs, resultChallenge);
                        }
                    }
            );
        } else if (!PassStatus.isActivated(getState(context))) {
            // When not activated, the listener gets 255 at once and no service request is made.
            w(TAG, "Pass service is not activated");

            try {
                String authResult = ResultDataArgs.newBuilder(opcode,
                        255).build().toJson();
                svcAuthListener.onResult(authResult);
            } catch (RemoteException e) {
                e(TAG, "RemoteException : " + e.getMessage());
            }
        } else {
            // The license is checked only when isNotSupportVersion(V20010) is true. Other
            // frameworks go straight to the operation.
            if (AuthFwVersion.isNotSupportVersion(context, AuthFwVersion.V20010)
                    && !hasPassLicense(context)) {
                activateLicense(context, 5, new ActivateLicenseListener() {
                    @Override
                    public void onFinished(int errorCode) {
                        // Only errorCode 0 from activation continues to the operation. Any other
                        // value is reported as 1, not as the activation's own code.
                        if (errorCode == 0) {
                            doSvcAuthOperation(context, opcode, svcAuthListener, requestArgs, resultChallenge);
                        } else {
                            try {
                                String authResult = ResultDataArgs.newBuilder(opcode, 1)
                                        .build().toJson();
                                svcAuthListener.onResult(authResult);
                            } catch (RemoteException e) {
                                e(TAG, "RemoteException : " + e.getMessage());
                            }
                        }
                    }
                });
            } else {
                doSvcAuthOperation(context, opcode, svcAuthListener, requestArgs, resultChallenge);
            }
        }
    }

    /**
     * Uses opcode 50 and a "certificate_update" request carrying algorithm, encoded certificate,
     * environment, otp and, from V40000, the stored token. As with the other certificate methods,
     * a missing prepare response returns silently, and exceptions are only logged.
     */
    static void updateCertificate(final Context context, CmpUpdateCertListener listener,
                                  String algorithm, X509Certificate certificate, String environment,
                                  byte[] otp) {
        if (isUpdating(context)) {
            registerUpdateListener(
                    new UpdateListener() {
                        @Override
                        public void onFinished() {
                            removeUpdateListener(this);

                            updateCertificate(context, listener, algorithm, certificate, environment, otp);
                        }
                    }
            );
        } else {
            CertificateCallback callback = new CertificateCallback(context,
                    50, listener);
            try {
                if (PassConnector.getInstance().getPass(context).getVersion() >= AuthFwVersion.V40000.getVersion()) {
                    String certificationTokenJson = getCertificationTokenJson(mCallingUid);
                    RpInfo rpInfo = getRpInfo(context);
                    if (rpInfo == null) {
                        return;
                    }

                    byte[] certBytes = certificate.getEncoded();

                    CertificateRequest certRequest = CertificateRequest.newBuilder(
                            "certificate_update",
                            CertificateUpdateInfo.newBuilder(algorithm, certBytes, environment, otp,
                                    certificationTokenJson).build().toJson()
                    ).build();

                    SamsungPassRequest request = SamsungPassRequest.newBuilder(
                            "operation_certificate",
                            certRequest.toJson(),
                            rpInfo).build();

                    Intent intent = new Intent();
                    intent.putExtra("key_samsung_pass_request", request.toJson());

                    PassConnector.getInstance().getPass(context).getRequestService().samsungPassRequest(
                            intent, new CertRequestCallback(50, callback));
                } else {
                    PassConnector.getInstance().getPass(context).updateCertificate(callback,
                            algorithm, certificate.getEncoded(), environment, otp);
                }
            } catch (CertificateEncodingException e) {
                e(TAG, "cert encoding fail");
            } catch (Exception e) {
                e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Receives the single-round type_all reply. It stores the response with the args under the
     * binder caller's uid, plus the certification token when present. It then reports an
     * AuthenticateResult built from the args' user, event and authenticator and the result's
     * tokens and certificates. No challenge is stored. A null intent or unparseable JSON gives
     * 255.
     */
    private static class AuthCallbackForSystemUi extends IPassAuthenticateCallback.Stub {
        private final int opCode;
        private final String authArgsJson;
        private final PassListener passListener;

        private AuthCallbackForSystemUi(int opcode, final String authArgsJson,
                                        final PassListener passListener) {
            this.opCode = opcode;
            this.authArgsJson = authArgsJson;
            this.passListener = passListener;
        }

        @Override
        public void authenticateCallback(int errorCode, Intent intent) throws RemoteException {
            i(TAG, "AuthCallbackForSystemUi - authenticateCallback");
            // errorCode is used only for the log on the null-intent path. On success, the code
            // inside the response JSON is what gets reported.
            if (intent != null) {
                String responseJson = intent.getStringExtra("key_samsung_pass_response");

                AuthenticateArgs args;
                AuthenticationResponse response;
                AuthenticationResult result;
                try {
                    args = AuthenticateArgs.fromJson(authArgsJson);

                    SamsungPassResponse spassResponse = SamsungPassResponse.fromJson(responseJson);
                    response = AuthenticationResponse.fromJson(spassResponse.getResult());
                    result = AuthenticationResult.fromJson(response.getAuthenticationResult());
                } catch (Exception e) {
                    e(TAG, "authenticateCallback - Json fail");
                    e.printStackTrace();
                    sendError(opCode, 255, passListener);
                    return;
                }

                // mCallingUid is overwritten before the maps are written. Later sign, p7Sign and
                // certificate calls therefore read this callback's entries, whichever caller
                // started them.
                mCallingUid = Binder.getCallingUid();
                setSamsungPassResponseJson(mCallingUid, responseJson, authArgsJson);
                if (result.getCertificationToken() != null) {
                    setCertificationTokenJson(mCallingUid, result.getCertificationToken());
                }

                AuthenticateResult authenticateResult = AuthenticateResult.newBuilder(
                        args.getSvcUserId(),
                        result.getAuthToken(),
                        args.getAuthenticator()).setSvcEventId(args.getSvcEventId())
                        .setDeviceRootKeyCert(result.getDeviceRootKeyCert())
                        .setAccountKeyCert(result.getAccountKeyCert())
                        .setBindAssertion(result.getBindAssertion()).build();

                // The error code forwarded is the one inside the JSON response, not the errorCode
                // parameter.
                ResultDataArgs resultDataArgs = ResultDataArgs.newBuilder(opCode, response.getErrorCode()).setAuthenticateResult(
                        authenticateResult.toJson()).build();

                passListener.onResult(resultDataArgs.toJson());
            } else {
                e(TAG, "AuthCallbackForSystemUi - callback intent is null // errorCode [ " + errorCode + " ]" );
                sendError(opCode, 255, passListener);
            }
        }
    }

    /**
     * Builds the same AuthenticateResult as AuthCallbackForSystemUi, but for the post step. It
     * stores only the certification token and leaves the prepare pair as it was, so getRpInfo
     * still finds the prepare's args for later sign or certificate calls.
     */
    private static class AuthPostCallback extends IPassAuthenticateCallback.Stub {
        private final int opCode;
        private final String authArgsJson;
        private final PassListener passListener;

        private AuthPostCallback(int opcode, String authArgsJson, PassListener passListener) {
            this.opCode = opcode;
            this.authArgsJson = authArgsJson;
            this.passListener = passListener;
        }

        @Override
        public void authenticateCallback(int errorCode, Intent intent) throws RemoteException {
            i(TAG, "AuthPostCallback - authenticateCallback");
            if (intent != null) {
                String responseJson = intent.getStringExtra("key_samsung_pass_response");

                AuthenticateArgs args;
                AuthenticationResponse response;
                AuthenticationResult result;
                try {
                    args = AuthenticateArgs.fromJson(authArgsJson);

                    SamsungPassResponse spassResponse = SamsungPassResponse.fromJson(responseJson);
                    response = AuthenticationResponse.fromJson(spassResponse.getResult());
                    result = AuthenticationResult.fromJson(response.getAuthenticationResult());
                } catch (Exception e) {
                    e(TAG, "authenticateCallback - Json fail");
                    e.printStackTrace();
                    sendError(opCode, 255, passListener);
                    return;
                }

                mCallingUid = Binder.getCallingUid();
                // The token is stored only when the result carries one; otherwise any earlier
                // token for this uid stays.
                if (result.getCertificationToken() != null) {
                    setCertificationTokenJson(mCallingUid, result.getCertificationToken());
                }

                AuthenticateResult authenticateResult = AuthenticateResult.newBuilder(
                        args.getSvcUserId(),
                        result.getAuthToken(),
                        args.getAuthenticator()).setSvcEventId(args.getSvcEventId())
                        .setDeviceRootKeyCert(result.getDeviceRootKeyCert())
                        .setAccountKeyCert(result.getAccountKeyCert())
                        .setBindAssertion(result.getBindAssertion()).build();

                ResultDataArgs resultDataArgs = ResultDataArgs.newBuilder(opCode, response.getErrorCode()).setAuthenticateResult(
                        authenticateResult.toJson()).build();

                passListener.onResult(resultDataArgs.toJson());
            } else {
                e(TAG, "AuthPostCallback - callback intent is null // errorCode [ " + errorCode + " ]" );
                sendError(opCode, 255, passListener);
            }
        }
    }

    /**
     * Handles the prepare reply. It stores the response with the args and the challenge that
     * generateChallenge returns, then forwards the raw PrepareAuthResult JSON as the authenticate
     * result. A null challenge is logged and leaves any older challenge for this uid in place.
     */
    private static class AuthPrepareCallback extends IPassAuthenticateCallback.Stub {
        private final int opCode;
        private final String authArgsJson;
        private final PassListener passListener;

        private AuthPrepareCallback(int opCode, String authArgsJson, final PassListener passListener) {
            this.opCode = opCode;
            this.authArgsJson = authArgsJson;
            this.passListener = passListener;
        }

        @Override
        public void authenticateCallback(int errorCode, Intent intent) throws RemoteException {
            i(TAG, "AuthPrepareCallback - authenticateCallback");
            if (intent != null) {
                String responseJson = intent.getStringExtra("key_samsung_pass_response");

                AuthenticationResponse response;
                PrepareAuthResult result;
                try {
                    SamsungPassResponse spassResponse = SamsungPassResponse.fromJson(responseJson);
                    response = AuthenticationResponse.fromJson(spassResponse.getResult());
                    result = PrepareAuthResult.fromJson(response.getAuthenticationResult());
                } catch (Exception e) {
                    e(TAG, "authenticateCallback - Json fail");
                    e.printStackTrace();
                    sendError(opCode, 255, passListener);
                    return;
                }

                mCallingUid = Binder.getCallingUid();
                // authArgsJson is stored as given, which is ChannelAuthenticateArgs JSON for
                // 12288, 12290 and 12292 and AuthenticateArgs JSON for 32, 34 and 36.
                setSamsungPassResponseJson(mCallingUid, responseJson, authArgsJson);
                if (result.getChallenge() == null) {
                    e(TAG, "authenticateCallback - challenge is null");
                } else {
                    setChallenge(mCallingUid, result.getChallenge());
                }

                // The caller receives the prepare result JSON unchanged as its authenticate
                // result, with the error code taken from the response.
                ResultDataArgs resultData = ResultDataArgs.newBuilder(opCode, response.getErrorCode())
                        .setAuthenticateResult(response.getAuthenticationResult())
                        .build();

                passListener.onResult(resultData.toJson());
            } else {
                e(TAG, "AuthPrepareCallback - callback intent is null // errorCode [ " + errorCode + " ]" );
                sendError(opCode, 255, passListener);
            }
        }
    }

    /**
     * Adapts certificate replies from V40000 to the older callback form. It forwards the service's
     * errorCode unchanged, also when the intent is null, the response is missing or the JSON is
     * bad, and attaches the response result as additional data when that result is not empty.
     */
    private static class CertRequestCallback extends IPassAuthenticateCallback.Stub {
        private final int opCode;
        private final PassListener passListener;

        private CertRequestCallback(int opcode, PassListener passListener) {
            this.opCode = opcode;
            this.passListener = passListener;
        }

        @Override
        public void authenticateCallback(int errorCode, Intent intent) {
            i(TAG, "CertRequestCallback - authenticateCallback");

            // Unlike the authentication callbacks, the failure paths here pass the received
            // errorCode on instead of 255.
            if (intent == null) {
                e(TAG, "authenticateCallback - callback intent is null // errorCode [ " + errorCode + " ]" );
                sendError(opCode, errorCode, passListener);
                return;
            }

            String responseJson = intent.getStringExtra("key_samsung_pass_response");
            if (responseJson == null) {
                e(TAG, "authenticateCallback - responseJson is null");
                sendError(opCode, errorCode, passListener);
                return;
            }

            SamsungPassResponse response;
            try {
                response = SamsungPassResponse.fromJson(responseJson);
            } catch (Exception e) {
                e(TAG, "authenticateCallback - Json fail");
                e.printStackTrace();
                sendError(opCode, errorCode, passListener);
                return;
            }

            try {
                ResultDataArgs.Builder builder = ResultDataArgs.newBuilder(opCode, errorCode);
                // An empty or null result is left out, so the listener then receives only opcode
                // and error code.
                if (!TextUtils.isEmpty(response.getResult())) {
                    builder.setAdditionalData(response.getResult());
                }
                ResultDataArgs resultData = builder.build();

                passListener.onResult(resultData.toJson());
            } catch (RemoteException e) {
                e(TAG, "authenticateCallback - exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the result with DEFAULT_USER_ID and also sets the auth token as the simple login auth
     * token. It stores the certification token when present but no prepare pair, so sign and the
     * certificate methods still depend on a SaaS prepare.
     */
    private static class SimpleLogInPostCallback extends IPassAuthenticateCallback.Stub {
        private final int opCode;
        private final String authArgsJson;
        private final PassListener passListener;

        private SimpleLogInPostCallback(int opcode, String authArgsJson, PassListener passListener) {
            this.opCode = opcode;
            this.authArgsJson = authArgsJson;
            this.passListener = passListener;
        }

        @Override
        public void authenticateCallback(int errorCode, Intent intent) throws RemoteException {
            i(TAG, "SimpleLogInPostCallback - authenticateCallback");
            if (intent != null) {
                String responseJson = intent.getStringExtra("key_samsung_pass_response");

                SimpleLogInAuthArgs args;
                AuthenticationResponse response;
                AuthenticationResult result;
                try {
                    args = SimpleLogInAuthArgs.fromJson(authArgsJson);

                    SamsungPassResponse spassResponse = SamsungPassResponse.fromJson(responseJson);
                    response = AuthenticationResponse.fromJson(spassResponse.getResult());
                    result = AuthenticationResult.fromJson(response.getAuthenticationResult());
                } catch (Exception e) {
                    e(TAG, "authenticateCallback - Json fail");
                    e.printStackTrace();
                    sendError(opCode, 255, passListener);
                    return;
                }

                mCallingUid = Binder.getCallingUid();
                if (result.getCertificationToken() != null) {
                    setCertificationTokenJson(mCallingUid, result.getCertificationToken());
                }

                AuthenticateResult authenticateResult = AuthenticateResult.newBuilder(
                        DEFAULT_USER_ID,
                        result.getAuthToken(),
                        args.getAuthenticator())
                        .setSvcEventId(args.getSvcEventId())
                        .setDeviceRootKeyCert(result.getDeviceRootKeyCert())
                        .setAccountKeyCert(result.getAccountKeyCert())
                        .setBindAssertion(result.getBindAssertion()).build();

                // The auth token appears twice: inside the AuthenticateResult JSON and as a
                // separate simple login field.
                ResultDataArgs resultDataArgs = ResultDataArgs.newBuilder(opCode, response.getErrorCode())
                        .setAuthenticateResult(authenticateResult.toJson())
                        .setSimpleLoginAuthToken(result.getAuthToken())
                        .build();

                passListener.onResult(resultDataArgs.toJson());
            } else {
                e(TAG, "SimpleLogInPostCallback - callback intent is null // errorCode [ " + errorCode + " ]" );
                sendError(opCode, 255, passListener);
            }
        }
    }

    /**
     * Handles the simple login prepare reply. It reports only the expiry seconds and sent time,
     * keeps the full response in the simple login map, and puts the challenge in the shared
     * challenge map, where generateChallenge also reads it.
     */
    private static class SimpleLogInPrepareCallback extends IPassAuthenticateCallback.Stub {
        private final int opCode;
        private final PassListener passListener;

        private SimpleLogInPrepareCallback(int opCode, final PassListener passListener) {
            this.opCode = opCode;
            this.passListener = passListener;
        }

        @Override
        public void authenticateCallback(int errorCode, Intent intent) throws RemoteException {
            i(TAG, "SimpleLogInPrepareCallback - authenticateCallback");
            if (intent != null) {
                String responseJson = intent.getStringExtra("key_samsung_pass_response");

                AuthenticationResponse response;
                PrepareAuthResult result;
                try {
                    SamsungPassResponse spassResponse = SamsungPassResponse.fromJson(responseJson);
                    response = AuthenticationResponse.fromJson(spassResponse.getResult());
                    result = PrepareAuthResult.fromJson(response.getAuthenticationResult());
                } catch (Exception e) {
                    e(TAG, "SimpleLogInPrepareCallback - Json fail");
                    e.printStackTrace();
                    sendError(opCode, 255, passListener);
                    return;
                }

                // The transaction result is built before anything is stored, from the parsed
                // PrepareAuthResult.
                SimpleLoginTransactionResult transactionResult = SimpleLoginTransactionResult.newBuilder(
                        result.getExpiredSec(), result.getSentTime()).build();

                mCallingUid = Binder.getCallingUid();
                // Written to the simple login map, so simpleLogInPostRequest can take the
                // pre-token from it; the SaaS prepare pair is not touched.
                setSimpleLogInResponseJson(mCallingUid, responseJson);
                if (result.getChallenge() == null) {
                    e(TAG, "authenticateCallback - challenge is null");
                } else {
                    setChallenge(mCallingUid, result.getChallenge());
                }

                ResultDataArgs resultData = ResultDataArgs.newBuilder(opCode, response.getErrorCode())
                        .setAuthenticateResult(transactionResult.toJson()).build();

                passListener.onResult(resultData.toJson());
            } else {
                e(TAG, "SimpleLogInPrepareCallback - callback intent is null // errorCode [ " + errorCode + " ]" );
                sendError(opCode, 255, passListener);
            }
        }
    }
}
