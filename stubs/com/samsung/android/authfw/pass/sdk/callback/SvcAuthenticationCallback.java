// Stand-in for the outside pass SDK: turns a service authentication result (ResultDataArgs JSON)
// into a call of the caller's listener on the main thread, written from its callers (ProcessPass,
// PassService's two simple log-in listeners).
package com.samsung.android.authfw.pass.sdk.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.authfw.pass.common.args.ResultDataArgs;
import com.samsung.android.authfw.pass.common.args.SimpleLoginTransactionResult;
import com.samsung.android.authfw.pass.sdk.listener.SimpleLogInAuthListener;
import com.samsung.android.authfw.pass.sdk.listener.SimpleLogInTransactionListener;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;

import ipc.pass.PassListener;

public class SvcAuthenticationCallback extends PassListener.Stub {
    private final int opcode;
    private final Object listener;

    public SvcAuthenticationCallback(Context context, int opcode, Object listener) {
        this.opcode = opcode;
        this.listener = listener;
    }

    @Override
    public void onResult(String resultData) {
        ResultDataArgs result = ResultDataArgs.fromJson(resultData);
        new Handler(Looper.getMainLooper()).post(() -> deliver(result));
    }

    private void deliver(ResultDataArgs result) {
        int errorCode = result.getErrorCode();
        if (listener instanceof SimpleLogInTransactionListener) {
            SimpleLoginTransactionResult transaction = errorCode == 0 && result.getAuthenticateResult() != null
                    ? SimpleLoginTransactionResult.fromJson(result.getAuthenticateResult()) : null;
            ((SimpleLogInTransactionListener) listener).onFinished(errorCode,
                    transaction == null ? 0 : transaction.getExpiredSec(),
                    transaction == null ? 0 : transaction.getSentTime());
        } else if (listener instanceof SimpleLogInAuthListener) {
            ((SimpleLogInAuthListener) listener).onFinished(errorCode, result.getSimpleLoginAuthToken());
        } else {
            sdkLog.w("SvcAuthenticationCallback", "no listener for opcode " + opcode + ", error " + errorCode);
        }
    }
}
