/*
 * Carries two calls, stopVpn and setNotificationEnabled, across a binder between the app process
 * and the service. asInterface returns the local Stub when the binder lives in the caller's
 * process and otherwise wraps the binder in a Proxy. The Proxy writes the interface token and one
 * int flag, transacts and reads the reply, while Stub.onTransact checks the token, reads the same
 * int and calls the implementation. Both sides must keep the transaction codes, the descriptor and
 * the order of parcel fields in step.
 */
package co.dalnomex.libopenvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of OpenVPNService, for activities in the app process.
 */
public interface VpnService extends IInterface {

    boolean stopVpn(boolean replaceConnection) throws RemoteException;

    void setNotificationEnabled(boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements VpnService {
        private static final String DESCRIPTOR = "co.dalnomex.libopenvpn.core.VpnService";
        /**
         * Codes start at FIRST_CALL_TRANSACTION; any other code falls through to Binder's own
         * handling in onTransact.
         */
        private static final int STOP_VPN = FIRST_CALL_TRANSACTION;
        private static final int SET_NOTIFICATION_ENABLED = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself when it runs in this process, else a proxy that calls it.
         */
        public static VpnService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof VpnService ? (VpnService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Both calls carry one boolean written as an int, so they share the token check and
            // the argument read; any nonzero int reads as true.
            if (code == STOP_VPN || code == SET_NOTIFICATION_ENABLED) {
                data.enforceInterface(DESCRIPTOR);
                boolean arg = data.readInt() != 0;
                if (code == STOP_VPN) {
                    boolean result = stopVpn(arg);
                    // writeNoException must precede the result, because the Proxy reads the
                    // exception header with readException before it reads the int.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                } else {
                    setNotificationEnabled(arg);
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements VpnService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Returns the reply still open for the caller to read and recycle; on an exception it
             * recycles the reply itself, and data is recycled on every path.
             */
            private Parcel call(int code, boolean arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(arg ? 1 : 0);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean stopVpn(boolean replaceConnection) throws RemoteException {
                Parcel reply = call(STOP_VPN, replaceConnection);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void setNotificationEnabled(boolean enabled) throws RemoteException {
                // Nothing is read from the reply, so it is recycled at once.
                call(SET_NOTIFICATION_ENABLED, enabled).recycle();
            }
        }
    }
}
