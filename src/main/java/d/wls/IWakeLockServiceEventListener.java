/*
 * Carries callbacks from the service to a client's listener, using the same Stub and Proxy split
 * as the service interface: Proxy packs a call and transacts, and Stub unpacks it and calls the
 * client's implementation. Both calls are sent with FLAG_ONEWAY and no reply parcel, so the sender
 * does not wait for the client. For the same reason, the Stub writes no reply and no exception
 * status.
 */
package d.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback through which a {@link WakeLockService} pushes its state changes and messages to its clients. Both calls
 * are one-way: they arrive on the thread that sent them, and clients post to their UI themselves.
 */
public interface IWakeLockServiceEventListener extends IInterface {
    /**
     * @param state -1 when no command runs, -2 while one does
     */
    public void onStateChanged(int state) throws RemoteException;

    public void onMessage(Message message) throws RemoteException;

    public static abstract class Stub extends Binder implements IWakeLockServiceEventListener {
        private static final String DESCRIPTOR = "d.wls.IWakeLockServiceEventListener";

        /**
         * The wire numbers of the two callbacks. Both sides must agree on them.
         */
        static final int
            TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0)
            , TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 1)
        ;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IWakeLockServiceEventListener asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }

            // A listener in the service's own process is called directly, not through a Proxy.
            IInterface localInterface = ibinder.queryLocalInterface(DESCRIPTOR);

            if (localInterface == null || !(localInterface instanceof IWakeLockServiceEventListener)) {
                return new Proxy(ibinder);
            } else {
                return (IWakeLockServiceEventListener) localInterface;
            }
        }

        @Override
        public boolean onTransact(int tcode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (tcode) {
                case IBinder.INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // No writeNoException here: a one-way call has no reply parcel to write into.
                    onStateChanged(data.readInt());
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag of 1 or 0 tells whether a Message follows. It mirrors what Proxy's
                    // onMessage writes.
                    onMessage(data.readInt() != 0 ? Message.CREATOR.createFromParcel(data) : null);
                    return true;
                }
            }
            return super.onTransact(tcode, data, reply, flags);
        }

        @Override public IBinder asBinder() { return this; }

        private static class Proxy implements IWakeLockServiceEventListener {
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
                    // The reply is null and FLAG_ONEWAY is set, so transact returns without
                    // waiting for the client's onStateChanged to run.
                    mRemote.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onMessage(Message message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null Message is sent as a lone 0, so the client receives null.
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onMessage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
