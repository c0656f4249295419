/*
 * Defines the single-method callback that a channel player service uses to report state changes to
 * a registered client. Stub.asInterface turns a received binder into either the local listener or
 * a Proxy. The Proxy sends onStateChanged as a one-way transaction carrying the state int, and
 * Stub.onTransact reads that int back and calls the implementation.
 */
package app.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IChannelPlayerServiceEventListener extends IInterface {
	public void onStateChanged(int state) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IChannelPlayerServiceEventListener {
		private static final String DESCRIPTOR = "app.services.IChannelPlayerServiceEventListener";
		
		static final int
			TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0)
		;
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static IChannelPlayerServiceEventListener asInterface(IBinder ibinder) {
			if (ibinder == null) {
				return null;
			}
			
			IInterface localInterface = ibinder.queryLocalInterface(DESCRIPTOR);
			
			if (localInterface == null || !(localInterface instanceof IChannelPlayerServiceEventListener)) {
				return new Proxy(ibinder);
			}else {
				return (IChannelPlayerServiceEventListener) localInterface;
			}
		}
		
		@Override
		public boolean onTransact(int tcode, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (tcode) {
				case IBinder.INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
				case TRANSACTION_onStateChanged: {
					data.enforceInterface(DESCRIPTOR);
					// No reply is written, because the call arrives one-way and the sender passes
					// no reply parcel.
					onStateChanged(data.readInt());
					return true;
				}
			}
			return super.onTransact(tcode, data, reply, flags);
		}
		
		@Override public IBinder asBinder() { return this; }
		
		private static class Proxy implements IChannelPlayerServiceEventListener {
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
					// With FLAG_ONEWAY the sender returns without waiting for the listener to run,
					// so a slow client does not hold up the caller, and an exception thrown in the
					// listener is not reported back.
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
