/*
 * Defines the Binder interface of a channels updater service, through which clients register or
 * unregister a state listener and read the current service state. Stub.asInterface returns either
 * the local object or a Proxy. The Proxy packs each call into a Parcel under a numbered
 * transaction, and Stub.onTransact unpacks it and calls the subclass's implementation.
 */
package app.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IChannelsUpdaterService extends IInterface {
	public void registerEventListener(IChannelsUpdaterServiceEventListener eventListener) throws RemoteException;
	public void unregisterEventListener(IChannelsUpdaterServiceEventListener eventListener) throws RemoteException;
	public int getServiceState() throws RemoteException;
	
	public static abstract class Stub extends Binder implements IChannelsUpdaterService {
		/**
		 * Codes run in declaration order from FIRST_CALL_TRANSACTION, so getServiceState is 1 + 2
		 * = 3; both the Proxy and onTransact depend on these exact values.
		 */
		static final int
			TRANSACTION_registerEventListener = (IBinder.FIRST_CALL_TRANSACTION + 0)
			, TRANSACTION_unregisterEventListener = (IBinder.FIRST_CALL_TRANSACTION + 1)
			, TRANSACTION_getServiceState = (IBinder.FIRST_CALL_TRANSACTION + 2)
		;
		
		/**
		 * Every Proxy call writes this token and onTransact checks it with enforceInterface, so
		 * both sides must use the same text or calls are refused.
		 */
		private static final String DESCRIPTOR = "app.services.IChannelsUpdaterService";
		
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		
		public static IChannelsUpdaterService asInterface(IBinder ibinder) {
			if (ibinder == null) {
				return null;
			}
			
			// This is non-null only for a Stub living in this process, which lets in-process
			// callers skip marshalling.
			IInterface localInterface = ibinder.queryLocalInterface(DESCRIPTOR);
			
			if (localInterface == null || !(localInterface instanceof IChannelsUpdaterService)) {
				return new Proxy(ibinder);
			}else {
				return (IChannelsUpdaterService) localInterface;
			}
		}
		
		
		@Override
		public boolean onTransact(int tcode, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (tcode) {
				case IBinder.INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
				case TRANSACTION_registerEventListener: {
					data.enforceInterface(DESCRIPTOR);
					// A remote listener becomes a new Proxy each time it is read, so register and
					// unregister receive different objects for the same client.
					registerEventListener(IChannelsUpdaterServiceEventListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterEventListener: {
					data.enforceInterface(DESCRIPTOR);
					unregisterEventListener(IChannelsUpdaterServiceEventListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getServiceState: {
					data.enforceInterface(DESCRIPTOR);
					int result = getServiceState();
					// This must come before the result because the Proxy calls readException
					// before readInt.
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
			return super.onTransact(tcode, data, reply, flags);
		}
		
		@Override public IBinder asBinder() { return this; }
		
		
		private static class Proxy implements IChannelsUpdaterService {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override public IBinder asBinder() { return mRemote; }

			@Override
			public void registerEventListener(IChannelsUpdaterServiceEventListener eventListener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder, and asInterface on the service
					// side turns it back into null.
					data.writeStrongBinder((eventListener != null) ? eventListener.asBinder() : null);
					mRemote.transact(TRANSACTION_registerEventListener, data, reply, 0);
					// Rethrows any exception that the service recorded in the reply.
					reply.readException();
				}finally {
					// Both parcels go back to the pool whether or not the transaction throws.
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void unregisterEventListener(IChannelsUpdaterServiceEventListener eventListener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder((eventListener != null) ? eventListener.asBinder() : null);
					mRemote.transact(TRANSACTION_unregisterEventListener, data, reply, 0);
					reply.readException();
				}finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getServiceState() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getServiceState, data, reply, 0);
					reply.readException();
					return reply.readInt();
				}finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
