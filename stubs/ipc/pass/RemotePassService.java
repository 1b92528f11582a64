// Stand-in for the outside pass SDK: the pass service's binder interface, written from its callers
// (PassConnector, ProcessPass). The methods are named for the ProcessPass calls they serve; the two
// licence calls keep the letter names the callers use. The transaction codes are not known, so only
// an in-process service can be reached.
package ipc.pass;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.samsung.android.authfw.pass.service.IPassAuthenticateCallback;

import java.util.List;

public interface RemotePassService extends IInterface {
    int getStatusCode() throws RemoteException;
    boolean isReady() throws RemoteException;
    long getState() throws RemoteException;
    /** Framework version, e.g. 40000. */
    int getVersion() throws RemoteException;
    /** The v2 message channel. */
    RequestService getRequestService() throws RemoteException;
    void B0(int licenseType, PassListener callback) throws RemoteException;
    void activityOperation(int operation, String authenticator, PassListener callback, byte[] data) throws RemoteException;
    byte[] continuousSign(String algorithm, byte[] plainData, byte[] certificate, String argsJson) throws RemoteException;
    boolean deleteCertificate(byte[] certificate, byte[] rValue) throws RemoteException;
    boolean discardSignPermission(String argsJson) throws RemoteException;
    void svcAuthOperation(int opcode, PassListener callback, String argsJson, byte[] challenge) throws RemoteException;
    byte[] generateChallenge() throws RemoteException;
    List<String> getCertificates() throws RemoteException;
    List<String> getEnabledAuthenticators() throws RemoteException;
    String getInformation(String name) throws RemoteException;
    byte[] getRValue(byte[] certificate) throws RemoteException;
    List<String> getSupportedAuthenticators() throws RemoteException;
    boolean j0(int licenseType) throws RemoteException;
    int initDSV() throws RemoteException;
    void issueCertificate(PassListener callback, String algorithm, String refNum, String authCode, int testModel, String environment, byte[] otp) throws RemoteException;
    void ocspVerify(PassListener callback, byte[] sign, int testModel, String environment, String additionalDataJson) throws RemoteException;
    void openDSVInputView(DsvListener callback, String argsJson, String reserved) throws RemoteException;
    byte[] p7Sign(String algorithm, byte[] plainData, byte[] certificate, String certificationToken, boolean hasDetachedData, ParcelFileDescriptor fd) throws RemoteException;
    byte[] p7Verify(byte[] pkcs7Data, ParcelFileDescriptor fd, byte[] reservedData) throws RemoteException;
    void reissueCertificate(PassListener callback, String algorithm, String refNum, String authCode, int testModel, String environment, byte[] otp) throws RemoteException;
    void revokeCertificate(PassListener callback, byte[] certificate, int revokeState, String environment, byte[] otp) throws RemoteException;
    boolean setAuthenticatorType(String authenticator) throws RemoteException;
    byte[] sign(byte[] data, String argsJson) throws RemoteException;
    void updateCertificate(PassListener callback, String algorithm, byte[] certificate, String environment, byte[] otp) throws RemoteException;

    /** What getRequestService() returns: requests and answers as JSON in Intent extras. */
    interface RequestService {
        boolean samsungPassRequest(Intent request, IPassAuthenticateCallback callback) throws RemoteException;
        Intent request(Intent request) throws RemoteException;
    }

    abstract class Stub extends Binder implements RemotePassService {
        private static final String DESCRIPTOR = "ipc.pass.RemotePassService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Only a service in this process is returned; any other binder gives null. */
        public static RemotePassService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof RemotePassService ? (RemotePassService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
