package com.galtenor.open;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The download service's binder interface.
 */
public interface IDownloadComponent extends IInterface {
    void trigger() throws RemoteException;
}
