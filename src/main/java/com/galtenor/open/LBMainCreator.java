/*
 * Parcelable creator that rebuilds an LBMain through its Parcel constructor and allocates typed
 * LBMain arrays.
 */
package com.galtenor.open;

import android.os.Parcel;
import android.os.Parcelable;

final class LBMainCreator implements Parcelable.Creator {
    LBMainCreator() {
    }

    public final Object[] newArray(int size) {
        return new LBMain[size];
    }

    public final Object createFromParcel(Parcel source) {
        return new LBMain(source);
    }
}
