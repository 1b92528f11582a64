// Stand-in for the outside pass SDK: receives the signature input of openDSVInputView, written from
// its caller (ProcessPass). DSVRawDataListener has no methods the app uses, so the result is logged.
package com.samsung.android.authfw.pass.sdk.callback;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.samsung.android.authfw.pass.sdk.listener.DSVRawDataListener;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;

import ipc.pass.DsvListener;

public class DSVRawDataCallback extends DsvListener.Stub {
    public DSVRawDataCallback(Context context, DSVRawDataListener listener) {
    }

    @Override
    public void onResult(int errorCode, int size1, ParcelFileDescriptor fd1, int size2, ParcelFileDescriptor fd2,
                         int size3, ParcelFileDescriptor fd3) {
        sdkLog.i("DSVRawDataCallback", "result " + errorCode);
    }
}
