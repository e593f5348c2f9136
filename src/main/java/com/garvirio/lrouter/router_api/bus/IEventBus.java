/*
 * Defines a one-way callback that delivers a key and an optional EventMessage to an observer,
 * possibly in another process. The Proxy parcels the call and sends it with FLAG_ONEWAY, so the
 * caller does not wait for onEvent to run. The Stub, subclassed by the observer, unpacks the
 * parcel and calls onEvent, writing nothing back.
 */
package com.garvirio.lrouter.router_api.bus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.Nullable;

/**
 * Observer of the core service's event bus: it hears each message published under a key it
 * subscribed to.
 */
public interface IEventBus extends IInterface {

    void onEvent(String key, @Nullable EventMessage message) throws RemoteException;

    /**
     * The wire layout of the one-way call: interface token, key, an int presence flag, then the
     * message when the flag is nonzero.
     */
    abstract class Stub extends Binder implements IEventBus {
        /**
         * FIRST_CALL_TRANSACTION is 1, the only call code this interface defines.
         */
        static final int TRANSACTION_onEvent = FIRST_CALL_TRANSACTION;
        private static final String DESCRIPTOR = "com.garvirio.lrouter.router_api.bus.IEventBus";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Nullable
        public static IEventBus asInterface(@Nullable IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEventBus) {
                return (IEventBus) iin;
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    // A zero flag yields a null message without reading further; a nonzero flag
                    // makes CREATOR read the message's one string.
                    EventMessage message = data.readInt() != 0 ? EventMessage.CREATOR.createFromParcel(data) : null;
                    // No reply is written, since the Proxy sends this call one-way and passes no
                    // reply parcel.
                    this.onEvent(key, message);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side handed out by asInterface when the observer lives in another process.
         */
        private static class Proxy implements IEventBus {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onEvent(String key, @Nullable EventMessage message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply: transact returns without waiting, and an
                    // exception thrown in the observer's onEvent does not come back to this
                    // caller.
                    mRemote.transact(TRANSACTION_onEvent, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled whether transact returns or throws; no reply parcel exists to
                    // recycle.
                    data.recycle();
                }
            }
        }
    }
}
