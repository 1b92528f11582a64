/*
 * Defines a Binder callback that carries a single result string between processes. Proxy writes
 * the interface token and the string and sends them one-way. On the receiving side,
 * Stub.onTransact checks the token, reads the string back and hands it to onResult on the
 * implementing subclass. asInterface returns the local object when the binder is in the same
 * process, so parceling happens only across processes.
 */
package ipc.pass;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PassListener extends IInterface {
	void onResult(String resultData) throws RemoteException;

	public static abstract class Stub extends Binder implements PassListener {
		private static final String DESCRIPTOR = "com.samsung.android.pass.IPassListener";
		static final int TRANSACTION_onResult = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static PassListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof PassListener) {
				return (PassListener) iin;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			default:
				return super.onTransact(code, data, reply, flags);
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onResult:
				data.enforceInterface(DESCRIPTOR);
				// Reads the one string the proxy wrote after the token; a null sent by the proxy
				// arrives here as null.
				onResult(data.readString());
				return true;
			}
		}

		private static class Proxy implements PassListener {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void onResult(String resultData) throws RemoteException {
				// The parcel comes from a shared pool, so recycle in the finally block returns it
				// even when transact throws.
				Parcel data = Parcel.obtain();
				try {
					// The token goes first because the receiver's enforceInterface reads it before
					// the string.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(resultData);
					// The call is one-way, so there is no reply parcel, the caller does not wait,
					// and listener exceptions are not reported back.
					this.remote.transact(TRANSACTION_onResult, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}
