/*
 * Defines a binder interface with three calls: register a package's binder, request one by package
 * and version, and list registered packages. The Proxy writes each call's arguments into a Parcel
 * and sends it with a transaction code. On the receiving side, Stub.onTransact reads them back in
 * the same order and calls the implementation. Both sides must agree on the descriptor, the codes
 * and the order of every write and read, or arguments are misread.
 */
package com.dorrelio.android.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IAppConnector extends IInterface {
	abstract class Stub extends Binder implements IAppConnector{
		private static final String DESCRIPTOR = "com.dorrelio.android.manager.IAppConnector";
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when the binder is local and
		 * implements this interface, and otherwise a Proxy that marshals every call through
		 * transact.
		 */
		public static IAppConnector asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IAppConnector))) {
				return ((IAppConnector) iin);
			}
			return new IAppConnector.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IAppConnector {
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
			public void register(String pkgName, String versionName, IBinder binder) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					// The token is checked by enforceInterface on the receiving side; arguments
					// follow in the order onTransact reads them.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(pkgName);
					data.writeString(versionName);
					data.writeStrongBinder(binder);
					mRemote.transact(TRANSACTION_register, data, reply, 0);
					// Rethrows an exception reported by the remote side before any reply data is
					// used.
					reply.readException();
				} finally {
					// Both parcels are recycled even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public IBinder request(String pkgName, String versionName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IBinder result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(pkgName);
					data.writeString(versionName);
					mRemote.transact(TRANSACTION_request, data, reply, 0);
					reply.readException();
					result = reply.readStrongBinder();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public List<PackageVersionPair> listPackages() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<PackageVersionPair> result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_listPackages, data, reply, 0);
					reply.readException();
					// Rebuilds the list using PackageVersionPair.CREATOR, matching writeTypedList
					// on the Stub side.
					result = reply.createTypedArrayList(PackageVersionPair.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}

		/**
		 * Codes are consecutive from FIRST_CALL_TRANSACTION and are shared by Proxy and Stub, so
		 * existing values must not be reordered.
		 */
		static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_request = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_listPackages = (IBinder.FIRST_CALL_TRANSACTION + 2);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Answers a descriptor query, letting a caller check which interface the binder
				// implements.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_register: {
					// Rejects a parcel whose interface token does not match DESCRIPTOR before any
					// argument is read.
					data.enforceInterface(DESCRIPTOR);
					String pkgName = data.readString();
					String versionName = data.readString();
					IBinder binder = data.readStrongBinder();
					register(pkgName, versionName, binder);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_request: {
					data.enforceInterface(DESCRIPTOR);
					String pkgName = data.readString();
					String versionName = data.readString();
					IBinder result = request(pkgName, versionName);
					reply.writeNoException();
					// Written after writeNoException, matching the Proxy's readException followed
					// by readStrongBinder.
					reply.writeStrongBinder(result);
					return true;
				}
				case TRANSACTION_listPackages: {
					data.enforceInterface(DESCRIPTOR);
					List<PackageVersionPair> result = listPackages();
					reply.writeNoException();
					reply.writeTypedList(result);
					return true;
				}
			}
			// Unknown codes fall back to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	void register(String pkgName, String versionName, IBinder binder) throws RemoteException;
	IBinder request(String pkgName, String versionName) throws RemoteException;
	List<PackageVersionPair> listPackages() throws RemoteException;
}
