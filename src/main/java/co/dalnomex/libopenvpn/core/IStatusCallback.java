/*
 * Defines the status callback and its hand-written binder glue. Proxy, held by the sender, writes
 * each call's arguments into a Parcel after the interface token and sends them under that method's
 * transaction code. StatusCallbackStub, the receiving object, checks the token in onTransact,
 * reads the arguments back in the same order and calls the implementation. The writes in Proxy and
 * the reads in onTransact must keep the same field order and types. asInterface picks between the
 * two ends.
 */
package co.dalnomex.libopenvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Called by the status service, in the VPN process, for every state and byte count change.
 */
public interface IStatusCallback extends IInterface {

    /**
     * The parameter order is also the Parcel layout: two strings, an int, the level's ordinal,
     * then a long.
     */
    void onStateChanged(String currentstate, String ip, int localip, ConnectionLevel level, long lastConnectedTimeStamp) throws RemoteException;

    void onByteCountChanged(long bytesIn, long bytesOut) throws RemoteException;

    abstract class StatusCallbackStub extends Binder implements IStatusCallback {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface here, so both
         * ends must use the identical string.
         */
        private static final String DESCRIPTOR = "co.dalnomex.libopenvpn.core.IStatusCallback";
        private static final int STATE_CHANGED = FIRST_CALL_TRANSACTION;
        /**
         * The codes only have to be distinct and the same on both ends; they tell onTransact which
         * method a transaction is for.
         */
        private static final int BYTE_COUNT_CHANGED = FIRST_CALL_TRANSACTION + 1;

        public StatusCallbackStub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // finds it.
            attachInterface(this, DESCRIPTOR);
        }

        public static IStatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub itself comes back and calls are plain method calls with
            // no Parcel. Otherwise a Proxy wraps the remote binder.
            return local instanceof IStatusCallback ? (IStatusCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == STATE_CHANGED) {
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the reads happen in exactly the order
                // Proxy wrote them.
                onStateChanged(data.readString(), data.readString(), data.readInt(),
                        ConnectionLevel.CREATOR.createFromParcel(data), data.readLong());
                return true;
            } else if (code == BYTE_COUNT_CHANGED) {
                data.enforceInterface(DESCRIPTOR);
                onByteCountChanged(data.readLong(), data.readLong());
                return true;
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * One-way calls: the status service does not wait for the app process.
         */
        private static class Proxy implements IStatusCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStateChanged(String currentstate, String ip, int localip, ConnectionLevel level, long lastConnectedTimeStamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(currentstate);
                    data.writeString(ip);
                    data.writeInt(localip);
                    // level must not be null here, as writeToParcel is called on it.
                    level.writeToParcel(data, 0);
                    data.writeLong(lastConnectedTimeStamp);
                    // FLAG_ONEWAY with no reply Parcel: transact returns without waiting for the
                    // receiver, and nothing it throws comes back to the caller.
                    remote.transact(STATE_CHANGED, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onByteCountChanged(long bytesIn, long bytesOut) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(bytesIn);
                    data.writeLong(bytesOut);
                    remote.transact(BYTE_COUNT_CHANGED, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
