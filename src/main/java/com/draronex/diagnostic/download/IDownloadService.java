/*
 * Binder contract for the download service, with five calls keyed by a long task id: register,
 * unregister, download, cancel and cancelAll. For each code, Stub.onTransact reads the arguments
 * in the exact order the matching Proxy method wrote them after the interface token. It then calls
 * the local implementation and writes the no-exception header, followed by 1 or 0 for the two
 * boolean calls. Proxy sends each call through the remote binder, falls back to a once-settable
 * process-wide default when transact returns false, and recycles its Parcels on every path.
 * Default returns false or does nothing.
 */
package com.draronex.diagnostic.download;

import android.os.IBinder;

public interface IDownloadService extends android.os.IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.draronex.diagnostic.download.IDownloadService {
        /**
         * Used as the interface token; enforceInterface rejects any transaction whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.draronex.diagnostic.download.IDownloadService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Lets queryLocalInterface hand this object straight back to callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.draronex.diagnostic.download.IDownloadService interface,
         * generating a proxy if needed.
         */
        public static com.draronex.diagnostic.download.IDownloadService asInterface(android.os.IBinder obj) {
            // Null gives null. A service object in this process is returned directly and skips
            // marshalling; otherwise a new Proxy wraps the binder.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.draronex.diagnostic.download.IDownloadService))) {
                return ((com.draronex.diagnostic.download.IDownloadService) iin);
            }
            com.draronex.diagnostic.download.IDownloadService.Stub.Proxy proxy = new com.draronex.diagnostic.download.IDownloadService.Stub.Proxy();
            proxy.mRemote = obj;
            return proxy;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * One-shot setter: throws if a default is already stored, and returns false without
         * storing anything for null.
         */
        public static boolean setDefaultImpl(com.draronex.diagnostic.download.IDownloadService impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.draronex.diagnostic.download.IDownloadService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                // Reads a long, a string and then a strong binder, the order Proxy.register writes
                // them; reading in another order would misparse the Parcel. The binder becomes an
                // IDownloadClient through its asInterface, so a null binder becomes a null
                // callback.
                case TRANSACTION_register: {
                    data.enforceInterface(descriptor);
                    long _arg0;
                    _arg0 = data.readLong();
                    String _arg1;
                    _arg1 = data.readString();
                    com.draronex.diagnostic.download.IDownloadClient _arg2;
                    _arg2 = com.draronex.diagnostic.download.IDownloadClient.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.register(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // Reads only the task id; the reply carries just the no-exception header.
                case TRANSACTION_unregister: {
                    data.enforceInterface(descriptor);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregister(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Reads the task id and the JSON string, and writes the boolean result as 1 or 0.
                case TRANSACTION_download: {
                    data.enforceInterface(descriptor);
                    long _arg0;
                    _arg0 = data.readLong();
                    String _arg1;
                    _arg1 = data.readString();
                    boolean _result = this.download(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // Reads the task id and the URL; no result value is written.
                case TRANSACTION_cancel: {
                    data.enforceInterface(descriptor);
                    long _arg0;
                    _arg0 = data.readLong();
                    String _arg1;
                    _arg1 = data.readString();
                    this.cancel(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Reads only the task id.
                case TRANSACTION_cancelAll: {
                    data.enforceInterface(descriptor);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.cancelAll(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Unknown codes go to Binder's own handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side marshaller; mRemote must be set before any call, as asInterface does.
         */
        public static class Proxy implements com.draronex.diagnostic.download.IDownloadService {
            public android.os.IBinder mRemote;

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean register(long taskId, String ai, com.draronex.diagnostic.download.IDownloadClient callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(taskId);
                    data.writeString(ai);
                    // A null callback is sent as a null binder instead of calling asBinder on it.
                    data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_register, data, reply, 0);
                    // When transact returns false and a default is set, the call goes to that
                    // default and the reply is never read.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().register(taskId, ai, callback);
                    }
                    reply.readException();
                    // Any non-zero int is taken as true.
                    _result = (0 != reply.readInt());
                } finally {
                    // Recycled on every path, including the early return through the default
                    // implementation.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void unregister(long taskId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(taskId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregister, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregister(taskId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Follows the register pattern: token, task id and JSON string, then readException
             * before the int result is decoded.
             */
            @Override
            public boolean download(long taskId, String paramsJson) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(taskId);
                    data.writeString(paramsJson);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_download, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().download(taskId, paramsJson);
                    }
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            /**
             * Sends the task id and the URL; a false transact uses the default implementation if
             * one is set.
             */
            @Override
            public void cancel(long taskId, String url) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(taskId);
                    data.writeString(url);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_cancel, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().cancel(taskId, url);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only the task id.
             */
            @Override
            public void cancelAll(long taskId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(taskId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_cancelAll, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().cancelAll(taskId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Process-wide fallback shared by every Proxy, written only through setDefaultImpl.
             */
            public static com.draronex.diagnostic.download.IDownloadService sDefaultImpl;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in method order. Both sides need identical
         * numbering; otherwise a call dispatches to the wrong case.
         */
        static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregister = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_download = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_cancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_cancelAll = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    public boolean register(long taskId, String ai, com.draronex.diagnostic.download.IDownloadClient callback) throws android.os.RemoteException;

    public void unregister(long taskId) throws android.os.RemoteException;

    public boolean download(long taskId, String paramsJson) throws android.os.RemoteException;

    public void cancel(long taskId, String url) throws android.os.RemoteException;

    public void cancelAll(long taskId) throws android.os.RemoteException;

    /**
     * Returns false for register and download and ignores the other calls; asBinder gives null.
     */
    class Default implements IDownloadService {

        @Override
        public boolean register(long taskId, String ai, IDownloadClient callback) {
            return false;
        }

        @Override
        public void unregister(long taskId) {

        }

        @Override
        public boolean download(long taskId, String paramsJson) {
            return false;
        }

        @Override
        public void cancel(long taskId, String url) {

        }

        @Override
        public void cancelAll(long taskId) {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
