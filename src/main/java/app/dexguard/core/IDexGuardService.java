package app.dexguard.core;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the ROM's "dexguard" service: a named call on one of its modules. The
 * service side is the ROM's, so this SDK holds the caller's half only.
 */
public interface IDexGuardService extends IInterface {

    String DESCRIPTOR = "app.dexguard.core.IDexGuardService";

    int TRANSACTION_invokeModule = IBinder.FIRST_CALL_TRANSACTION;

    Bundle invokeModule(String module, String method, Bundle params) throws RemoteException;

    static IDexGuardService asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        // Within one process the service object itself is returned; otherwise calls go through
        // the proxy.
        IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
        if (iface instanceof IDexGuardService) {
            return (IDexGuardService) iface;
        }
        return new Proxy(obj);
    }

    class Proxy implements IDexGuardService {
        private final IBinder binder;

        Proxy(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public Bundle invokeModule(String module, String method, Bundle params) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(module);
                data.writeString(method);
                if (params != null) {
                    data.writeInt(1);
                    params.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                binder.transact(TRANSACTION_invokeModule, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
