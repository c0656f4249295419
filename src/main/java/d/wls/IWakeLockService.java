/*
 * Carries calls from bound clients to a WakeLockService over Binder. Stub is the service-side
 * base: onTransact unpacks each request, calls the matching abstract method and packs the result.
 * Proxy is the client side: each method writes the descriptor and arguments into a Parcel, makes a
 * blocking transact and reads the reply. asInterface picks between the two. The transaction codes,
 * the descriptor and the order of writes in Proxy must match the reads in onTransact, or a call
 * lands on the wrong method or reads garbage.
 */
package d.wls;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * What a bound client sees of a {@link WakeLockService}: its state, the values it publishes and its events.
 */
public interface IWakeLockService extends IInterface {
    /**
     * Registers the listener, which at once gets the current state through
     * {@link IWakeLockServiceEventListener#onStateChanged(int)}. Listeners are matched by {@code asBinder()}.
     */
    public void registerEventListener(IWakeLockServiceEventListener eventListener) throws RemoteException;
    public void unregisterEventListener(IWakeLockServiceEventListener eventListener) throws RemoteException;
    /**
     * @return -1 when no command runs, -2 while one does
     */
    public int getServiceState() throws RemoteException;
    /**
     * A null result crosses the process boundary as null: it is sent as a presence flag of 0 with
     * no Bundle behind it.
     */
    public Bundle getBundleValue(String id) throws RemoteException;
    public int getIntValue(String id) throws RemoteException;

    /**
     * A service implements the five interface methods in a subclass. The constructor registers the
     * instance under DESCRIPTOR, so in the same process queryLocalInterface finds it.
     */
    public static abstract class Stub extends Binder implements IWakeLockService {
        /**
         * Written first into every request and checked by enforceInterface on arrival. Client and
         * service must use the same string.
         */
        private static final String DESCRIPTOR = "d.wls.IWakeLockService";

        /**
         * The wire number of each method, offset from FIRST_CALL_TRANSACTION. Proxy and Stub both
         * use these constants, so renumbering one side alone sends calls to the wrong method.
         */
        static final int
            TRANSACTION_registerEventListener = (IBinder.FIRST_CALL_TRANSACTION + 0)
            , TRANSACTION_unregisterEventListener = (IBinder.FIRST_CALL_TRANSACTION + 1)
            , TRANSACTION_getServiceState = (IBinder.FIRST_CALL_TRANSACTION + 2)
            , TRANSACTION_getBundleValue = (IBinder.FIRST_CALL_TRANSACTION + 3)
            , TRANSACTION_getIntValue = (IBinder.FIRST_CALL_TRANSACTION + 4)
        ;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IWakeLockService asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }

            // In the service's own process the local Stub is returned and nothing is parceled.
            IInterface localInterface = ibinder.queryLocalInterface(DESCRIPTOR);

            // The instanceof test covers a local interface under this descriptor that is not an
            // IWakeLockService. Any binder without a usable local object, such as one from another
            // process, is wrapped in a Proxy.
            if (localInterface == null || !(localInterface instanceof IWakeLockService)) {
                return new Proxy(ibinder);
            } else {
                return (IWakeLockService) localInterface;
            }
        }

        @Override
        public boolean onTransact(int tcode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (tcode) {
                // Answers the descriptor query that Binder makes, with no interface token to
                // check.
                case IBinder.INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
                case TRANSACTION_registerEventListener: {
                    // Throws a SecurityException when the request's token is not DESCRIPTOR, so a
                    // call meant for another interface is refused before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the client becomes a null listener, since asInterface
                    // returns null for null.
                    registerEventListener(IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder()));
                    // Marks the reply as successful. It must precede any result, because Proxy
                    // calls readException before it reads the value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterEventListener: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterEventListener(IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder()));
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
                case TRANSACTION_getBundleValue: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getBundleValue(data.readString());
                    reply.writeNoException();
                    // The Bundle may be null, so a 1 or 0 flag goes first. Proxy's getBundleValue
                    // reads that flag before it creates a Bundle.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getIntValue: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getIntValue(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            return super.onTransact(tcode, data, reply, flags);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        /**
         * asBinder returns the remote binder, so a proxy passed back to the service can be matched
         * by its binder.
         */
        private static class Proxy implements IWakeLockService {
            private IBinder mRemote;
            Proxy(IBinder remote) { mRemote = remote; }
            @Override public IBinder asBinder() { return mRemote; }

            @Override
            public void registerEventListener(IWakeLockServiceEventListener eventListener) throws RemoteException {
                // Both parcels come from a pool. The finally block recycles them even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((eventListener != null) ? eventListener.asBinder() : null);
                    // Flags 0 make the call synchronous: it returns only after the service's
                    // onTransact has filled the reply.
                    mRemote.transact(TRANSACTION_registerEventListener, data, reply, 0);
                    // Rethrows an exception that the service side recorded in the reply. Otherwise
                    // it moves the read position past the header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterEventListener(IWakeLockServiceEventListener eventListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((eventListener != null) ? eventListener.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterEventListener, data, reply, 0);
                    reply.readException();
                } finally {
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
                    // The int is read only after readException, matching the order in which
                    // onTransact wrote it.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getBundleValue(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    mRemote.transact(TRANSACTION_getBundleValue, data, reply, 0);
                    reply.readException();
                    // A flag of 0 gives null. Otherwise the Bundle is read from the rest of the
                    // reply.
                    return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getIntValue(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    mRemote.transact(TRANSACTION_getIntValue, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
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
