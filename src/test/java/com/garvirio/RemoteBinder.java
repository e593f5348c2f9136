package com.garvirio;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * A binder as another process sees it: it has no local interface, so asInterface gives a Proxy,
 * and each call reaches the target through its parcels.
 */
public final class RemoteBinder extends Binder {
    private final IBinder mTarget;

    public RemoteBinder(IBinder target) {
        mTarget = target;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Data and reply pass straight through, so the target reads exactly what the Proxy wrote.
        return mTarget.transact(code, data, reply, flags);
    }

    /**
     * The value as another process reads it from a parcel.
     */
    public static <T extends Parcelable> T across(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Rewind before reading; otherwise createFromParcel starts past the written data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
