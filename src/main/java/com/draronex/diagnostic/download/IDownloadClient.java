/*
 * Binder contract for one callback, downloadNotify, which carries a single string. The Stub side
 * unpacks incoming transactions and calls the local implementation. The Proxy side packs the call
 * into a Parcel after the interface token, sends it through the remote binder and rethrows any
 * exception the remote wrote. When transact returns false, a process-wide default implementation
 * that can be set only once is called instead; Default is an implementation that does nothing.
 */
package com.draronex.diagnostic.download;

import android.os.IBinder;

public interface IDownloadClient extends android.os.IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.draronex.diagnostic.download.IDownloadClient {
        /**
         * The proxy writes this as the interface token and onTransact checks it with
         * enforceInterface, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.draronex.diagnostic.download.IDownloadClient";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it
            // directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.draronex.diagnostic.download.IDownloadClient interface,
         * generating a proxy if needed.
         */
        public static com.draronex.diagnostic.download.IDownloadClient asInterface(android.os.IBinder obj) {
            // A null binder gives null. A binder living in this process is returned as itself,
            // with no marshalling, and any other binder is wrapped in a new Proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.draronex.diagnostic.download.IDownloadClient))) {
                return ((com.draronex.diagnostic.download.IDownloadClient) iin);
            }
            com.draronex.diagnostic.download.IDownloadClient.Stub.Proxy proxy = new com.draronex.diagnostic.download.IDownloadClient.Stub.Proxy();
            proxy.mRemote = obj;
            return proxy;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Can be set only once per process: a call when a value is already stored throws, and a
         * null impl returns false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(com.draronex.diagnostic.download.IDownloadClient impl) {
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

        public static com.draronex.diagnostic.download.IDownloadClient getDefaultImpl() {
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
                // Reads the string the proxy wrote, then writes the no-exception header that the
                // proxy's readException consumes.
                case TRANSACTION_downloadNotify: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    this.downloadNotify(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes are left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class Proxy implements com.draronex.diagnostic.download.IDownloadClient {
            public android.os.IBinder mRemote;

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void downloadNotify(String notifyJson) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(notifyJson);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_downloadNotify, data, reply, 0);
                    // When transact returns false and a default implementation is set, the call
                    // goes to it instead and the reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().downloadNotify(notifyJson);
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public static com.draronex.diagnostic.download.IDownloadClient sDefaultImpl;
        }

        /**
         * The only method code; the stub and the proxy must agree on it for the call to dispatch.
         */
        static final int TRANSACTION_downloadNotify = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void downloadNotify(String notifyJson) throws android.os.RemoteException;

    /**
     * Does nothing and has no binder.
     */
    class Default implements IDownloadClient {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void downloadNotify(String notifyJson) {

        }
    }
}
