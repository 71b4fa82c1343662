package com.draronex.diagnostic.framework;

/**
 * Calls keyed by a long client token: register with a callback, unregister, and invoke carrying
 * cmd, version and data strings.
 */
public interface IServiceInterface extends android.os.IInterface {
    public boolean register(long clientToken, java.lang.String version, com.draronex.diagnostic.framework.IClientInterface callback) throws android.os.RemoteException;

    public void unregister(long clientToken) throws android.os.RemoteException;

    public boolean invoke(long clientToken, java.lang.String cmd, java.lang.String version, java.lang.String data) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.draronex.diagnostic.framework.IServiceInterface {
        /**
         * Token string checked by enforceInterface; every peer must use the same value.
         */
        private static final java.lang.String DESCRIPTOR = "com.draronex.diagnostic.fwcom.IServiceInterface";

        /**
         * register, unregister and invoke take codes +0, +1, +2; peers must agree on this
         * numbering.
         */
        static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_unregister = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_invoke = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Local callers get the Stub directly, and remote binders are wrapped in a Proxy; null
         * yields null.
         */
        public static com.draronex.diagnostic.framework.IServiceInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.draronex.diagnostic.framework.IServiceInterface))) {
                return ((com.draronex.diagnostic.framework.IServiceInterface) iin);
            }
            return new com.draronex.diagnostic.framework.IServiceInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static com.draronex.diagnostic.framework.IServiceInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_register: {
                    // Reads must mirror the writes in Proxy.register: long, string, then binder.
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    com.draronex.diagnostic.framework.IClientInterface _arg2;
                    // The binder is wrapped as IClientInterface; a null binder gives a null
                    // callback.
                    _arg2 = com.draronex.diagnostic.framework.IClientInterface.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.register(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The boolean travels as 1 or 0; the proxy treats any nonzero int as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_unregister: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregister(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invoke: {
                    // Argument order is token, cmd, version, data, matching Proxy.invoke.
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    java.lang.String _arg3;
                    _arg3 = data.readString();
                    boolean _result = this.invoke(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Installable once; a second call throws even with null, and a null impl returns false
         * without installing.
         */
        public static boolean setDefaultImpl(com.draronex.diagnostic.framework.IServiceInterface impl) {
            if ((Stub.Proxy.sDefaultImpl != null)) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static class Proxy implements com.draronex.diagnostic.framework.IServiceInterface {
            /**
             * One static fallback per process, consulted only when transact returns false.
             */
            public static com.draronex.diagnostic.framework.IServiceInterface sDefaultImpl;

            public android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean register(long clientToken, java.lang.String version, com.draronex.diagnostic.framework.IClientInterface callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientToken);
                    _data.writeString(version);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder(((callback != null) ? (callback.asBinder()) : (null)));
                    // Flags 0 make the call synchronous: the caller blocks until the service
                    // replies.
                    boolean _status = this.remote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    if ((!_status && (com.draronex.diagnostic.framework.IServiceInterface.Stub.getDefaultImpl() != null))) {
                        return com.draronex.diagnostic.framework.IServiceInterface.Stub.getDefaultImpl().register(clientToken, version, callback);
                    }
                    // Rethrows an exception written by the service before the result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    // Parcels are recycled on every path, including the fallback return.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregister(long clientToken) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientToken);
                    boolean _status = this.remote.transact(Stub.TRANSACTION_unregister, _data, _reply, 0);
                    if ((!_status && (com.draronex.diagnostic.framework.IServiceInterface.Stub.getDefaultImpl() != null))) {
                        com.draronex.diagnostic.framework.IServiceInterface.Stub.getDefaultImpl().unregister(clientToken);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean invoke(long clientToken, java.lang.String cmd, java.lang.String version, java.lang.String data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientToken);
                    _data.writeString(cmd);
                    _data.writeString(version);
                    _data.writeString(data);
                    boolean _status = this.remote.transact(Stub.TRANSACTION_invoke, _data, _reply, 0);
                    if ((!_status && (com.draronex.diagnostic.framework.IServiceInterface.Stub.getDefaultImpl() != null))) {
                        return com.draronex.diagnostic.framework.IServiceInterface.Stub.getDefaultImpl().invoke(clientToken, cmd, version, data);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }

    /**
     * Fallback stub: register and invoke report false, unregister does nothing, and asBinder is
     * null.
     */
    public static class Default implements com.draronex.diagnostic.framework.IServiceInterface {
        @Override
        public boolean register(long clientToken, java.lang.String version, com.draronex.diagnostic.framework.IClientInterface callback) {
            return false;
        }

        @Override
        public void unregister(long clientToken) {
        }

        @Override
        public boolean invoke(long clientToken, java.lang.String cmd, java.lang.String version, java.lang.String data) {
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
