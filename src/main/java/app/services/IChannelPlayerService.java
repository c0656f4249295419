/*
 * Defines a Binder interface through which a client queries a channel player service and
 * subscribes to its state callbacks. A caller turns an IBinder into an IChannelPlayerService with
 * Stub.asInterface. Inside the same process that yields the service object itself. Otherwise it
 * yields a Proxy that writes each call into a Parcel, sends it under a numbered transaction and
 * reads back the result. On the service side Stub.onTransact decodes the same numbers and calls
 * the abstract methods that a subclass implements, so the descriptor and the transaction numbers
 * must stay in step on both sides.
 */
package app.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IChannelPlayerService extends IInterface {
	public void registerEventListener(IChannelPlayerServiceEventListener eventListener) throws RemoteException;
	public void unregisterEventListener(IChannelPlayerServiceEventListener eventListener) throws RemoteException;
	public int getServiceState() throws RemoteException;
	public long getChannelId() throws RemoteException;
	public String getRadioTitle() throws RemoteException;
	public int getRadioStateOrdinal() throws RemoteException;
	
	public static abstract class Stub extends Binder implements IChannelPlayerService {
		/**
		 * Every Proxy request starts with this token, and onTransact checks it with
		 * enforceInterface, which rejects a request carrying any other token; changing the text
		 * breaks clients built with the old value.
		 */
		private static final String DESCRIPTOR = "app.services.IChannelPlayerService";
		
		/**
		 * Codes are assigned in declaration order from FIRST_CALL_TRANSACTION, so getChannelId is
		 * 1 + 3 = 4; reordering or inserting an entry shifts the codes and makes existing proxies
		 * reach the wrong method.
		 */
		static final int
			TRANSACTION_registerEventListener = (IBinder.FIRST_CALL_TRANSACTION + 0)
			, TRANSACTION_unregisterEventListener = (IBinder.FIRST_CALL_TRANSACTION + 1)
			, TRANSACTION_getServiceState = (IBinder.FIRST_CALL_TRANSACTION + 2)
			, TRANSACTION_getChannelId = (IBinder.FIRST_CALL_TRANSACTION + 3)
			, TRANSACTION_getRadioTitle = (IBinder.FIRST_CALL_TRANSACTION + 4)
			, TRANSACTION_getRadioStateOrdinal = (IBinder.FIRST_CALL_TRANSACTION + 5)
		;
		
		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it when the caller is in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static IChannelPlayerService asInterface(IBinder ibinder) {
			if (ibinder == null) {
				return null;
			}
			
			// This is non-null only when the binder is a Stub in this process, and then calls go
			// straight to the object with no Parcel copying.
			IInterface localInterface = ibinder.queryLocalInterface(DESCRIPTOR);
			
			if (localInterface == null || !(localInterface instanceof IChannelPlayerService)) {
				return new Proxy(ibinder);
			}else {
				return (IChannelPlayerService) localInterface;
			}
		}
		
		@Override
		public boolean onTransact(int tcode, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (tcode) {
				case IBinder.INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
				case TRANSACTION_registerEventListener: {
					data.enforceInterface(DESCRIPTOR);
					// A listener from another process is wrapped in a new Proxy on every call, so
					// register and unregister receive different objects for the same listener, and
					// object identity cannot match the two calls.
					registerEventListener(IChannelPlayerServiceEventListener.Stub.asInterface(data.readStrongBinder()));
					// The Proxy calls readException before reading any result, so this success
					// header has to come first in the reply.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterEventListener: {
					data.enforceInterface(DESCRIPTOR);
					unregisterEventListener(IChannelPlayerServiceEventListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getServiceState: {
					data.enforceInterface(DESCRIPTOR);
					int result = getServiceState();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_getChannelId: {
					data.enforceInterface(DESCRIPTOR);
					long result = getChannelId();
					reply.writeNoException();
					reply.writeLong(result);
					return true;
				}
				case TRANSACTION_getRadioTitle: {
					data.enforceInterface(DESCRIPTOR);
					String result = getRadioTitle();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case TRANSACTION_getRadioStateOrdinal: {
					data.enforceInterface(DESCRIPTOR);
					int result = getRadioStateOrdinal();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
			// Codes not listed here, apart from the interface query above, go to Binder's default
			// handling.
			return super.onTransact(tcode, data, reply, flags);
		}
		
		@Override public IBinder asBinder() {
			return this;
		}
		
		private static class Proxy implements IChannelPlayerService {
			private IBinder mRemote;
			Proxy(IBinder remote) { mRemote = remote; }
			@Override public IBinder asBinder() { return mRemote; }
			
			@Override
			public void registerEventListener(IChannelPlayerServiceEventListener eventListener) throws RemoteException {
				// Both parcels come from a shared pool, and the finally block returns them even
				// when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder((eventListener != null) ? eventListener.asBinder() : null);
					mRemote.transact(TRANSACTION_registerEventListener, data, reply, 0);
					// Rethrows on the client side any exception that the service recorded in the
					// reply header.
					reply.readException();
				}finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void unregisterEventListener(IChannelPlayerServiceEventListener eventListener) throws RemoteException {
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
			
			@Override
			public long getChannelId() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getChannelId, data, reply, 0);
					reply.readException();
					// This reads a long because onTransact writes the channel id with writeLong;
					// reading a different width would misread the reply.
					return reply.readLong();
				}finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public String getRadioTitle() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getRadioTitle, data, reply, 0);
					reply.readException();
					// A null title written by the service comes back as null here.
					return reply.readString();
				}finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int getRadioStateOrdinal() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getRadioStateOrdinal, data, reply, 0);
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
