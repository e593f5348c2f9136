/*
 * Defines a binder interface that looks up a named service and returns its description as
 * BinderApiInfo, with a Stub for the serving side and a Proxy for the calling side. The Proxy
 * writes the interface token and the name; the Stub checks the token, calls getService, and
 * replies with the exception header, the info as a JSON string, the info's binder and an int
 * status. The Proxy reads these back in exactly that order, rebuilds BinderApiInfo from the JSON
 * and attaches the binder. Both sides must agree on DESCRIPTOR, the transaction code and this
 * field order, or the reply is read wrongly.
 */
package com.garvirio.core.os;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garvirio.core.os.binder.LocalBinder;
import com.garvirio.core.os.utils.BinderApiInfo;
import com.garvirio.core.utils.LogUtils;

import org.json.JSONException;

/**
 * Service manager for native services
 */
public interface INativeServiceManager extends IInterface {
    String SERVICE_NAME = "lamysmgr";

    BinderApiInfo getService(String serviceName) throws RemoteException;

    abstract class Stub extends LocalBinder implements INativeServiceManager {
        private static final String DESCRIPTOR = "android.lamy.servicemanager";
        /**
         * Transaction code shared by Stub and Proxy; the two sides must use the same value.
         */
        static final int TRANSACTION_getService = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static INativeServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder created in this process by a Stub returns itself here, so calls go straight
            // to it without parceling; any other binder is wrapped in a Proxy.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof INativeServiceManager) {
                return (INativeServiceManager) iface;
            }
            return new INativeServiceManager.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query that the binder framework sends.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getService: {
                    // Rejects a call whose interface token does not match DESCRIPTOR before
                    // anything else is read.
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    BinderApiInfo apiInfo = this.getService(name);
                    reply.writeNoException();
                    // If the info cannot be turned into JSON, an empty string is written so the
                    // binder and status that follow still sit at the positions the Proxy reads.
                    try {
                        reply.writeString(apiInfo.convertToJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        reply.writeString("");
                    }
                    reply.writeStrongBinder(apiInfo.getBinder());
                    // The serving side always reports status 0; the Proxy treats any other value
                    // as a failure.
                    reply.writeInt(0);
                    return true;
                }
                default: {

                }
            }
            // Codes not handled above go to the base class.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INativeServiceManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public BinderApiInfo getService(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                BinderApiInfo _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    this.mRemote.transact(TRANSACTION_getService, _data, _reply, 0);
                    // Raises an exception sent by the serving side, before any payload is read.
                    _reply.readException();
                    String infoJson = _reply.readString();
                    IBinder binder = _reply.readStrongBinder();
                    int res = _reply.readInt();
                    // With a non-zero status the JSON and binder are ignored and null is returned;
                    // if parsing throws, the result also stays null and no binder is attached.
                    if (res == 0) {
                        try {
                            _result = BinderApiInfo.createFromJson(infoJson);
                        } catch (JSONException e) {
                            if (infoJson != null) {
                                LogUtils.e(INativeServiceManager.class.getSimpleName(),
                                        " BinderApiInfo.createFromJson error apiInfoJson: " + infoJson);
                            }
                            e.printStackTrace();
                        }
                        if (_result != null) {
                            _result.setBinder(binder);
                        }
                    } else {
                        LogUtils.e(INativeServiceManager.class.getSimpleName(),
                                " queryBinderFromSmgr result = " + res);
                    }
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool on every
                    // path, including when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
