/* Stand-in for the AIDL interface of the external account app com.velsatec.mi (its service
 * com.velsatec.mi.AccountManageService), as an aidl compiler would write it, with the one method
 * ShouHuanStore calls. */
package com.velsatec.mi.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AIDLAccountService extends IInterface {
	void removeAccount(String username) throws RemoteException;

	abstract class Stub extends Binder implements AIDLAccountService {
		private static final String DESCRIPTOR = "com.velsatec.mi.aidl.AIDLAccountService";
		static final int TRANSACTION_removeAccount = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static AIDLAccountService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof AIDLAccountService) {
				return (AIDLAccountService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_removeAccount) {
				data.enforceInterface(DESCRIPTOR);
				removeAccount(data.readString());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements AIDLAccountService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void removeAccount(String username) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(username);
					mRemote.transact(TRANSACTION_removeAccount, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
