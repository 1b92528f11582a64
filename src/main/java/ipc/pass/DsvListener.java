package ipc.pass;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public abstract interface DsvListener extends IInterface {
	public abstract void onResult(int paramInt1, int paramInt2, ParcelFileDescriptor paramParcelFileDescriptor1, int paramInt3, ParcelFileDescriptor paramParcelFileDescriptor2, int paramInt4,
			ParcelFileDescriptor paramParcelFileDescriptor3);

	public static abstract class Stub extends Binder implements DsvListener {
		private static final String DESCRIPTOR = "com.samsung.android.pass.IPassDSVListener";
		static final int TRANSACTION_onResult = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder from this process is returned as the local object, so nothing is parceled.
		 * Otherwise it is wrapped in a Proxy, and a null binder yields null.
		 */
		public static DsvListener asInterface(IBinder paramIBinder) {
			if (paramIBinder == null) {
				return null;
			}
			IInterface localIInterface = paramIBinder.queryLocalInterface(DESCRIPTOR);
			if ((localIInterface != null) && ((localIInterface instanceof DsvListener))) {
				return (DsvListener) localIInterface;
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
			// For this code the reply holds only the descriptor string.
			case 1598968902:
				paramParcel2.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onResult:
				// Rejects parcels whose interface token differs from DESCRIPTOR, so the sender
				// must write exactly this string.
				paramParcel1.enforceInterface(DESCRIPTOR);
				// Reads must mirror the sender's write order: int, int, then a flagged descriptor,
				// int, a flagged descriptor, int, and a flagged descriptor.
				int i = paramParcel1.readInt();
				int j = paramParcel1.readInt();
				ParcelFileDescriptor localParcelFileDescriptor1;
				// A zero flag means the descriptor was sent as absent, so the callback gets null
				// in that slot.
				if (paramParcel1.readInt() != 0) {
					localParcelFileDescriptor1 = (ParcelFileDescriptor) ParcelFileDescriptor.CREATOR.createFromParcel(paramParcel1);
				} else {
					localParcelFileDescriptor1 = null;
				}
				int k = paramParcel1.readInt();
				ParcelFileDescriptor localParcelFileDescriptor2;
				if (paramParcel1.readInt() != 0) {
					localParcelFileDescriptor2 = (ParcelFileDescriptor) ParcelFileDescriptor.CREATOR.createFromParcel(paramParcel1);
				} else {
					localParcelFileDescriptor2 = null;
				}
				int m = paramParcel1.readInt();
				ParcelFileDescriptor localParcelFileDescriptor3;
				if (paramParcel1.readInt() != 0) {
					localParcelFileDescriptor3 = (ParcelFileDescriptor) ParcelFileDescriptor.CREATOR.createFromParcel(paramParcel1);
				} else {
					localParcelFileDescriptor3 = null;
				}
				onResult(i, j, localParcelFileDescriptor1, k, localParcelFileDescriptor2, m, localParcelFileDescriptor3);
				return true;
			}
		}

		private static class Proxy implements DsvListener {
			private IBinder remote;

			Proxy(IBinder paramIBinder) {
				this.remote = paramIBinder;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			// This proxy does not forward results to the remote side.
			@Override
			public void onResult(int paramInt1, int paramInt2, ParcelFileDescriptor paramParcelFileDescriptor1, int paramInt3, ParcelFileDescriptor paramParcelFileDescriptor2, int paramInt4,
					ParcelFileDescriptor paramParcelFileDescriptor3) {
				throw new UnsupportedOperationException();
			}
		}
	}
}
