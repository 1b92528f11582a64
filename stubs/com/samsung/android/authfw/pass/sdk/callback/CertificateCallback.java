// Stand-in for the outside pass SDK: receives an operation result for ProcessPass, written from its
// caller. The listener types it is given have no methods the app uses, so the result is logged.
package com.samsung.android.authfw.pass.sdk.callback;

import android.content.Context;

import com.samsung.android.authfw.pass.sdk.util.sdkLog;

import ipc.pass.PassListener;

public class CertificateCallback extends PassListener.Stub {
    private final int opcode;

    public CertificateCallback(Context context, int opcode, Object listener) {
        this.opcode = opcode;
    }

    @Override
    public void onResult(String resultData) {
        sdkLog.i("CertificateCallback", opcode + ": " + resultData);
    }
}
