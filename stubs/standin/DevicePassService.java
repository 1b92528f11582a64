// Stand-in for the pass service on the phone (the outside service PassConnector looks up): an
// activated pass service of framework version 40000 with the Fingerprint authenticator registered,
// which turns the simple log-in requests into results. Its pass account is system property
// standin.pass.account (default: the first user of data/pass-users.json); standin.pass.state sets
// its state word (default 0, ready). Tests and runs put it where PassConnector looks:
//   ShadowServiceManager.addBinderService("com.samsung.android.pass.IPassService", RemotePassService.class, new DevicePassService());
package standin;

import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.google.gson.JsonObject;
import com.samsung.android.authfw.pass.common.AuthenticatorType;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationRequest;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationResponse;
import com.samsung.android.authfw.pass.sdk.v2.message.AuthenticationResult;
import com.samsung.android.authfw.pass.sdk.v2.message.PrepareAuthResult;
import com.samsung.android.authfw.pass.sdk.v2.message.SamsungPassRequest;
import com.samsung.android.authfw.pass.sdk.v2.message.SamsungPassResponse;
import com.samsung.android.authfw.pass.sdk.v2.message.SimpleLogInPostInfo;
import com.samsung.android.authfw.pass.sdk.v2.message.SimpleLogInPreInfo;
import com.samsung.android.authfw.pass.service.IPassAuthenticateCallback;

import ipc.pass.DsvListener;
import ipc.pass.PassListener;
import ipc.pass.RemotePassService;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DevicePassService extends RemotePassService.Stub implements RemotePassService.RequestService {
    static final int EXPIRED_SEC = 180;
    /** Answer code of a refused request; the SDK then reports 255. */
    private static final int REFUSED = 1;
    private static final List<String> AUTHENTICATORS = Collections.singletonList("Fingerprint");

    /** Open transactions by prepare token. */
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Transaction {
        final String svcEventId;
        final String sessionKey;
        final boolean useCI;
        final long sentTime;

        Transaction(String svcEventId, String sessionKey, boolean useCI, long sentTime) {
            this.svcEventId = svcEventId;
            this.sessionKey = sessionKey;
            this.useCI = useCI;
            this.sentTime = sentTime;
        }
    }

    @Override
    public boolean samsungPassRequest(Intent intent, IPassAuthenticateCallback callback) throws RemoteException {
        SamsungPassRequest request = SamsungPassRequest.fromJson(intent.getStringExtra(SamsungPassRequest.KEY_SAMSUNG_PASS_REQUEST));
        if (!SamsungPassRequest.Operation.OPERATION_SIMPLE_LOG_IN.equals(request.getOperationCode())) {
            return false;
        }
        AuthenticationRequest auth = AuthenticationRequest.fromJson(request.getOperation());
        String result = AuthenticationRequest.Type.TYPE_PRE.equals(auth.getType())
                ? prepare(SimpleLogInPreInfo.fromJson(auth.getRequest()))
                : authenticate(SimpleLogInPostInfo.fromJson(auth.getRequest()));
        if (result == null) {
            callback.authenticateCallback(REFUSED, null);
            return true;
        }
        String response = AuthenticationResponse.newBuilder(auth.getAuthenticationCode(), auth.getType(), 0, result).build().toJson();
        Intent answer = new Intent();
        answer.putExtra(SamsungPassResponse.KEY_SAMSUNG_PASS_RESPONSE,
                SamsungPassResponse.newBuilder(request.getRequestCode(), request.getOperationCode(), response).build().toJson());
        callback.authenticateCallback(0, answer);
        return true;
    }

    private String prepare(SimpleLogInPreInfo pre) {
        String preToken = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        transactions.put(preToken, new Transaction(pre.getAuthenticationInfo().getSvcEventId(), pre.getSessionKey(), pre.isUseCI(), now));
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        return PrepareAuthResult.newBuilder(challenge, preToken).setExpiredSec(EXPIRED_SEC).setSentTime(now).build().toJson();
    }

    /** The token names the transaction, the account and the session key; it goes back sealed for the app. */
    private String authenticate(SimpleLogInPostInfo post) {
        Transaction transaction = transactions.remove(post.getPrepareToken());
        if (transaction == null || !transaction.svcEventId.equals(post.getAuthenticationInfo().getSvcEventId())
                || post.getAuthenticationInfo().getVerificationType() != AuthenticatorType.integerValueOf("Fingerprint")
                || System.currentTimeMillis() > transaction.sentTime + EXPIRED_SEC * 1000L) {
            return null;
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("svcEventId", transaction.svcEventId);
        claims.addProperty("account", System.getProperty("standin.pass.account", "hong.gildong@pass.example"));
        claims.addProperty("sessionKey", transaction.sessionKey);
        claims.addProperty("useCI", transaction.useCI);
        try {
            String sealed = PassKeys.seal(PassKeys.openSessionKey(transaction.sessionKey), PassKeys.issueToken(claims));
            return AuthenticationResult.newBuilder(sealed).build().toJson();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public RemotePassService.RequestService getRequestService() {
        return this;
    }

    @Override
    public int getStatusCode() {
        return 0;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public long getState() {
        return Long.getLong("standin.pass.state", 0L);
    }

    @Override
    public int getVersion() {
        return 40000;
    }

    @Override
    public List<String> getSupportedAuthenticators() {
        return AUTHENTICATORS;
    }

    @Override
    public List<String> getEnabledAuthenticators() {
        return AUTHENTICATORS;
    }

    @Override
    public boolean j0(int licenseType) {
        return true;
    }

    // What follows is not offered by this stand-in (certificates, signing, direct calls of older
    // frameworks); the SDK handles the refusal as it handles a failed call.

    private static RemoteException notOffered() {
        return new RemoteException("not offered by the stand-in pass service");
    }

    @Override
    public Intent request(Intent request) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void B0(int licenseType, PassListener callback) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void activityOperation(int operation, String authenticator, PassListener callback, byte[] data) throws RemoteException {
        throw notOffered();
    }

    @Override
    public byte[] continuousSign(String algorithm, byte[] plainData, byte[] certificate, String argsJson) throws RemoteException {
        throw notOffered();
    }

    @Override
    public boolean deleteCertificate(byte[] certificate, byte[] rValue) throws RemoteException {
        throw notOffered();
    }

    @Override
    public boolean discardSignPermission(String argsJson) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void svcAuthOperation(int opcode, PassListener callback, String argsJson, byte[] challenge) throws RemoteException {
        throw notOffered();
    }

    @Override
    public byte[] generateChallenge() throws RemoteException {
        throw notOffered();
    }

    @Override
    public List<String> getCertificates() throws RemoteException {
        throw notOffered();
    }

    @Override
    public String getInformation(String name) throws RemoteException {
        throw notOffered();
    }

    @Override
    public byte[] getRValue(byte[] certificate) throws RemoteException {
        throw notOffered();
    }

    @Override
    public int initDSV() throws RemoteException {
        throw notOffered();
    }

    @Override
    public void issueCertificate(PassListener callback, String algorithm, String refNum, String authCode, int testModel, String environment, byte[] otp) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void ocspVerify(PassListener callback, byte[] sign, int testModel, String environment, String additionalDataJson) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void openDSVInputView(DsvListener callback, String argsJson, String reserved) throws RemoteException {
        throw notOffered();
    }

    @Override
    public byte[] p7Sign(String algorithm, byte[] plainData, byte[] certificate, String certificationToken, boolean hasDetachedData, ParcelFileDescriptor fd) throws RemoteException {
        throw notOffered();
    }

    @Override
    public byte[] p7Verify(byte[] pkcs7Data, ParcelFileDescriptor fd, byte[] reservedData) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void reissueCertificate(PassListener callback, String algorithm, String refNum, String authCode, int testModel, String environment, byte[] otp) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void revokeCertificate(PassListener callback, byte[] certificate, int revokeState, String environment, byte[] otp) throws RemoteException {
        throw notOffered();
    }

    @Override
    public boolean setAuthenticatorType(String authenticator) throws RemoteException {
        throw notOffered();
    }

    @Override
    public byte[] sign(byte[] data, String argsJson) throws RemoteException {
        throw notOffered();
    }

    @Override
    public void updateCertificate(PassListener callback, String algorithm, byte[] certificate, String environment, byte[] otp) throws RemoteException {
        throw notOffered();
    }
}
