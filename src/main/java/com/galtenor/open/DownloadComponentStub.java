/*
 * Server side of the same one-method Binder interface, with trigger left to a subclass. onTransact
 * checks the interface token on the first call code, runs trigger, then writes an empty success
 * reply. asInterface returns the local object when the binder lives in this process and otherwise
 * wraps it in DownloadComponentProxy. Either way, callers see one IDownloadComponent type.
 */
package com.galtenor.open;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class DownloadComponentStub extends Binder implements IDownloadComponent {
    public DownloadComponentStub() {
        // Registering the descriptor is what lets queryLocalInterface find this object from inside
        // the same process.
        this.attachInterface(this, "com.galtenor.open.IDownloadComponent");
    }

    public static IDownloadComponent asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A null result means the binder has no local object for this descriptor, so calls have to
        // travel through parcels via the proxy.
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.galtenor.open.IDownloadComponent");
        if (queryLocalInterface == null || !(queryLocalInterface instanceof IDownloadComponent)) {
            return new DownloadComponentProxy(binder);
        }
        return (IDownloadComponent)queryLocalInterface;
    }

    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
        switch (code) {
            default: {
                return super.onTransact(code, data, reply, flags);
            }
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString("com.galtenor.open.IDownloadComponent");
                return true;
            }
            case IBinder.FIRST_CALL_TRANSACTION: {
                // enforceInterface throws SecurityException when the token the proxy wrote does
                // not match the descriptor. In that case trigger is not reached.
                data.enforceInterface("com.galtenor.open.IDownloadComponent");
                this.trigger();
                // Writing no exception lets the proxy's readException return normally.
                reply.writeNoException();
                return true;
            }
        }
    }
}
