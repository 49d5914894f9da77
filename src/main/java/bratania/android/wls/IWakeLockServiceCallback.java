/*
 * Defines the Binder callback through which BaseWakeLockService pushes state changes and messages
 * to its clients, across processes when needed. Stub is the receiving side: it registers itself
 * under a descriptor string, and onTransact reads each incoming parcel and calls the matching
 * method. Proxy is the sending side: it writes the descriptor token and the arguments into a
 * parcel, transacts with the remote binder and rethrows any exception carried back in the reply.
 * asInterface picks one side: the object itself when the binder is local, otherwise a new Proxy.
 * Both sides must agree on the transaction codes and the parcel layout, including the 0/1 flag
 * written before a Message.
 */
package bratania.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback which {@link BaseWakeLockService} calls, registered with
 * {@link IWakeLockService#registerCallback(IWakeLockServiceCallback)}.
 */
public interface IWakeLockServiceCallback extends IInterface {

    /**
     * Called when the service's state changes: {@code -2} while it runs a task, {@code -1} when it
     * runs none.
     */
    public void onStateChanged(int state) throws RemoteException;

    /** Called with a message that the service sends. */
    public void onMessage(Message msg) throws RemoteException;

    public static abstract class Stub extends Binder implements IWakeLockServiceCallback {

        private static final String DESCRIPTOR = "bratania.android.wls.IWakeLockServiceCallback";

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in the same process return this
            // object instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IWakeLockServiceCallback interface, generating a proxy if
         * needed.
         */
        public static IWakeLockServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only for a local Stub with the same descriptor, and then calls
            // reach the object directly with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IWakeLockServiceCallback))) {
                return ((IWakeLockServiceCallback) iin);
            }
            // A remote binder gets a new Proxy, so each call is marshalled into a parcel.
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    // Replying with the descriptor lets a caller check which interface this binder
                    // serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStateChanged:
                    // Throws if the token that Proxy wrote with writeInterfaceToken names a
                    // different interface.
                    data.enforceInterface(DESCRIPTOR);
                    onStateChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    Message msg;
                    // The leading int says whether a Message follows; Proxy writes 0 for a null
                    // message and 1 before a parcelled one.
                    if ((0 != data.readInt())) {
                        msg = Message.CREATOR.createFromParcel(data);
                    } else {
                        msg = null;
                    }
                    onMessage(msg);
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWakeLockServiceCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                // BaseWakeLockService compares these binders to detect a callback that is already
                // registered.
                return remote;
            }

            public void onStateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // Flags 0 make the call wait for the reply, and readException rethrows any
                    // exception the Stub side reported.
                    remote.transact(Stub.TRANSACTION_onStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onMessage(Message msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((msg != null)) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_onMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Only the number travels with a call, so these codes must be identical on both sides.
         */
        private final static int TRANSACTION_onStateChanged = (Binder.FIRST_CALL_TRANSACTION + 0);
        private final static int TRANSACTION_onMessage      = (Binder.FIRST_CALL_TRANSACTION + 1);
    }
}
