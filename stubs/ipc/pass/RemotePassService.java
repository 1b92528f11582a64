// Stand-in for the outside pass SDK: the pass service's binder interface, written from its callers
// (PassConnector, ProcessPass). The letter names are the ones the callers use. The transaction codes
// are not known, so only an in-process service can be reached.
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
    int l1() throws RemoteException;
    /** The v2 message channel. */
    RequestService K0() throws RemoteException;
    void B0(int licenseType, PassListener callback) throws RemoteException;
    void n1(int operation, String authenticator, PassListener callback, byte[] data) throws RemoteException;
    byte[] n0(String algorithm, byte[] plainData, byte[] certificate, String argsJson) throws RemoteException;
    boolean r0(byte[] certificate, byte[] rValue) throws RemoteException;
    boolean u0(String argsJson) throws RemoteException;
    void V(int opcode, PassListener callback, String argsJson, byte[] challenge) throws RemoteException;
    byte[] x() throws RemoteException;
    List<String> O() throws RemoteException;
    List<String> e0() throws RemoteException;
    String y(String name) throws RemoteException;
    byte[] g1(byte[] certificate) throws RemoteException;
    List<String> J() throws RemoteException;
    boolean j0(int licenseType) throws RemoteException;
    int b0() throws RemoteException;
    void W0(PassListener callback, String algorithm, String refNum, String authCode, int testModel, String environment, byte[] otp) throws RemoteException;
    void X0(PassListener callback, byte[] sign, int testModel, String environment, String additionalDataJson) throws RemoteException;
    void E0(DsvListener callback, String argsJson, String reserved) throws RemoteException;
    byte[] K(String algorithm, byte[] plainData, byte[] certificate, String certificationToken, boolean hasDetachedData, ParcelFileDescriptor fd) throws RemoteException;
    byte[] w0(byte[] pkcs7Data, ParcelFileDescriptor fd, byte[] reservedData) throws RemoteException;
    void x0(PassListener callback, String algorithm, String refNum, String authCode, int testModel, String environment, byte[] otp) throws RemoteException;
    void P0(PassListener callback, byte[] certificate, int revokeState, String environment, byte[] otp) throws RemoteException;
    boolean w(String authenticator) throws RemoteException;
    byte[] D0(byte[] data, String argsJson) throws RemoteException;
    void i1(PassListener callback, String algorithm, byte[] certificate, String environment, byte[] otp) throws RemoteException;

    /** What K0() returns: requests and answers as JSON in Intent extras. */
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
