package com.galtenor.open;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The download service's binder interface: trigger() starts its pending work.
 */
public interface IDownloadComponent extends IInterface {
    void trigger() throws RemoteException;
}
