// Stand-in for the outside pass SDK: the public face of ProcessPass, written from its callers
// (BaseApplication, PassAuthHelper). Each call hands on to ProcessPass.
package com.samsung.android.authfw.pass.sdk;

import android.content.Context;

import com.samsung.android.authfw.pass.common.args.SimpleLogInAuthArgs;
import com.samsung.android.authfw.pass.common.args.SimpleLogInTransactionArgs;
import com.samsung.android.authfw.pass.sdk.listener.SimpleLogInAuthListener;
import com.samsung.android.authfw.pass.sdk.listener.SimpleLogInTransactionListener;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;

import pass.sdk.internal.util.DeviceChecker;

public class PassService {
    /** Operation codes of the simple log-in steps (ProcessPass.doSvcAuthOperation). */
    private static final int SIMPLE_LOG_IN_PRE = 4098;
    private static final int SIMPLE_LOG_IN_POST = 4099;

    private static PassService instance;
    private final Context context;

    private PassService(Context context) {
        this.context = context;
    }

    public static synchronized PassService getInstance(Context context) {
        if (instance == null) {
            instance = new PassService(context.getApplicationContext());
        }
        return instance;
    }

    /** Connects to the pass service; a device of another maker, or no service, is unsupported. */
    public void initialize() throws PassUnsupportedException {
        if (!DeviceChecker.isSamsungDevice()) {
            sdkLog.e("PassService", "not a supported device");
            throw new PassUnsupportedException(PassUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
        ProcessPass.initialize(context);
    }

    public int getState() {
        return (int) ProcessPass.getState(context);
    }

    public int getVersion() {
        return ProcessPass.getVersion(context);
    }

    public void registerAuthenticator(String authenticator) {
        ProcessPass.registerAuthenticator(context, authenticator);
    }

    public void simpleLogInTransaction(SimpleLogInTransactionArgs args, SimpleLogInTransactionListener listener) {
        ProcessPass.svcAuthOperation(context, SIMPLE_LOG_IN_PRE, listener, args.toJson(), null);
    }

    public void simpleLogInAuthenticate(SimpleLogInAuthArgs args, SimpleLogInAuthListener listener) {
        ProcessPass.svcAuthOperation(context, SIMPLE_LOG_IN_POST, listener, args.toJson(), null);
    }
}
