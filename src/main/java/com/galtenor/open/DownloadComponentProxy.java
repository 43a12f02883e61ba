/*
 * Client side of a one-method Binder interface. trigger writes only the interface token into a
 * parcel and sends it to the remote object as the first call code. It then waits for the reply.
 */
package com.galtenor.open;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class DownloadComponentProxy implements IDownloadComponent {
    private IBinder remote;

    DownloadComponentProxy(final IBinder remote) {
        super();
        this.remote = remote;
    }

    public final IBinder asBinder() {
        return this.remote;
    }

    public final void trigger() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.galtenor.open.IDownloadComponent");
            // Flags 0 makes the call synchronous. readException rethrows any exception the remote
            // side wrote into the reply.
            this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
        }
        finally {
            // Recycling in finally returns both parcels to the pool even when transact or
            // readException throws.
            reply.recycle();
            data.recycle();
        }
    }
}
