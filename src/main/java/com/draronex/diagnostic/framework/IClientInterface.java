package com.draronex.diagnostic.framework;

/**
 * Binder interface with a single call, serviceNotify, carrying one string to the receiving side.
 */
public interface IClientInterface extends android.os.IInterface {
    public void serviceNotify(java.lang.String data) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.draronex.diagnostic.framework.IClientInterface {
        /**
         * Written as the interface token and checked by enforceInterface. Both processes must use
         * the same string, which need not match the Java package.
         */
        private static final java.lang.String DESCRIPTOR = "com.draronex.diagnostic.fwcom.IClientInterface";

        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; reordering methods changes them
         * for peers.
         */
        static final int TRANSACTION_serviceNotify = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same-process callers get the object itself with no marshalling, and remote binders get a
         * Proxy. Null gives null.
         */
        public static com.draronex.diagnostic.framework.IClientInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.draronex.diagnostic.framework.IClientInterface))) {
                return ((com.draronex.diagnostic.framework.IClientInterface) iin);
            }
            return new com.draronex.diagnostic.framework.IClientInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static com.draronex.diagnostic.framework.IClientInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_serviceNotify: {
                    // A parcel whose token differs from DESCRIPTOR is rejected with
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.serviceNotify(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * A default can be installed only once; any later call throws, even with null. A null impl
         * installs nothing and returns false.
         */
        public static boolean setDefaultImpl(com.draronex.diagnostic.framework.IClientInterface impl) {
            if ((Stub.Proxy.sDefaultImpl != null)) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static class Proxy implements com.draronex.diagnostic.framework.IClientInterface {
            public android.os.IBinder remote;

            public static com.draronex.diagnostic.framework.IClientInterface sDefaultImpl;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.remote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void serviceNotify(java.lang.String data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    boolean _status = this.remote.transact(Stub.TRANSACTION_serviceNotify, _data, _reply, 0);
                    // transact returns false when the remote does not handle the code; only then
                    // is the fallback used.
                    if ((!_status && (com.draronex.diagnostic.framework.IClientInterface.Stub.getDefaultImpl() != null))) {
                        com.draronex.diagnostic.framework.IClientInterface.Stub.getDefaultImpl().serviceNotify(data);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

    public static class Default implements com.draronex.diagnostic.framework.IClientInterface {
        @Override
        public void serviceNotify(java.lang.String data) {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
