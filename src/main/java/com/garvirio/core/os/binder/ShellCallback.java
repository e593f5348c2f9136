package com.garvirio.core.os.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The shell's side of a shell command. The shell creates it and hands its binder over with the
 * command; the command's side gets it back with asInterface and asks it to open files the way the
 * shell may.
 */
public class ShellCallback implements IInterface {
    private static final String DESCRIPTOR = "com.garvirio.core.os.binder.ShellCallback";
    static final int TRANSACTION_openFile = IBinder.FIRST_CALL_TRANSACTION;

    private final IBinder mBinder;

    /**
     * The shell's side: openFile, local or from across the binder, runs onOpenFile.
     */
    public ShellCallback() {
        // The binder is a separate anonymous object, not ShellCallback itself, so a proxy
        // ShellCallback can wrap a remote binder through the same type.
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != TRANSACTION_openFile) {
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface(DESCRIPTOR);
                String path = data.readString();
                String seLinuxContext = data.readString();
                // Reads path, context and mode in the order openFile writes them.
                ParcelFileDescriptor result = onOpenFile(path, seLinuxContext, data.readString());
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    // With PARCELABLE_WRITE_RETURN_VALUE the descriptor is closed on this side
                    // once written, so the shell does not keep the file open.
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
        // Attaching this makes asInterface in the shell's process return this object, and lets
        // openFile tell the local case from the remote one.
        binder.attachInterface(this, DESCRIPTOR);
        mBinder = binder;
    }

    private ShellCallback(IBinder remote) {
        mBinder = remote;
    }

    /**
     * The callback behind a binder: the shell's own object in its process, a proxy elsewhere.
     */
    public static ShellCallback asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (iin instanceof ShellCallback) {
            return (ShellCallback) iin;
        }
        return new ShellCallback(obj);
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    public ParcelFileDescriptor openFile(String path, String seLinuxContext, String mode) throws RemoteException {
        // True only for the object created by the public constructor. A proxy's remote binder
        // gives null here, so the call goes across the binder.
        if (mBinder.queryLocalInterface(DESCRIPTOR) == this) {
            return onOpenFile(path, seLinuxContext, mode);
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(path);
            data.writeString(seLinuxContext);
            data.writeString(mode);
            mBinder.transact(TRANSACTION_openFile, data, reply, 0);
            reply.readException();
            // A 0 flag means the shell opened nothing, and the caller gets null.
            return reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Opens path for the command on the shell's side. The shell opens none unless it overrides
     * this.
     */
    protected ParcelFileDescriptor onOpenFile(String path, String seLinuxContext, String mode) {
        return null;
    }
}
