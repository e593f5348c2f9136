/*
 * Binder interface for a core service manager that adds router registration and event-bus
 * transactions to the base manager's calls, along with a set of bit flags for dumps.
 * Stub.asInterface returns an object that already implements this interface as is, and otherwise
 * wraps the base interface in Proxy. Proxy forwards base-interface calls unchanged and writes each
 * router or event call into a Parcel whose layout Stub.onTransact reads back field by field before
 * calling the abstract methods a concrete Stub supplies. queryRouter is sent as a blocking call
 * that returns a binder, and the other five calls are one-way with no result.
 */
package com.garvirio.lrouter.router_api.os;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.garvirio.core.os.ILamyServiceManager;
import com.garvirio.lrouter.router_api.bus.EventMessage;
import com.garvirio.lrouter.router_api.bus.IEventBus;
import com.garvirio.lrouter.router_api.core.RouterMap;

public interface IRouterServiceManager extends ILamyServiceManager {
    /**
     * Constant service name; no code in this interface reads it.
     */
    String CORE_SERVICE_NAME = "lamycoreservice";


    //for module 注册

    void registerRouter(String description, RouterMap maps) throws RemoteException;

    void unRegisterRouter(String description) throws RemoteException;

    /**
     * Blocks until the service answers; the binder the service writes, which may be null, is what
     * the caller gets.
     */
    IBinder queryRouter(String description) throws RemoteException;

    //for eventBus
    void subscribe(String key, IEventBus obs, int process) throws RemoteException;

    void unsubscribe(String key, IEventBus obs) throws RemoteException;

    void publish(final String id, final boolean sticky, final EventMessage message) throws RemoteException;

    /**
     * Each dump flag is a single bit so that flags can be combined with |: CRITICAL 1, HIGH 2,
     * NORMAL 4, DEFAULT 8, PROTO 16.
     */
    int DUMP_FLAG_PRIORITY_CRITICAL = 1 << 0;

    int DUMP_FLAG_PRIORITY_HIGH = 1 << 1;

    int DUMP_FLAG_PRIORITY_NORMAL = 1 << 2;

    int DUMP_FLAG_PRIORITY_DEFAULT = 1 << 3;

    /**
     * PROTO is a bit of its own and is left out of DUMP_FLAG_PRIORITY_ALL.
     */
    int DUMP_FLAG_PROTO = 1 << 4;

    /**
     * Works out to 1 | 2 | 4 | 8 = 15; PROTO (16) is not included, so a caller that wants it as
     * well must OR it in separately.
     */
    int DUMP_FLAG_PRIORITY_ALL = IRouterServiceManager.DUMP_FLAG_PRIORITY_CRITICAL
            | IRouterServiceManager.DUMP_FLAG_PRIORITY_HIGH
            | IRouterServiceManager.DUMP_FLAG_PRIORITY_NORMAL
            | IRouterServiceManager.DUMP_FLAG_PRIORITY_DEFAULT;


    /**
     * Server side of the interface. Its token differs from the one INativeManager's Stub enforces,
     * so a Proxy of either interface fails enforceInterface against the other's Stub.
     */
    abstract class Stub extends ILamyServiceManager.Stub implements IRouterServiceManager {

        /**
         * The Proxy below writes this same constant, because the nested class can read the
         * enclosing Stub's private field; changing it changes the token for both ends at once.
         */
        private static final String DESCRIPTOR = "android.lamy.os.ILamyServiceManager";
        /**
         * Codes start one above this base: registerRouter 102, unRegisterRouter 103, queryRouter
         * 104, subscribe 105, unsubscribe 106, publish 107; the sending and receiving sides must
         * use the same numbers.
         */
        static final int TRANSACTION_LROUTER_FIRST_CALL_TRANSACTION = 101;
        static final int TRANSACTION_registerRouter = (TRANSACTION_LROUTER_FIRST_CALL_TRANSACTION+ 1);
        static final int TRANSACTION_unRegisterRouter = (TRANSACTION_LROUTER_FIRST_CALL_TRANSACTION+ 2);
        static final int TRANSACTION_queryRouter = (TRANSACTION_LROUTER_FIRST_CALL_TRANSACTION+ 3);

        // for event
        static final int TRANSACTION_subscribe = (TRANSACTION_LROUTER_FIRST_CALL_TRANSACTION+ 4);
        static final int TRANSACTION_unsubscribe = (TRANSACTION_LROUTER_FIRST_CALL_TRANSACTION+ 5);
        static final int TRANSACTION_publish = (TRANSACTION_LROUTER_FIRST_CALL_TRANSACTION+ 6);
        public Stub() {

        }

        /**
         * A null lookup gives null; a result that already implements IRouterServiceManager is
         * returned directly; otherwise a Proxy wraps the base interface so the six added calls can
         * be marshalled.
         */
        public static IRouterServiceManager asInterface(IBinder obj) {
            ILamyServiceManager temp = ILamyServiceManager.Stub.asInterface(obj);
            if ((temp != null) && ((temp instanceof IRouterServiceManager))) {
                return (IRouterServiceManager) temp;
            }
            return temp == null ? null : new IRouterServiceManager.Stub.Proxy(temp);
        }

        /**
         * The Stub itself is the binder that is handed to other processes.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every case first checks the token, then reads fields strictly in the order the
         * corresponding Proxy method wrote them, because Parcel fields carry no names.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerRouter: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();

                    RouterMap map;


                    // Presence marker: 0 means the proxy sent a null map and no map fields follow;
                    // any other value means a RouterMap comes next.
                    if (data.readInt() != 0) {
                        map = RouterMap.CREATOR.createFromParcel(data);
                    } else {
                        map = null;
                    }

                    // Nothing is written to reply, which fits the one-way send; an exception
                    // thrown here never reaches the caller.
                    registerRouter(key, map);

                    return true;
                }
                case TRANSACTION_unRegisterRouter: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    unRegisterRouter(key);
                    return true;
                }
                case TRANSACTION_queryRouter: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    IBinder b = queryRouter(key);
                    // Must come before the binder, because Proxy.queryRouter reads the exception
                    // header first.
                    reply.writeNoException();
                    reply.writeStrongBinder(b);
                    return true;
                }
                case TRANSACTION_subscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    // Rebuilds the subscriber's IEventBus from the binder it sent, giving the
                    // implementation a handle back into that subscriber.
                    IEventBus obs = IEventBus.Stub.asInterface(data.readStrongBinder());
                    int process = data.readInt();
                    subscribe(key, obs, process);

                    return true;
                }
                case TRANSACTION_unsubscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    IEventBus obs = IEventBus.Stub.asInterface(data.readStrongBinder());
                    unsubscribe(key, obs);
                    return true;
                }

                case TRANSACTION_publish: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    // Any non-zero int is read as true; the proxy only ever writes 1 or 0.
                    boolean sticky = data.readInt() != 0;

                    EventMessage event;

                    // Same null-marker scheme as the map in registerRouter: 0 gives a null event,
                    // anything else means an EventMessage follows.
                    if (data.readInt() != 0) {
                        event = EventMessage.CREATOR.createFromParcel(data);
                    } else {
                        event = null;
                    }
                    publish(key, sticky, event);
                    return true;
                }



            }
            // Codes not matched above, including every base-interface call, are handled by the
            // superclass.
            return super.onTransact(code, data, reply, flags);
        }


        /**
         * Client side: base-interface calls go straight to the wrapped ILamyServiceManager, and
         * the router and event calls are marshalled here and sent through its binder.
         */
        private static class Proxy implements IRouterServiceManager {
            private ILamyServiceManager mRemote;

            Proxy(ILamyServiceManager remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote.asBinder();
            }

            /**
             * Reports the same token that the router and event calls write into their Parcels.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * This and the base-interface methods below forward unchanged to mRemote, using
             * whatever transport that object has.
             */
            public IBinder getService(String name) throws RemoteException {
                return mRemote.getService(name);
            }

            public boolean addService(String name, IBinder service) throws RemoteException {
                return mRemote.addService(name, service);
            }

            public boolean addServiceExt(String name, Intent intent, IBinder service) throws RemoteException {
                return mRemote.addServiceExt(name, intent, service);
            }

            public boolean init(String name, String validateInfo) throws RemoteException {
                return mRemote.init(name, validateInfo);
            }

            public IBinder getServiceSecure(String name, String serviceKey, String serviceValidateInfo) throws RemoteException {
                return mRemote.getServiceSecure(name, serviceKey, serviceValidateInfo);
            }

            public boolean checkApiLevel(String name, String serviceKey, int serviceLevel) throws RemoteException {
                return mRemote.checkApiLevel(name, serviceKey, serviceLevel);
            }

            public boolean checkApiLevelV2(String name, String serviceKey, int serviceLevel, String serviceValidateInfo, String serviceValidateInfo2) throws RemoteException {
                return mRemote.checkApiLevelV2(name, serviceKey, serviceLevel, serviceValidateInfo, serviceValidateInfo2);
            }

            /**
             * dumpFlags is passed through unchanged to the wrapped manager.
             */
            public String[] listServices(int dumpFlags) throws RemoteException {
                return mRemote.listServices(dumpFlags);
            }


            @Override
            public void registerRouter(String key, RouterMap maps) throws RemoteException {
                // Taken from the Parcel pool; the finally block recycles it even when transact
                // throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);

                    // Writes 1 and then the map, or 0 alone for null, which mirrors the read in
                    // onTransact.
                    if (maps != null) {
                        _data.writeInt(1);
                        maps.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way with no reply Parcel, so this returns as soon as the call is sent.
                    mRemote.asBinder().transact(TRANSACTION_registerRouter, _data, null, Stub.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void unRegisterRouter(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);

                    mRemote.asBinder().transact(TRANSACTION_unRegisterRouter, _data, null, Stub.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public IBinder queryRouter(String key) throws RemoteException {
                // Two pooled Parcels, one for the request and one for the blocking reply.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // Flags 0 makes this a synchronous call that waits for onTransact to fill
                    // _reply.
                    mRemote.asBinder().transact(TRANSACTION_queryRouter, _data, _reply, 0);
                    // Rethrows here any exception the service wrote into the reply, before the
                    // binder is read.
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    // Both Parcels are returned to the pool on every path; _result is only
                    // returned when no exception occurred.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void subscribe(String key, IEventBus obs, int process) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // A null subscriber is sent as a null binder and not rejected on this side.
                    _data.writeStrongBinder((obs != null) ? obs.asBinder() : null);
                    // Passed as a plain int with no range check on either side.
                    _data.writeInt(process);

                    mRemote.asBinder().transact(TRANSACTION_subscribe, _data, null, Stub.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void unsubscribe(String key, IEventBus obs) throws RemoteException {

                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeStrongBinder((obs != null) ? obs.asBinder() : null);
                    mRemote.asBinder().transact(TRANSACTION_unsubscribe, _data, null, Stub.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void publish(String key, boolean sticky, EventMessage data) throws RemoteException {
                Parcel event = Parcel.obtain();
                try {
                    event.writeInterfaceToken(DESCRIPTOR);
                    event.writeString(key);
                    // Sent as 1 or 0 so that onTransact can decode it with a non-zero test.
                    event.writeInt(sticky ? 1 : 0);
                    if (data != null) {
                        event.writeInt(1);
                        data.writeToParcel(event, 0);
                    } else {
                        event.writeInt(0);
                    }

                    // One-way, so the caller does not wait for the service to handle the published
                    // event.
                    mRemote.asBinder().transact(TRANSACTION_publish, event, null, Stub.FLAG_ONEWAY);
                } finally {
                    // Recycled on every path, including when writeToParcel or transact throws.
                    event.recycle();
                }
            }
        }

    }
}
