package com.garvirio;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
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
        return mTarget.transact(code, data, reply, flags);
    }
}
