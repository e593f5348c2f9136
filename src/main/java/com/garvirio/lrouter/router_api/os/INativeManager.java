/*
 * Binder glue that carries router registration and event-bus calls between processes, on top of
 * the base service-manager interface. Callers get an implementation from Stub.asInterface, which
 * returns an object that already implements this interface as is, or wraps it in Proxy. Proxy
 * flattens each call into a Parcel, and Stub.onTransact reads the fields back in the same order
 * before calling the abstract methods that a concrete Stub subclass supplies. Only queryRouter
 * waits for a reply; the other five calls are sent one-way, so they return before the service
 * handles them and report nothing back.
 */
package com.garvirio.lrouter.router_api.os;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.garvirio.core.os.INativeServiceManager;
import com.garvirio.core.os.utils.BinderApiInfo;
import com.garvirio.lrouter.router_api.bus.EventMessage;
import com.garvirio.lrouter.router_api.bus.IEventBus;
import com.garvirio.lrouter.router_api.core.RouterMap;

public interface INativeManager extends INativeServiceManager {

    //for module 注册

    void registerRouter(String description, RouterMap maps) throws RemoteException;

    void unRegisterRouter(String description) throws RemoteException;

    /**
     * This is the only call in the interface that blocks for an answer; a null binder from the
     * service reaches the caller as null.
     */
    IBinder queryRouter(String description) throws RemoteException;

    //for eventBus
    void subscribe(String key, IEventBus obs, int process) throws RemoteException;

    void unsubscribe(String key, IEventBus obs) throws RemoteException;

    void publish(final String id, final boolean sticky, final EventMessage message) throws RemoteException;


    abstract class Stub extends INativeServiceManager.Stub implements INativeManager {

        /**
         * Interface token checked by enforceInterface in every onTransact case; it must stay equal
         * to the copy in Proxy, or each incoming call is rejected.
         */
        private static final String DESCRIPTOR = "android.lamy.servicemanager";
        /**
         * Base for the codes below, which work out to 102 (registerRouter) through 107 (publish);
         * onTransact passes any other code to the superclass.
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
         * Returns null when the base lookup yields null; a result that already implements
         * INativeManager is returned directly; anything else is wrapped in a Proxy that marshals
         * the router and event calls.
         */
        public static INativeManager asInterface(IBinder obj) {
            INativeServiceManager temp = INativeServiceManager.Stub.asInterface(obj);
            if ((temp != null) && ((temp instanceof INativeManager))) {
                return (INativeManager) temp;
            }
            return temp == null ? null : new INativeManager.Stub.Proxy(temp);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, then reads fields in exactly the order the matching Proxy
         * method wrote them; reading them in another order would misread every field after that
         * point.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerRouter: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();

                    RouterMap map;


                    // The int before the map is a presence marker: 0 means the proxy sent null and
                    // nothing more is read, while any other value means the RouterMap's fields
                    // follow.
                    if (data.readInt() != 0) {
                        map = RouterMap.CREATOR.createFromParcel(data);
                    } else {
                        map = null;
                    }

                    // No reply is written here, to match the one-way send in Proxy.registerRouter.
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
                    // The exception header must come before the binder, because Proxy.queryRouter
                    // calls readException first and readStrongBinder second.
                    reply.writeNoException();
                    reply.writeStrongBinder(b);
                    return true;
                }
                case TRANSACTION_subscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    // The subscriber arrives as a raw binder and is turned back into an IEventBus,
                    // so the implementation holds a handle it can call into the subscriber's
                    // process with.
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
                    // The proxy writes sticky as 1 or 0, and here any non-zero value counts as
                    // true.
                    boolean sticky = data.readInt() != 0;

                    EventMessage event;

                    if (data.readInt() != 0) {
                        event = EventMessage.CREATOR.createFromParcel(data);
                    } else {
                        event = null;
                    }
                    publish(key, sticky, event);
                    return true;
                }



            }
            // Codes not handled above, including those of the base interface, go to the
            // superclass.
            return super.onTransact(code, data, reply, flags);
        }


        /**
         * Client side: getService is forwarded to the wrapped object, while the six router and
         * event calls are marshalled by hand and sent through its binder.
         */
        private static class Proxy implements INativeManager {
            /**
             * Separate copy of the token that the Stub enforces; the two strings must stay
             * identical.
             */
            private static final String DESCRIPTOR = "android.lamy.servicemanager";
            private INativeServiceManager mRemote;

            Proxy(INativeServiceManager remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote.asBinder();
            }

            public BinderApiInfo getService(String name) throws RemoteException {
                return mRemote.getService(name);
            }


            @Override
            public void registerRouter(String key, RouterMap maps) throws RemoteException {
                // Parcels come from a pool, and the finally block returns this one even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);

                    // Presence marker 1 followed by the map, or just 0 for null, which mirrors the
                    // read in onTransact.
                    if (maps != null) {
                        _data.writeInt(1);
                        maps.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way with a null reply Parcel: the call returns as soon as it is sent,
                    // and anything thrown inside the service's registerRouter does not come back
                    // here.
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
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // A flags value of 0 makes this a blocking call that fills _reply.
                    mRemote.asBinder().transact(TRANSACTION_queryRouter, _data, _reply, 0);
                    // Rethrows on this side any exception the service wrote into the reply, before
                    // the binder is read.
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    // Both Parcels are recycled even if transact or readException throws; _result
                    // is returned only when the try block completed.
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
                    // A null subscriber is sent as a null binder rather than failing on this side.
                    _data.writeStrongBinder((obs != null) ? obs.asBinder() : null);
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
                    // Encoded as 1 or 0; onTransact treats any non-zero value as true.
                    event.writeInt(sticky ? 1 : 0);
                    if (data != null) {
                        event.writeInt(1);
                        data.writeToParcel(event, 0);
                    } else {
                        event.writeInt(0);
                    }

                    // One-way like the other write calls, so publish returns without waiting for
                    // the service to handle the event.
                    mRemote.asBinder().transact(TRANSACTION_publish, event, null, Stub.FLAG_ONEWAY);
                } finally {
                    event.recycle();
                }
            }
        }

    }

}
