/*
 * Defines the binder contract a module exposes and its hand-built transport. Stub.asInterface
 * hands a caller either the local Stub subclass, whose methods run directly, or a Proxy. The Proxy
 * writes each call into a Parcel under a transaction code, and the remote Stub.onTransact reads it
 * back in the same order and calls the implementation. syncRoute and shellCommand wait for a reply
 * that carries any exception and then the result, while asyncRoute sends nothing back. Stub and
 * Proxy share DESCRIPTOR, the codes and the presence-flag helpers, so any change to one side's
 * read or write order must be made on the other too.
 */
package com.garvirio.lrouter.router_api.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvirio.core.os.binder.ShellCallback;

import java.io.FileDescriptor;

/**
 * A module's binder: other modules route their calls to it, and the shell sends it commands.
 */
public interface ICallRouter extends IInterface {

    /**
     * Waits for the remote side; a null response travels as a zero presence flag and comes back as
     * null.
     */
    RouterResponse syncRoute(String uri, RouterRequest request) throws RemoteException;

    /**
     * The callback is passed as a strong binder, so the remote module can call back into this
     * process.
     */
    void asyncRoute(String uri, RouterRequest request, IRouterCallback callback) throws RemoteException;

    /**
     * Each of in, out and err travels behind its own presence flag, so any of them may be null;
     * the boolean result comes back as an int.
     */
    boolean shellCommand(FileDescriptor in, @Nullable FileDescriptor out, @Nullable FileDescriptor err,
                         String[] args, ShellCallback callback, ResultReceiver resultReceiver) throws RemoteException;

    /**
     * Hand-built Binder stub. Each case reads the fields in the order the matching Proxy method
     * writes them; a nullable object travels behind an int presence flag.
     */
    abstract class Stub extends Binder implements ICallRouter {
        /**
         * onTransact matches these by value, so both sides must agree on each number.
         */
        static final int TRANSACTION_syncRoute = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_asyncRoute = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_shellCommand = FIRST_CALL_TRANSACTION + 2;
        /**
         * Every Proxy call writes this as the interface token, and enforceInterface checks it;
         * queryLocalInterface also looks the local object up by it.
         */
        private static final String DESCRIPTOR = "com.garvirio.lrouter.router_api.core.ICallRouter";

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface in the same process finds it
            // and skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object in its own process, a Proxy elsewhere; null for a null binder.
         */
        @Nullable
        public static ICallRouter asInterface(@Nullable IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the object without parcelling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICallRouter) {
                return (ICallRouter) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // INTERFACE_TRANSACTION only asks for the descriptor and carries no interface
                    // token, so there is nothing to enforce here.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_syncRoute: {
                    data.enforceInterface(DESCRIPTOR);
                    String uri = data.readString();
                    // Mirrors writeNullable: a zero int means the sender passed null and no
                    // RouterRequest bytes follow.
                    RouterRequest request = data.readInt() != 0 ? RouterRequest.CREATOR.createFromParcel(data) : null;
                    RouterResponse response = this.syncRoute(uri, request);
                    // writeNoException has to come first because the Proxy calls readException
                    // before it reads the presence flag.
                    reply.writeNoException();
                    writeNullable(reply, response);
                    return true;
                }
                case TRANSACTION_asyncRoute: {
                    data.enforceInterface(DESCRIPTOR);
                    String uri = data.readString();
                    RouterRequest request = data.readInt() != 0 ? RouterRequest.CREATOR.createFromParcel(data) : null;
                    // No reply is written, because the Proxy sends this code with FLAG_ONEWAY and
                    // a null reply Parcel.
                    this.asyncRoute(uri, request, IRouterCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_shellCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in, out and err in the same order the Proxy writes them, each behind
                    // its own flag.
                    FileDescriptor in = readFileDescriptor(data);
                    FileDescriptor out = readFileDescriptor(data);
                    FileDescriptor err = readFileDescriptor(data);
                    String[] args = data.createStringArray();
                    // The callback binder is read before the receiver's flag, matching the Proxy's
                    // write order.
                    ShellCallback callback = ShellCallback.asInterface(data.readStrongBinder());
                    ResultReceiver receiver = data.readInt() != 0 ? ResultReceiver.CREATOR.createFromParcel(data) : null;
                    boolean result = this.shellCommand(in, out, err, args, callback, receiver);
                    reply.writeNoException();
                    // Sent as 1 or 0; the Proxy reads any nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    // Codes this interface doesn't know fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static FileDescriptor readFileDescriptor(Parcel data) {
            // A zero flag means the sender passed null, and no descriptor follows it in the
            // Parcel.
            if (data.readInt() == 0) {
                return null;
            }
            // The ParcelFileDescriptor read here may be null; only its raw FileDescriptor is
            // passed on.
            ParcelFileDescriptor pfd = data.readFileDescriptor();
            return pfd == null ? null : pfd.getFileDescriptor();
        }

        private static void writeFileDescriptor(Parcel data, FileDescriptor fd) {
            data.writeInt(fd != null ? 1 : 0);
            if (fd != null) {
                data.writeFileDescriptor(fd);
            }
        }

        /**
         * Writes 1 and then the object, or a lone 0 for null, so the reader checks the int before
         * calling a CREATOR.
         */
        private static void writeNullable(Parcel parcel, @Nullable Parcelable value) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Built only by asInterface when the binder has no local object, so every call here
         * crosses processes.
         */
        private static class Proxy implements ICallRouter {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public RouterResponse syncRoute(String uri, RouterRequest request) throws RemoteException {
                // Both parcels are recycled in finally, so they go back to the pool even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uri);
                    writeNullable(data, request);
                    mRemote.transact(TRANSACTION_syncRoute, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of writeNoException;
                    // only after that is the payload read.
                    reply.readException();
                    return reply.readInt() != 0 ? RouterResponse.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One-way: returns without waiting, and the answer comes on the callback.
             */
            @Override
            public void asyncRoute(String uri, RouterRequest request, IRouterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uri);
                    writeNullable(data, request);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_asyncRoute, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean shellCommand(FileDescriptor in, @Nullable FileDescriptor out, @Nullable FileDescriptor err,
                                        String[] args, ShellCallback callback, ResultReceiver resultReceiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeFileDescriptor(data, in);
                    writeFileDescriptor(data, out);
                    writeFileDescriptor(data, err);
                    // The args array and then the callback are written after the three
                    // descriptors, in the order onTransact reads them.
                    data.writeStringArray(args);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    writeNullable(data, resultReceiver);
                    mRemote.transact(TRANSACTION_shellCommand, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
