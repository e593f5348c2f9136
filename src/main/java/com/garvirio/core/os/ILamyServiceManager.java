/*
 * Defines the binder contract of the core service's registry and its credential checks, with a
 * Stub that a server subclasses and a Proxy that clients get from asInterface. A Proxy method
 * writes the interface token and its arguments into a pooled Parcel and sends it with a two-way
 * transact. The Stub's onTransact reads them back in the same order, calls the server's method,
 * and writes the no-exception header and the result. Booleans travel as an int, 1 or 0, binders as
 * strong binder references, and the service list as a string array.
 */
package com.garvirio.core.os;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the core service: its registry of named services and its app-credential
 * checks. Transaction codes stay below 102, where IRouterServiceManager's codes begin.
 */
public interface ILamyServiceManager extends IInterface {

    /**
     * Returns the binder registered under name; the Proxy reads it back with readStrongBinder, so
     * a null result crosses as null.
     */
    IBinder getService(String name) throws RemoteException;

    boolean addService(String name, IBinder service) throws RemoteException;

    /**
     * Like addService, but also carries an Intent, which may be null; a presence int written
     * before it tells the Stub whether to parse one.
     */
    boolean addServiceExt(String name, Intent intent, IBinder service) throws RemoteException;

    boolean init(String name, String validateInfo) throws RemoteException;

    IBinder getServiceSecure(String name, String serviceKey, String serviceValidateInfo) throws RemoteException;

    boolean checkApiLevel(String name, String serviceKey, int serviceLevel) throws RemoteException;

    boolean checkApiLevelV2(String name, String serviceKey, int serviceLevel, String serviceValidateInfo, String serviceValidateInfo2) throws RemoteException;

    String[] listServices(int dumpFlags) throws RemoteException;

    /**
     * Reads each call's arguments in the order its Proxy method writes them; a two-way reply
     * carries the no-exception header, then the result.
     */
    abstract class Stub extends Binder implements ILamyServiceManager {
        /**
         * Shared with IRouterServiceManager, so one binder answers both interfaces.
         */
        private static final String DESCRIPTOR = "android.lamy.os.ILamyServiceManager";
        /**
         * FIRST_CALL_TRANSACTION is 1, so the codes run from 1 for getService to 8 for
         * listServices, under the 102 where the other interface starts. Both sides use these
         * constants, so a peer built with a different order would run the wrong method.
         */
        static final int TRANSACTION_getService = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_addService = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addServiceExt = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getServiceSecure = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_checkApiLevel = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_checkApiLevelV2 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_listServices = IBinder.FIRST_CALL_TRANSACTION + 7;

        /**
         * attachInterface lets queryLocalInterface find this object, so asInterface in the same
         * process returns it and calls skip parceling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, otherwise a proxy. A
         * null binder gives null.
         */
        public static ILamyServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILamyServiceManager) {
                return (ILamyServiceManager) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getService: {
                    // enforceInterface checks the token that the Proxy's obtain wrote; a caller
                    // with another descriptor gets a SecurityException instead of a call.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder result = getService(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_addService: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    boolean result = addService(name, data.readStrongBinder());
                    reply.writeNoException();
                    // The boolean goes out as 1 or 0; readBoolean on the Proxy side takes any
                    // nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_addServiceExt: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    // The presence int comes first: nonzero means an Intent follows and is parsed,
                    // zero means null and the next item is the binder. Reading out of this order
                    // would take the intent's bytes as the binder.
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    boolean result = addServiceExt(name, intent, data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_init: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    boolean result = init(name, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getServiceSecure: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    String key = data.readString();
                    IBinder result = getServiceSecure(name, key, data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_checkApiLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    String key = data.readString();
                    boolean result = checkApiLevel(name, key, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_checkApiLevelV2: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    String key = data.readString();
                    int level = data.readInt();
                    String info = data.readString();
                    // Arguments are read as name, key, level, info, info2, the order the Proxy
                    // writes them; the last string is read inline as the fifth argument.
                    boolean result = checkApiLevelV2(name, key, level, info, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_listServices: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] result = listServices(data.readInt());
                    reply.writeNoException();
                    // writeStringArray also handles a null array, which the Proxy's
                    // createStringArray reads back as null.
                    reply.writeStringArray(result);
                    return true;
                }
                // Codes this interface does not define fall to Binder's own handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side used when the binder lives in another process; each method builds its data
         * with obtain, sends it through call and reads the reply with one of the readers.
         */
        private static class Proxy implements ILamyServiceManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same descriptor that obtain writes as the token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sends the call and waits; the reply is read past its exception header, and both
             * parcels go back to the pool even when transact throws.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes the call two-way, so transact blocks until the server's
                    // onTransact returns and reply holds its answer. readException throws the
                    // server-side exception recorded in the header, if any.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here, because the caller never receives it.
                    reply.recycle();
                    throw e;
                } finally {
                    // data is always recycled, so a caller must not touch it after call returns or
                    // throws.
                    data.recycle();
                }
                // From here the caller owns the reply and must recycle it, as readBoolean,
                // readBinder and listServices do in finally.
                return reply;
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                // Every call starts with this token, which the Stub's enforceInterface checks
                // before reading any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Reads the result and recycles the reply even when reading throws; the reply is
             * unusable afterwards.
             */
            private static boolean readBoolean(Parcel reply) {
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private static IBinder readBinder(Parcel reply) {
                try {
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public IBinder getService(String name) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                return readBinder(call(TRANSACTION_getService, data));
            }

            @Override
            public boolean addService(String name, IBinder service) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                data.writeStrongBinder(service);
                return readBoolean(call(TRANSACTION_addService, data));
            }

            @Override
            public boolean addServiceExt(String name, Intent intent, IBinder service) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                // Mirrors the Stub: a 1 followed by the intent's own parcel, or a 0 with nothing
                // after it, then the binder in both cases.
                if (intent != null) {
                    data.writeInt(1);
                    intent.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeStrongBinder(service);
                return readBoolean(call(TRANSACTION_addServiceExt, data));
            }

            @Override
            public boolean init(String name, String validateInfo) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                data.writeString(validateInfo);
                return readBoolean(call(TRANSACTION_init, data));
            }

            @Override
            public IBinder getServiceSecure(String name, String serviceKey, String serviceValidateInfo) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                data.writeString(serviceKey);
                data.writeString(serviceValidateInfo);
                return readBinder(call(TRANSACTION_getServiceSecure, data));
            }

            @Override
            public boolean checkApiLevel(String name, String serviceKey, int serviceLevel) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                data.writeString(serviceKey);
                data.writeInt(serviceLevel);
                return readBoolean(call(TRANSACTION_checkApiLevel, data));
            }

            @Override
            public boolean checkApiLevelV2(String name, String serviceKey, int serviceLevel, String serviceValidateInfo, String serviceValidateInfo2) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                data.writeString(serviceKey);
                data.writeInt(serviceLevel);
                data.writeString(serviceValidateInfo);
                // The two info strings go last, after the int level, matching the read order in
                // onTransact.
                data.writeString(serviceValidateInfo2);
                return readBoolean(call(TRANSACTION_checkApiLevelV2, data));
            }

            @Override
            public String[] listServices(int dumpFlags) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(dumpFlags);
                // The reply is read here rather than by a helper, since the result is a string
                // array; it is recycled in finally like the others.
                Parcel reply = call(TRANSACTION_listServices, data);
                try {
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
