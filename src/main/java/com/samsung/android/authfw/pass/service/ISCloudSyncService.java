/*
 * Defines a four-call Binder interface for sync bookkeeping, together with both ends of its
 * transport. Stub receives transactions in the serving process and dispatches them to the
 * implementation's methods. Proxy turns a client's calls into transactions on a remote IBinder,
 * and asInterface picks between the two. Every transaction carries DESCRIPTOR as an interface
 * token that the receiver checks. Codes and argument layout must stay identical on both sides,
 * because calls are matched only by number and arguments are read in the order they were written.
 */
package com.samsung.android.authfw.pass.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISCloudSyncService extends IInterface {
    void completeSync() throws RemoteException;

    void onStartSync() throws RemoteException;

    void resetSyncTime() throws RemoteException;

    void setLastSyncTime(long lastSyncTime) throws RemoteException;

    public static abstract class Stub extends Binder implements ISCloudSyncService {
        private static final String DESCRIPTOR = "com.samsung.android.authfw.pass.service.ISCloudSyncService";
        /**
         * These codes are the wire contract: Proxy sends them and onTransact matches them, so
         * changing a value on one side only would route calls to the wrong method.
         */
        static final int TRANSACTION_completeSync = 3;
        static final int TRANSACTION_onStartSync = 4;
        static final int TRANSACTION_resetSyncTime = 2;
        static final int TRANSACTION_setLastSyncTime = 1;

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface can return it
            // directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISCloudSyncService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the local Stub is returned and calls are plain method calls.
            // Otherwise a Proxy wraps the binder and every call becomes a transaction. A null
            // binder yields null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISCloudSyncService)) {
                return new Proxy(obj);
            }
            return (ISCloudSyncService) iin;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_setLastSyncTime) {
                // enforceInterface throws SecurityException when the caller's token is not
                // DESCRIPTOR, before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                // The long is read from the same position where Proxy.setLastSyncTime wrote it.
                setLastSyncTime(data.readLong());
                // writeNoException tells the proxy's readException that the call succeeded.
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_resetSyncTime) {
                data.enforceInterface(DESCRIPTOR);
                resetSyncTime();
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_completeSync) {
                data.enforceInterface(DESCRIPTOR);
                completeSync();
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_onStartSync) {
                data.enforceInterface(DESCRIPTOR);
                onStartSync();
                reply.writeNoException();
                return true;
            } else if (code != INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements ISCloudSyncService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public void setLastSyncTime(long ts) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(ts);
                    this.mRemote.transact(TRANSACTION_setLastSyncTime, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are recycled in finally, even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resetSyncTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_resetSyncTime, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void completeSync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_completeSync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void onStartSync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_onStartSync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
        }
    }
}
