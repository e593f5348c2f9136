/*
 * Defines a one-method Binder interface that delivers asynchronous route results, in the same
 * shape as generated AIDL code. Stub is the receiving side: it registers itself under DESCRIPTOR
 * and unpacks incoming transactions into callback. asInterface returns the local object when the
 * binder lives in this process, and otherwise a Proxy. The Proxy writes the uri, a presence flag
 * and the response into a Parcel and sends them one-way, so both sides must keep the same field
 * order.
 */
package com.garvirio.lrouter.router_api.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 异步调用回调
 */
public interface IRouterCallback extends IInterface {
    void callback(String uri, @Nullable RouterResponse response) throws RemoteException;

    abstract class Stub extends Binder implements IRouterCallback {

        /**
         * This is the only code handled besides the interface query, and the Proxy sends this same
         * value.
         */
        static final int TRANSACTION_CALLBACK = (FIRST_CALL_TRANSACTION);

        private static final String DESCRIPTOR = "com.garvirio.lrouter.router_api.core.IRouterCallback";

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface find this object, so
            // asInterface returns it directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Android映射Binder
         *
         * @param obj binder
         * @return IRouterCallback
         */
        @Nullable
        public static IRouterCallback asInterface(@Nullable IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            //判断进程间还是进程内， ipcCall（跨进程调用） or directCall（同进程调，直接走对应函数）
            if (iin != null && (iin instanceof IRouterCallback)) {
                return ((IRouterCallback) iin);
            }
            return new Proxy(obj);
        }

        //获取当前Binder，可执行进程内的方法
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                // Reads in the order the Proxy writes: token check, uri string, then an int flag
                // where 0 means a null response and any other value means a RouterResponse
                // follows.
                case TRANSACTION_CALLBACK: {
                    data.enforceInterface(descriptor);
                    String _arg0 = data.readString();
                    RouterResponse _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = RouterResponse.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.callback(_arg0, _arg1);
                    return true;
                }
                default: {
                    // Any other code, such as a ping or dump, is handled by the Binder base class.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * 跨进程调用的代理
         */
        private static class Proxy implements IRouterCallback {
            private IBinder mRemote;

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
            public void callback(String uri, @Nullable RouterResponse response) throws RemoteException {
                final String _descriptor = DESCRIPTOR;
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(_descriptor);
                    _data.writeString(uri);
                    if ((response != null)) {
                        _data.writeInt(1);
                        response.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the remote side, which
                    // is why reply is null and nothing is read back.
                    mRemote.transact(TRANSACTION_CALLBACK, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when writing or
                    // transact throws.
                    _data.recycle();
                }
            }
        }
    }


}
