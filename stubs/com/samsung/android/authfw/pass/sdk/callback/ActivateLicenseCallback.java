// Stand-in for the outside pass SDK: hands a licence activation result to its listener, written from
// its caller (ProcessPass.activateLicense).
package com.samsung.android.authfw.pass.sdk.callback;

import android.content.Context;

import com.samsung.android.authfw.pass.common.args.ResultDataArgs;
import com.samsung.android.authfw.pass.sdk.listener.ActivateLicenseListener;

import ipc.pass.PassListener;

public class ActivateLicenseCallback extends PassListener.Stub {
    private final ActivateLicenseListener listener;

    public ActivateLicenseCallback(Context context, int type, ActivateLicenseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(String resultData) {
        listener.onFinished(ResultDataArgs.fromJson(resultData).getErrorCode());
    }
}
