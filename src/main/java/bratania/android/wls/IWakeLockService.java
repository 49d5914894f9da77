/*
 * Defines a Binder IPC contract for querying a wake lock service: a lock count, typed values
 * looked up by a string key, and registering or unregistering callbacks. The nested Stub is the
 * service-side base: a subclass implements the interface methods, and onTransact unpacks each
 * incoming Parcel by transaction code and calls them. The nested Proxy is the client side: each
 * method writes the interface token and its arguments into a Parcel, calls transact on the remote
 * binder, and reads the reply. Both sides share the descriptor string and the TRANSACTION_ codes,
 * so they must match in both processes.
 */
package bratania.android.wls;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * The interface to talk to {@link BaseWakeLockService}.
 * 
 */
public interface IWakeLockService extends IInterface {

    /** Gets current wake lock count. */
    public int getWakeLockCount() throws RemoteException;

    /**
     * The callback is sent as its binder; on the service side it is turned back into an interface
     * with IWakeLockServiceCallback.Stub.asInterface, and a null callback arrives as null.
     */
    public void registerCallback(IWakeLockServiceCallback callback) throws RemoteException;

    /**
     * Sent the same way as registerCallback, as a binder or as null when the callback is null.
     */
    public void unregisterCallback(IWakeLockServiceCallback callback) throws RemoteException;

    /**
     * On the wire the boolean is an int, written as 1 or 0 by the Stub; the Proxy treats any
     * non-zero value as true.
     */
    public boolean getBooleanValue(String key) throws RemoteException;

    public float getFloatValue(String key) throws RemoteException;

    public double getDoubleValue(String key) throws RemoteException;

    public int getIntValue(String key) throws RemoteException;

    public long getLongValue(String key) throws RemoteException;

    /**
     * May return null; a presence flag in the reply tells the Proxy whether text follows.
     */
    public CharSequence getCharSequenceValue(String key) throws RemoteException;

    /**
     * Null needs no flag here, because Parcel.writeString and readString carry a null string
     * themselves.
     */
    public String getStringValue(String key) throws RemoteException;

    /**
     * May return null; sent with the same presence-flag scheme as getCharSequenceValue.
     */
    public Bundle getBundleValue(String key) throws RemoteException;

    /**
     * Abstract because only the subclass supplies the interface methods; the Stub itself is the
     * Binder that receives calls from other processes.
     */
    public static abstract class Stub extends Binder implements IWakeLockService {

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find the Stub when caller and service share a process.
            attachInterface(this, "bratania.android.wls.IWakeLockService");
        }

        /**
         * Cast an IBinder object into an IWakeLockService interface, generating
         * a proxy if needed.
         */
        public static IWakeLockService asInterface(IBinder obj) {
            // A null binder, for example one from a failed bind, yields a null interface rather
            // than a Proxy.
            if ((obj == null)) {
                return null;
            }
            // In the same process, queryLocalInterface() returns the Stub itself, so calls skip
            // Parcel marshalling; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface("bratania.android.wls.IWakeLockService");
            // The instanceof test makes the cast below safe even if some other object is
            // registered under the same descriptor.
            if (((iin != null) && (iin instanceof bratania.android.wls.IWakeLockService))) {
                return ((bratania.android.wls.IWakeLockService) iin);
            }
            // A new Proxy is made on each call; nothing is cached, so two calls give two Proxy
            // objects over the same binder.
            return new Proxy(obj);
        }

        /**
         * Returning the Stub itself means that passing it through a Parcel sends this Binder,
         * which the other process then wraps in a Proxy.
         */
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Each case must read arguments and write results in exactly the order the matching
            // Proxy method writes and reads them.
            switch (code)
            {
                // Answers the framework's descriptor query; this case reads no token, unlike every
                // other case.
                case INTERFACE_TRANSACTION:
                    reply.writeString("bratania.android.wls.IWakeLockService");
                    return true;
                case TRANSACTION_registerCallback:
                    // Checks the token that Proxy wrote with writeInterfaceToken;
                    // Parcel.enforceInterface throws SecurityException on a mismatch, so the
                    // argument is never read.
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    IBinder registerBinder;
                    registerBinder = data.readStrongBinder();
                    registerCallback(IWakeLockServiceCallback.Stub.asInterface(registerBinder));
                    // The no-exception header must come before any result, because each Proxy
                    // method calls readException before reading its value.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    IBinder unregisterBinder;
                    unregisterBinder = data.readStrongBinder();
                    unregisterCallback(IWakeLockServiceCallback.Stub.asInterface(unregisterBinder));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getWakeLockCount:
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    int wakeLockCount = getWakeLockCount();
                    reply.writeNoException();
                    // Written after the header, matching readInt in Proxy.getWakeLockCount.
                    reply.writeInt(wakeLockCount);
                    return true;
                case TRANSACTION_getBooleanValue:
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    String booleanKey;
                    booleanKey = data.readString();
                    boolean booleanValue = getBooleanValue(booleanKey);
                    reply.writeNoException();
                    // Example: true is written as 1; the Proxy reads 1 and gets true, and it reads
                    // 0 as false.
                    reply.writeInt(booleanValue ? 1 : 0);
                    return true;
                case TRANSACTION_getFloatValue:
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    String floatKey;
                    floatKey = data.readString();
                    float floatValue = getFloatValue(floatKey);
                    reply.writeNoException();
                    reply.writeFloat(floatValue);
                    return true;
                case TRANSACTION_getDoubleValue:
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    String doubleKey;
                    doubleKey = data.readString();
                    double doubleValue = getDoubleValue(doubleKey);
                    reply.writeNoException();
                    reply.writeDouble(doubleValue);
                    return true;
                case TRANSACTION_getLongValue:
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    String longKey;
                    longKey = data.readString();
                    long longValue = getLongValue(longKey);
                    reply.writeNoException();
                    reply.writeLong(longValue);
                    return true;
                case TRANSACTION_getIntValue:
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    String intKey;
                    intKey = data.readString();
                    int intValue = getIntValue(intKey);
                    reply.writeNoException();
                    reply.writeInt(intValue);
                    return true;
                case TRANSACTION_getCharSequenceValue:
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    String charSequenceKey;
                    CharSequence charSequenceValue;
                    charSequenceKey = data.readString();
                    charSequenceValue = getCharSequenceValue(charSequenceKey);
                    reply.writeNoException();
                    // Writes flag 1 then the text, or flag 0 alone for null;
                    // Proxy.getCharSequenceValue reads the flag first and builds null on 0.
                    if ((charSequenceValue != null)) {
                        reply.writeInt(1);
                        // TextUtils.writeToParcel keeps the CharSequence form rather than
                        // flattening it to a String; the flag marks the object as a return value.
                        TextUtils.writeToParcel(charSequenceValue, reply,
                                android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getStringValue:
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    String stringKey;
                    stringKey = data.readString();
                    String stringValue = getStringValue(stringKey);
                    reply.writeNoException();
                    // No presence flag: a null String survives writeString, unlike the
                    // CharSequence and Bundle replies.
                    reply.writeString(stringValue);
                    return true;
                case TRANSACTION_getBundleValue:
                    data.enforceInterface("bratania.android.wls.IWakeLockService");
                    String bundleKey;
                    Bundle bundleValue;
                    bundleKey = data.readString();
                    bundleValue = getBundleValue(bundleKey);
                    reply.writeNoException();
                    // Same 1/0 presence scheme as the CharSequence reply; Proxy.getBundleValue
                    // reads it with Bundle.CREATOR when the flag is non-zero.
                    if ((bundleValue != null)) {
                        reply.writeInt(1);
                        bundleValue.writeToParcel(reply,
                                android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation used when the service lives in another process; every call
         * blocks until the remote reply arrives.
         */
        private static class Proxy implements IWakeLockService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the remote binder, so sending a Proxy through a Parcel forwards the same
             * remote object instead of a new one.
             */
            public IBinder asBinder() {
                return remote;
            }

            public int getWakeLockCount() throws RemoteException {
                // Both Parcels come from the shared pool and are recycled in the finally block, so
                // they go back even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    // Flags 0 makes this a synchronous call that waits for the reply, unlike a
                    // one-way call.
                    remote.transact(Stub.TRANSACTION_getWakeLockCount, _data, _reply, 0);
                    // Rethrows any exception the service recorded in the reply; only after it
                    // passes is the result read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void registerCallback(IWakeLockServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    // A null callback is sent as a null binder, which the Stub turns back into
                    // null.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    remote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean getBooleanValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    _data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getBooleanValue, _data, _reply, 0);
                    _reply.readException();
                    // Reads the 1/0 int the Stub wrote; any non-zero value counts as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public float getFloatValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                float _result;
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    _data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getFloatValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void unregisterCallback(IWakeLockServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    remote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public double getDoubleValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                double _result;
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    _data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getDoubleValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readDouble();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getIntValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    _data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getIntValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public long getLongValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    _data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getLongValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public CharSequence getCharSequenceValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                CharSequence _result;
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    _data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getCharSequenceValue, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag the Stub wrote: 0 means the service returned null
                    // and no text follows.
                    if ((0 != _reply.readInt())) {
                        _result = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getStringValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    _data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getStringValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public Bundle getBundleValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken("bratania.android.wls.IWakeLockService");
                    _data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getBundleValue, _data, _reply, 0);
                    _reply.readException();
                    // Same flag check as getCharSequenceValue: 0 gives null, otherwise the Bundle
                    // is rebuilt from the rest of the reply.
                    if ((0 != _reply.readInt())) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus a fixed offset from 0 to 10, one per method;
         * for example getStringValue is FIRST_CALL_TRANSACTION + 9, which is 10 since
         * FIRST_CALL_TRANSACTION is 1. The order of the declarations and of the switch cases does
         * not matter, but Stub and Proxy must agree on each value.
         */
        private final static int TRANSACTION_getBooleanValue      = (Binder.FIRST_CALL_TRANSACTION + 3);
        private final static int TRANSACTION_getBundleValue        = (Binder.FIRST_CALL_TRANSACTION + 10);
        private final static int TRANSACTION_getCharSequenceValue = (Binder.FIRST_CALL_TRANSACTION + 8);
        private final static int TRANSACTION_getDoubleValue        = (Binder.FIRST_CALL_TRANSACTION + 5);
        private final static int TRANSACTION_getFloatValue         = (Binder.FIRST_CALL_TRANSACTION + 4);
        private final static int TRANSACTION_getIntValue           = (Binder.FIRST_CALL_TRANSACTION + 6);
        private final static int TRANSACTION_getLongValue          = (Binder.FIRST_CALL_TRANSACTION + 7);
        private final static int TRANSACTION_getStringValue        = (Binder.FIRST_CALL_TRANSACTION + 9);
        private final static int TRANSACTION_getWakeLockCount      = (Binder.FIRST_CALL_TRANSACTION + 2);
        /**
         * registerCallback and unregisterCallback take offsets 0 and 1, and getWakeLockCount takes
         * 2, below all the keyed getters.
         */
        private final static int TRANSACTION_registerCallback      = (Binder.FIRST_CALL_TRANSACTION + 0);
        private final static int TRANSACTION_unregisterCallback    = (Binder.FIRST_CALL_TRANSACTION + 1);
    }
}
