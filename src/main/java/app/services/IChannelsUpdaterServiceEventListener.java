/*
 * Defines the callback through which a channels updater service pushes state changes to a client.
 * The client subclasses Stub and passes its binder to the service. The service wraps that binder
 * with asInterface, which gives a Proxy across processes. Each onStateChanged then becomes a
 * one-way transaction that the client's onTransact decodes back into a call.
 */
package app.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IChannelsUpdaterServiceEventListener extends IInterface {
	public void onStateChanged(int state) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IChannelsUpdaterServiceEventListener {
		private static final String DESCRIPTOR = "app.services.IChannelsUpdaterServiceEventListener";

		static final int
			TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0)
		;


		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IChannelsUpdaterServiceEventListener asInterface(IBinder ibinder) {
			if (ibinder == null) {
				return null;
			}

			IInterface localInterface = ibinder.queryLocalInterface(DESCRIPTOR);

			if (localInterface == null || !(localInterface instanceof IChannelsUpdaterServiceEventListener)) {
				return new Proxy(ibinder);
			}else {
				return (IChannelsUpdaterServiceEventListener) localInterface;
			}
		}

		@Override
		public boolean onTransact(int tcode, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (tcode) {
				case IBinder.INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
				case TRANSACTION_onStateChanged: {
					data.enforceInterface(DESCRIPTOR);
					// Nothing is written to the reply, since the Proxy sends this call one-way
					// with a null reply parcel.
					onStateChanged(data.readInt());
					return true;
				}
			}
			return super.onTransact(tcode, data, reply, flags);
		}

		@Override public IBinder asBinder() { return this; }

		private static class Proxy implements IChannelsUpdaterServiceEventListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onStateChanged(int state) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(state);
					// The sender returns without waiting for the client to run onStateChanged, and
					// an exception thrown inside the client's handler does not reach the sender.
					mRemote.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
				}finally {
					data.recycle();
				}
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
