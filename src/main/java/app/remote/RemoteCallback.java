package app.remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface through which another process delivers an action and its
 * arguments to a callback.
 */
public interface RemoteCallback extends IInterface {

    /**
     * Called from onTransact on a binder thread; args may be null when the sender wrote no Bundle.
     */
    Bundle call(String action, Bundle args);

    /**
     * The code of method "call"
     */
    int CALL_CODE = IBinder.FIRST_CALL_TRANSACTION;

    /**
     * Answered directly so a descriptor query returns DESCRIPTOR without calling call().
     */
    int DESCRIPTOR_CODE = IBinder.INTERFACE_TRANSACTION;

    /**
     * The name of interface
     */
    String DESCRIPTOR = "com.android.server.dexguard.utils.IRemoteCallback";

    abstract class RemoteCallbackStub extends Binder implements RemoteCallback {

        public RemoteCallbackStub() {
            // Registers this object under DESCRIPTOR so a same-process lookup can return it
            // directly instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case CALL_CODE:
                    // Rejects a parcel written for another interface before any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    String method = data.readString();
                    Bundle arg;
                    // A nonzero marker means a Bundle follows; the reader must consume fields in
                    // the sender's exact order.
                    if (data.readInt() != 0) {
                        arg = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg = null;
                    }
                    Bundle result = call(method, arg);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        // The marker 1 must precede the Bundle so the caller reads the same layout
                        // back.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case DESCRIPTOR_CODE:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

}
