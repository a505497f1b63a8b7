package com.dorrelio.android.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IAPIBinder extends IInterface {
	abstract class Stub extends Binder implements IAPIBinder {
		private static final String DESCRIPTOR = "com.dorrelio.android.manager.IAPIBinder";
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IAPIBinder asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IAPIBinder))) {
				return ((IAPIBinder) iin);
			}
			return new IAPIBinder.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IAPIBinder {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public List<String> getMethodNames() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<String> result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getMethodNames, data, reply, 0);
					reply.readException();
					result = reply.createStringArrayList();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public String callMethod(String methodName, String paramJSON) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(methodName);
					data.writeString(paramJSON);
					mRemote.transact(TRANSACTION_callMethod, data, reply, 0);
					reply.readException();
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}

		static final int TRANSACTION_getMethodNames = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_callMethod = (IBinder.FIRST_CALL_TRANSACTION + 1);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getMethodNames: {
					data.enforceInterface(DESCRIPTOR);
					List<String> result = getMethodNames();
					reply.writeNoException();
					reply.writeStringList(result);
					return true;
				}
				case TRANSACTION_callMethod: {
					data.enforceInterface(DESCRIPTOR);
					String methodName = data.readString();
					String paramJSON = data.readString();
					String result = callMethod(methodName, paramJSON);
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	List<String> getMethodNames() throws RemoteException;
	String callMethod(String methodName, String paramJSON) throws RemoteException;
}
