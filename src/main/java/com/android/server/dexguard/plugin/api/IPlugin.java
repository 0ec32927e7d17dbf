/*
 * Defines a Binder interface with three calls that take bundles and return a string or a bundle,
 * plus the plumbing that carries those calls between processes. The implementing side extends
 * Stub, whose onTransact unpacks each incoming parcel, calls the matching abstract method and
 * writes the result back. asInterface gives a caller either the local Stub itself or a
 * PluginProxy, which packs the arguments in the same order onTransact reads them and sends them
 * through transact. Stub's reads and PluginProxy's writes must stay in step field for field, or
 * each side misreads the other's parcels.
 */
package com.android.server.dexguard.plugin.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPlugin extends IInterface {
    /**
     * The args bundle may be null; the proxy sends a zero flag for a missing bundle rather than an
     * empty one.
     */
    String dump(Bundle args) throws RemoteException;

    /**
     * Of the three calls, only this one returns a bundle, and that result may be null on either
     * side of the wire.
     */
    Bundle invoke(String method, Bundle args, Bundle extras) throws RemoteException;

    String invokeHelp(Bundle args) throws RemoteException;

    /**
     * Subclasses supply dump, invoke and invokeHelp; attaching the interface in the constructor is
     * what lets asInterface find this object again within the same process.
     */
    public abstract static class Stub extends Binder implements IPlugin {
        /**
         * Written first into every request and checked by enforceInterface, so a parcel meant for
         * another interface is rejected before any argument is read.
         */
        private static final String DESCRIPTOR = "com.android.server.dexguard.plugin.api.IPlugin";
        /**
         * Transaction codes are part of the wire contract, so renumbering them breaks calls
         * between peers built apart.
         */
        static final int TRANSACTION_dump = 1;
        static final int TRANSACTION_invoke = 2;
        static final int TRANSACTION_invokeHelp = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process,
         * and otherwise a proxy that marshals every call.
         */
        public static IPlugin asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IPlugin) {
                return (IPlugin) iface;
            }

            // Each call wraps the binder in a new proxy; no proxy is cached.
            return new PluginProxy(obj);
        }

        /**
         * Returns true once a known code is handled; any other code is passed to Binder's own
         * handler.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_dump: {
                    data.enforceInterface(DESCRIPTOR);
                    // An int flag comes before each nullable bundle: nonzero means a bundle
                    // follows, and zero means null, matching how the proxy writes it.
                    Bundle _arg0 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    String _result = dump(_arg0);
                    // The no-exception marker goes ahead of the result so the caller's
                    // readException consumes it before reading the string.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_invoke: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read as method name, then args, then extras, the same order in
                    // which the proxy writes them.
                    String _arg0 = data.readString();
                    Bundle _arg1 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    Bundle _arg2 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    Bundle _result = invoke(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // A null result is sent as a single zero flag, which the proxy turns back into
                    // null.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_invokeHelp: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    String _result = invokeHelp(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Replies with the descriptor string so a remote caller can learn which interface
                // this binder serves.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * The Stub is its own binder, so it returns itself rather than a wrapped object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side implementation used when the binder lives in another process; its only state
         * is the binder.
         */
        private static class PluginProxy implements IPlugin {
            private IBinder binder;

            PluginProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public String dump(Bundle args) throws RemoteException {
                // Both parcels come from Parcel's pool and are returned in the finally block,
                // whether the call returns or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (args != null) {
                        data.writeInt(1);
                        args.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking two-way call, so reply is filled by the time
                    // transact returns.
                    this.binder.transact(TRANSACTION_dump, data, reply, 0);
                    // Rethrows any exception the remote side recorded; otherwise it consumes the
                    // no-exception marker so the string can be read next.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle invoke(String method, Bundle args, Bundle extras) throws RemoteException {
                Bundle _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null method name is written as is, and readString on the other side gives
                    // null back.
                    _data.writeString(method);
                    if (args != null) {
                        _data.writeInt(1);
                        args.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (extras != null) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.binder.transact(TRANSACTION_invoke, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the stub's flag: zero means the remote invoke returned null.
                    if (_reply.readInt() != 0) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String invokeHelp(Bundle args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (args != null) {
                        _data.writeInt(1);
                        args.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The layout matches dump and only the transaction code differs, which is how
                    // the stub routes the call to invokeHelp.
                    this.binder.transact(TRANSACTION_invokeHelp, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
