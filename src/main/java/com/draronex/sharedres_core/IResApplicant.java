/*
 * Defines a one-method Binder callback, onResServerEvent, that carries a server id, two ints and
 * an info string across processes. Stub is the receiving side: onTransact checks the interface
 * token and calls the implementation with the arguments read in the order Proxy writes them.
 * asInterface returns the local object when the binder lives in this process and a Proxy
 * otherwise. Default does nothing, and setDefaultImpl installs a one-time fallback used when a
 * transaction is not handled.
 */
package com.draronex.sharedres_core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResApplicant extends IInterface
{
    void onResServerEvent(String serverId, int resType, int eventType, String eventInfo) throws RemoteException;

    public static abstract class Stub extends Binder implements IResApplicant
    {
        private static final String DESCRIPTOR = "com.draronex.sharedres_core.IResApplicant";
        /**
         * Shared by Proxy and onTransact; changing it on one side alone would send calls to
         * super.onTransact.
         */
        static final int TRANSACTION_onResServerEvent = 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IResApplicant asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process binders are called directly, without parceling.
            if ((iface != null) && ((iface instanceof IResApplicant))) {
                return (IResApplicant)iface;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query with the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResServerEvent:
                    // Throws if the caller's token differs from DESCRIPTOR, so calls built for
                    // another interface are rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads serverId, resType, eventType, eventInfo; this order must mirror the
                    // writes in Proxy.onResServerEvent.
                    onResServerEvent(data.readString(), data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IResApplicant
        {
            public static IResApplicant sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public void onResServerEvent(String serverId, int resType, int eventType, String eventInfo) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    // Literal equal to DESCRIPTOR; both must change together or enforceInterface
                    // rejects the call.
                    _data.writeInterfaceToken("com.draronex.sharedres_core.IResApplicant");
                    _data.writeString(serverId);
                    _data.writeInt(resType);
                    _data.writeInt(eventType);
                    _data.writeString(eventInfo);
                    // Flags 0 makes a two-way call that waits for the reply; a false status uses
                    // the default implementation when one is set.
                    boolean _status = this.mRemote.transact(TRANSACTION_onResServerEvent, _data, _reply, 0);
                    if ((!_status) && (IResApplicant.Stub.getDefaultImpl() != null))
                    {
                        IResApplicant.Stub.getDefaultImpl().onResServerEvent(serverId, resType, eventType, eventInfo);
                        return;
                    }
					// Rethrows any exception the remote side wrote into the reply; after a normal
					// return the Stub writes a no-exception marker instead.
					_reply.readException();
                    return;
                }
                finally
                {
                    // Both parcels are returned to their pool on every path, including thrown
                    // exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
        }

        public static boolean setDefaultImpl(IResApplicant impl)
        {
            // Settable once only: a later call throws even with a null argument, and a null first
            // call returns false and leaves the fallback unset.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null)
            {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IResApplicant getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }
    }

    public static class Default
      implements IResApplicant
    {
        public IBinder asBinder()
        {
            return null;
        }

        public void onResServerEvent(String serverId, int resType, int eventType, String eventInfo) throws RemoteException {}
    }
}
