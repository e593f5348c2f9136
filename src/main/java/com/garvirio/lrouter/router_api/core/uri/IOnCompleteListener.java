/*
 * Binder interface that lets a completion callback be invoked from another process. A holder of an
 * IBinder calls asInterface to get either the local Stub object or a Proxy. The Proxy flattens
 * each call into a Parcel and sends it one-way, and the receiving Stub's onTransact rebuilds the
 * arguments and dispatches to onSuccess or onError. Both sides must agree on the descriptor, the
 * transaction codes and the field order: interface token, a 1/0 presence flag, the request if
 * present, then for onError the int code.
 */
package com.garvirio.lrouter.router_api.core.uri;

import android.os.Binder;
import android.os.IBinder;

/**
 * 远程回调装置
 *
 */
public interface IOnCompleteListener extends android.os.IInterface {

    void onSuccess(UriRequest request) throws android.os.RemoteException;

    void onError(UriRequest request, int code) throws android.os.RemoteException;

    abstract class Stub extends Binder implements IOnCompleteListener {
        /**
         * Checked by enforceInterface on every call and returned for INTERFACE_TRANSACTION; a
         * mismatch between the two sides makes enforceInterface fail.
         */
        private static final String DESCRIPTOR = "com.garvirio.lrouter.router_api.core.uri.IOnCompleteListener";
        /**
         * The Proxy sends these codes and onTransact switches on them; renumbering only one side
         * would route calls to the wrong method.
         */
        static final int TRANSACTION_onSuccess = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it in the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IOnCompleteListener asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the owning process this returns the Stub itself, so calls run directly with no
            // parceling. Elsewhere it returns null and a Proxy is created.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IOnCompleteListener))) {
                return ((IOnCompleteListener) iin);
            }
            return new IOnCompleteListener.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    UriRequest _arg0;
                    // A 0 flag means the sender passed null, which arrives here as a null request.
                    if ((0 != data.readInt())) {
                        _arg0 = UriRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onSuccess(_arg0);
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    UriRequest _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = UriRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onError(_arg0, _arg1);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOnCompleteListener {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * 成功回调
             */
            public void onSuccess(UriRequest request) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((request != null)) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply: transact returns without waiting, and nothing
                    // the remote method throws comes back here.
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // The Parcel goes back to the pool even if writing or sending fails.
                    _data.recycle();
                }
            }

            /**
             * 错误回调
             */
            public void onError(UriRequest request, int code) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((request != null)) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The code follows the request, matching the read order in onTransact.
                    _data.writeInt(code);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
