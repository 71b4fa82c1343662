/*
 * Defines a Binder interface through which a caller registers, unregisters, locks and unlocks
 * typed resources by server id, registers an IResApplicant callback under a name and broadcasts
 * events. Each of the seven methods has its own transaction code; Proxy writes the interface token
 * and arguments into a Parcel, sends a blocking transact, then reads back any exception and
 * result, while Stub.onTransact reads the same fields in the same order and calls the server
 * implementation. registerApplicant sends the callback as a binder, so the server side can later
 * call onResServerEvent in the caller's process. Default returns 0 or false and otherwise does
 * nothing.
 */
package com.draronex.sharedres_core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResServer extends IInterface
{
    public abstract int registerResource(String serverId, int resType, int resNum) throws RemoteException;

    public abstract int unregisterResource(String serverId, int resType) throws RemoteException;

    public abstract int lockResource(String serverId, int resType, long lockTimeMillisec) throws RemoteException;

    public abstract void unlockResource(String application, int resType) throws RemoteException;

    public abstract boolean registerApplicant(String application, IResApplicant applicant) throws RemoteException;

    public abstract void unregisterApplicant(String application) throws RemoteException;

    public abstract void broadcastEvent(String application, int resType, int eventType, String eventInfo) throws RemoteException;

    public static abstract class Stub extends Binder implements IResServer
    {
        private static final String DESCRIPTOR = "com.draronex.sharedres_core.IResServer";
        /**
         * Codes 1 to 7 must match on both ends; an unknown code goes to Binder's own handling
         * through super.onTransact.
         */
        static final int TRANSACTION_registerResource = 1;
        static final int TRANSACTION_unregisterResource = 2;
        static final int TRANSACTION_lockResource = 3;
        static final int TRANSACTION_unlockResource = 4;
        static final int TRANSACTION_registerApplicant = 5;
        static final int TRANSACTION_unregisterApplicant = 6;
        static final int TRANSACTION_broadcastEvent = 7;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IResServer asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            // Literal identical to DESCRIPTOR; if one changed without the other, same-process
            // lookups would miss and fall through to a Proxy.
            IInterface iface = obj.queryLocalInterface("com.draronex.sharedres_core.IResServer");
            if ((iface != null) && ((iface instanceof IResServer))) {
                return (IResServer)iface;
            }
            // Used for remote binders and also for a local binder whose descriptor does not match.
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Reads serverId, resType and resNum as Proxy.registerResource wrote them, and
                // writes the marker before the int so the proxy can call readException and then
                // readInt.
                case TRANSACTION_registerResource:
                    data.enforceInterface(DESCRIPTOR);
                    int _result = registerResource(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_unregisterResource:
                    data.enforceInterface(DESCRIPTOR);
					// Reads two fields to match the two writes in Proxy.unregisterResource.
					int _result1 = unregisterResource(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result1);
                    return true;
                case TRANSACTION_lockResource:
                    data.enforceInterface(DESCRIPTOR);
                    // The third field is read as a long to match writeLong in the proxy; reading
                    // an int there would take only part of it.
                    int _result2 = lockResource(data.readString(), data.readInt(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    return true;
                case TRANSACTION_unlockResource:
                    data.enforceInterface(DESCRIPTOR);
					// No result follows writeNoException, so the proxy only calls readException.
					unlockResource(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerApplicant: {
                    data.enforceInterface(DESCRIPTOR);
                    // IResApplicant.Stub.asInterface keeps a null binder as null, uses a
                    // same-process callback directly and wraps a remote one in a proxy the server
                    // can keep and call.
                    boolean _result3 = registerApplicant(data.readString(), IResApplicant.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // The boolean is sent as 1 for true and 0 for false; the proxy treats any
                    // nonzero int as true.
                    reply.writeInt(_result3 ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterApplicant:
                    data.enforceInterface(DESCRIPTOR);
					unregisterApplicant(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_broadcastEvent:
                    data.enforceInterface(DESCRIPTOR);
					// Reads id, resType, eventType, eventInfo, the same shape
					// IResApplicant.onResServerEvent takes.
					broadcastEvent(data.readString(), data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IResServer
        {
            /**
             * Fallback shared by every Proxy instance, reached through setDefaultImpl and
             * getDefaultImpl.
             */
            public static IResServer sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public int registerResource(String serverId, int resType, int resNum) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.draronex.sharedres_core.IResServer");
                    _data.writeString(serverId);
                    _data.writeInt(resType);
                    _data.writeInt(resNum);
                    // A false status means the transaction was not handled; the default
                    // implementation then answers, otherwise the reply is read as usual.
                    boolean _status = this.mRemote.transact(TRANSACTION_registerResource, _data, _reply, 0);
                    if ((!_status) && (IResServer.Stub.getDefaultImpl() != null))
                    {
                        return IResServer.Stub.getDefaultImpl().registerResource(serverId, resType, resNum);
                    } else {
						_reply.readException();
						// readException must come before readInt because the stub writes the
						// no-exception marker ahead of the result.
						return _reply.readInt();
					}
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int unregisterResource(String serverId, int resType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.draronex.sharedres_core.IResServer");
                    _data.writeString(serverId);
                    _data.writeInt(resType);
                    boolean _status = this.mRemote.transact(TRANSACTION_unregisterResource, _data, _reply, 0);
                    if ((!_status) && (IResServer.Stub.getDefaultImpl() != null))
                    {
                        return IResServer.Stub.getDefaultImpl().unregisterResource(serverId, resType);
                    }
					_reply.readException();
					// Same reply layout as registerResource: exception marker, then one int.
					return _reply.readInt();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int lockResource(String serverId, int resType, long lockTimeMillisec) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.draronex.sharedres_core.IResServer");
                    _data.writeString(serverId);
                    _data.writeInt(resType);
                    // Written as a long, so a value past the int range, e.g. 3000000000 ms,
                    // crosses intact.
                    _data.writeLong(lockTimeMillisec);
                    boolean _status = this.mRemote.transact(TRANSACTION_lockResource, _data, _reply, 0);
                    if ((!_status) && (IResServer.Stub.getDefaultImpl() != null)) {
                        return IResServer.Stub.getDefaultImpl().lockResource(serverId, resType, lockTimeMillisec);
                    }
					_reply.readException();
					return _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unlockResource(String serverId, int resType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.draronex.sharedres_core.IResServer");
                    _data.writeString(serverId);
                    _data.writeInt(resType);
                    boolean _status = this.mRemote.transact(TRANSACTION_unlockResource, _data, _reply, 0);
                    if ((!_status) && (IResServer.Stub.getDefaultImpl() != null))
                    {
                        IResServer.Stub.getDefaultImpl().unlockResource(serverId, resType);
                        return;
                    }
					 // Even with no return value the call is two-way, so remote exceptions still
					 // surface here.
					 _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean registerApplicant(String serverId, IResApplicant applicant) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.draronex.sharedres_core.IResServer");
                    _data.writeString(serverId);
                    // A null callback is sent as a null binder; otherwise its binder crosses,
                    // which for a Stub is the object itself.
                    _data.writeStrongBinder(applicant != null ? applicant.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_registerApplicant, _data, _reply, 0);
                    if ((!_status) && (IResServer.Stub.getDefaultImpl() != null)) {
                        return IResServer.Stub.getDefaultImpl().registerApplicant(serverId, applicant);
                    }
                    _reply.readException();
                    // Decodes the 1 or 0 written by onTransact.
                    return (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterApplicant(String serverId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.draronex.sharedres_core.IResServer");
                    _data.writeString(serverId);
                    boolean _status = this.mRemote.transact(TRANSACTION_unregisterApplicant, _data, _reply, 0);
                    if ((!_status) && (IResServer.Stub.getDefaultImpl() != null))
                    {
                        IResServer.Stub.getDefaultImpl().unregisterApplicant(serverId);
                        return;
                    }
					_reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void broadcastEvent(String serverId, int resType, int eventType, String eventInfo) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.draronex.sharedres_core.IResServer");
                    _data.writeString(serverId);
                    // Written in the order onTransact reads them: id, resType, eventType,
                    // eventInfo.
                    _data.writeInt(resType);_data.writeInt(eventType);_data.writeString(eventInfo);
                    boolean _status = this.mRemote.transact(TRANSACTION_broadcastEvent, _data, _reply, 0);
                    if ((!_status) && (IResServer.Stub.getDefaultImpl() != null))
                    {
                        IResServer.Stub.getDefaultImpl().broadcastEvent(serverId, resType, eventType, eventInfo);
                        return;
                    }
					_reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
        }

        public static boolean setDefaultImpl(IResServer impl)
        {
            // A second call throws; a null argument on the first call returns false and leaves the
            // fallback unset.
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

        public static IResServer getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }
    }

    public static class Default
      implements IResServer
    {
        /**
         * Default answers 0 for every int method and false for registerApplicant, and ignores the
         * void calls.
         */
        public int registerResource(String serverId, int resType, int resNum) throws RemoteException
        {
            return 0;
        }

        public int unregisterResource(String serverId, int resType) throws RemoteException
        {
            return 0;
        }

        public int lockResource(String serverId, int resType, long lockTimeMillisec) throws RemoteException
        {
            return 0;
        }

        public void unlockResource(String application, int resType) throws RemoteException {}

        public boolean registerApplicant(String application, IResApplicant applicant) throws RemoteException
        {
            return false;
        }

        public void unregisterApplicant(String application) throws RemoteException {}

        public void broadcastEvent(String application, int resType, int eventType, String eventInfo) throws RemoteException {}

        /**
         * Returns null, so a Default has no binder to send to another process.
         */
        public IBinder asBinder()
        {
            return null;
        }
    }
}
