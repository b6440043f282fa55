/*
 * Binder interface with a single call, stopTracking, usable within one process or across
 * processes. On the service side a Stub subclass receives transactions in onTransact and runs its
 * own stopTracking. On the client side asInterface returns the local Stub when it lives in the
 * same process, or else wraps the binder in a Proxy that marshals each call into a Parcel. If the
 * remote side does not handle the call, a process-wide default implementation registered once
 * through setDefaultImpl may run instead.
 */
package za.co.melrilor.sos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBreadcrumbService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IBreadcrumbService {
        /**
         * Token that the Proxy writes and that enforceInterface checks; both sides must use the
         * same string or the incoming call is rejected.
         */
        private static final String DESCRIPTOR = "za.co.melrilor.sos.IBreadcrumbService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object lets queryLocalInterface return it directly to callers in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBreadcrumbService interface, generating a proxy if needed.
         */
        public static IBreadcrumbService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // Same process: the attached Stub comes back and calls skip parceling; otherwise the
            // binder belongs to another process and a Proxy is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBreadcrumbService))) {
                return ((IBreadcrumbService) iin);
            }
            return new IBreadcrumbService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query without checking any token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_stopTracking: {
                    // The token check comes first so a caller of another interface cannot trigger
                    // stopTracking; the no-exception header written afterwards is what the Proxy's
                    // readException consumes.
                    data.enforceInterface(DESCRIPTOR);
                    this.stopTracking();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes this interface does not define fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IBreadcrumbService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void stopTracking() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make this a two-way call that blocks until the reply is written.
                    boolean _status = mRemote.transact(IBreadcrumbService.Stub.TRANSACTION_stopTracking, data, reply, 0);
                    // A false result means the remote did not handle the code; only then, and only
                    // if a fallback was registered, the call runs locally and the empty reply is
                    // not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().stopTracking();
                        return;
                    }
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool and are returned in finally, including
                    // when transact throws RemoteException.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Shared by every Proxy in the process; written only through setDefaultImpl.
             */
            public static IBreadcrumbService sDefaultImpl;
        }

        /**
         * The Stub's switch and the Proxy's transact must use the same code for the call to reach
         * stopTracking.
         */
        static final int TRANSACTION_stopTracking = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public static boolean setDefaultImpl(IBreadcrumbService impl) {
            // Any second registration throws, so the fallback can be set only once; a null
            // argument returns false and leaves the slot free.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IBreadcrumbService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    void stopTracking() throws RemoteException;

    /**
     * No-op implementation; asBinder returns null, so it has no binder to pass to another process.
     */
    class Default implements IBreadcrumbService {
        @Override
        public void stopTracking() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
