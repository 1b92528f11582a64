/*
 * Defines a Binder callback that delivers an error code plus three size and file-descriptor pairs,
 * with a Stub that receives calls from other processes. asInterface returns the local Stub when
 * the binder lives in this process and otherwise wraps it in Proxy. Incoming transactions reach
 * onTransact, which checks the interface token, unpacks the parcel in a fixed order and calls
 * onResult on the implementing subclass.
 */
package ipc.pass;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface DsvListener extends IInterface {
	void onResult(int errorCode, int size1, ParcelFileDescriptor fd1, int size2, ParcelFileDescriptor fd2, int size3,
			ParcelFileDescriptor fd3);

	public static abstract class Stub extends Binder implements DsvListener {
		/**
		 * Interface token that callers write and enforceInterface checks; it must match the
		 * sending side exactly or enforceInterface throws.
		 */
		private static final String DESCRIPTOR = "com.samsung.android.pass.IPassDSVListener";
		static final int TRANSACTION_onResult = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder yields null, and a binder whose object is in this process is returned
		 * directly, so local calls skip parceling.
		 */
		public static DsvListener asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof DsvListener) {
				return (DsvListener) iin;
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
				int errorCode = data.readInt();
				int size1 = data.readInt();
				ParcelFileDescriptor fd1;
				// Each descriptor is preceded by an int flag: zero means the sender passed null,
				// and any other value means a descriptor follows. For example, the ints 0, 64, 1,
				// then a descriptor, then 0, 0, 0, 0 give size1 64 with fd1 set, and size2 and
				// size3 0 with fd2 and fd3 null. The reads must follow the writer's order exactly.
				if (data.readInt() != 0) {
					fd1 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
				} else {
					fd1 = null;
				}
				int size2 = data.readInt();
				ParcelFileDescriptor fd2;
				if (data.readInt() != 0) {
					fd2 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
				} else {
					fd2 = null;
				}
				int size3 = data.readInt();
				ParcelFileDescriptor fd3;
				if (data.readInt() != 0) {
					fd3 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
				} else {
					fd3 = null;
				}
				// No reply data is written, so the caller learns only whether the transaction was
				// delivered.
				onResult(errorCode, size1, fd1, size2, fd2, size3, fd3);
				return true;
			}
		}

		private static class Proxy implements DsvListener {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			// This proxy does not forward results to the remote side.
			@Override
			public void onResult(int errorCode, int size1, ParcelFileDescriptor fd1, int size2, ParcelFileDescriptor fd2, int size3,
					ParcelFileDescriptor fd3) {
				throw new UnsupportedOperationException();
			}
		}
	}
}
