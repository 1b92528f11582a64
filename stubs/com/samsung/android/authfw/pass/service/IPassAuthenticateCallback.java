// Stand-in for the outside pass SDK: the callback through which the pass service answers a v2
// request, written from its callers (ProcessPass's nested callbacks).
package com.samsung.android.authfw.pass.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPassAuthenticateCallback extends IInterface {
    void authenticateCallback(int errorCode, Intent intent) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact, so only in-process calls reach
     * authenticateCallback.
     */
    abstract class Stub extends Binder implements IPassAuthenticateCallback {
        private static final String DESCRIPTOR = "com.samsung.android.authfw.pass.service.IPassAuthenticateCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
