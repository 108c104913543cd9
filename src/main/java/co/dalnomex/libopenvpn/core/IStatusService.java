/*
 * Defines the service side of the status link, which has the single registerStatusCallback call.
 * Unlike the callback, this call is synchronous: Proxy waits for a reply Parcel and readException
 * rethrows an exception written by the other side. Stub turns the received binder back into a
 * callback through StatusCallbackStub.asInterface before handing it to the implementation.
 */
package co.dalnomex.libopenvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of OpenVPNStatusService: the app process registers its callback here.
 */
public interface IStatusService extends IInterface {

    void registerStatusCallback(IStatusCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IStatusService {
        private static final String DESCRIPTOR = "co.dalnomex.libopenvpn.core.IStatusService";
        private static final int REGISTER_STATUS_CALLBACK = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStatusService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IStatusService ? (IStatusService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == REGISTER_STATUS_CALLBACK) {
                data.enforceInterface(DESCRIPTOR);
                // A null binder in the Parcel becomes a null callback, because asInterface returns
                // null for it.
                registerStatusCallback(IStatusCallback.StatusCallbackStub.asInterface(data.readStrongBinder()));
                // Pairs with reply.readException in Proxy; without this header the caller could
                // not read the reply.
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStatusService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerStatusCallback(IStatusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback travels as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make the call block until the service's onTransact has returned.
                    remote.transact(REGISTER_STATUS_CALLBACK, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both Parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
