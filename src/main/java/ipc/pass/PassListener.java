package ipc.pass;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PassListener extends IInterface {
	void onResult(String paramString) throws RemoteException;

	public static abstract class Stub extends Binder implements PassListener {
		private static final String DESCRIPTOR = "com.samsung.android.pass.IPassListener";
		static final int TRANSACTION_onResult = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static PassListener asInterface(IBinder paramIBinder) {
			if (paramIBinder == null) {
				return null;
			}
			IInterface localIInterface = paramIBinder.queryLocalInterface(DESCRIPTOR);
			if ((localIInterface != null) && ((localIInterface instanceof PassListener))) {
				return (PassListener) localIInterface;
			}
			return new Proxy(paramIBinder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2) throws RemoteException {
			switch (paramInt1) {
			default:
				return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
			case 1598968902:
				paramParcel2.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onResult:
				paramParcel1.enforceInterface(DESCRIPTOR);
				onResult(paramParcel1.readString());
				return true;
			}
		}

		private static class Proxy implements PassListener {
			private IBinder remote;

			Proxy(IBinder paramIBinder) {
				this.remote = paramIBinder;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void onResult(String paramString) throws RemoteException {
				Parcel localParcel = Parcel.obtain();
				try {
					// The token must come before the payload because the receiving Stub checks it
					// first.
					localParcel.writeInterfaceToken(DESCRIPTOR);
					localParcel.writeString(paramString);
					// Code 1 must stay equal to TRANSACTION_onResult. Flag 1 makes the call
					// one-way, so there is no reply parcel, the caller does not wait, and listener
					// exceptions are not reported back.
					this.remote.transact(1, localParcel, null, 1);
				} finally {
					// This runs in finally so the pooled parcel is returned even when transact
					// throws.
					localParcel.recycle();
				}
			}
		}
	}
}
