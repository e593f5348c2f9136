/*
 * Wraps another process's router Binder so local code can route through it and learn when that
 * process dies. Each call first checks isBinderAlive. A dead binder yields BINDER_DIED and a
 * RemoteException yields REMOTE_EXCEPTION, so failures reach callers as a response instead of an
 * exception. Async results return through a per-call local IRouterCallback stub that posts to the
 * caller's Handler. On death the link is dropped and the optional module DeathRecipient is told
 * which module went down.
 */
package com.garvirio.lrouter.router_api.core;

import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garvirio.lrouter.router_api.LRouter;
import com.garvirio.lrouter.router_api.util.Debugger;

/**
 * 代理server对象
 */
public class RouterProxy implements IBinder.DeathRecipient {

    private final ICallRouter mCallRouter;
    private String mRouterModule;
    /**
     * Module-level listener, separate from the IBinder.DeathRecipient this class implements
     * itself.
     */
    private com.garvirio.lrouter.router_api.os.DeathRecipient mDeathRecipient;

    public RouterProxy(IBinder callRouter, String module) {
        this(callRouter);
        // Only this constructor records the module, so with the one-argument form the death log
        // and notification carry a null module name.
        this.mRouterModule = module;
    }

    public RouterProxy(IBinder callRouter) {
        if (callRouter != null) {
            // asInterface gives a direct object in the same process or a proxy otherwise; the flag
            // 1 passed to linkToDeath is the one later given to unlinkToDeath.
            mCallRouter = ICallRouter.Stub.asInterface(callRouter);
            try {
                mCallRouter.asBinder().linkToDeath(this, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            mCallRouter = null;
            Debugger.w("[RouterProxy] mCallRouter init is null");
        }
    }

    /**
     * Removes this object as a death recipient, so the binder stops reporting its death here.
     */
    public void release() {
        if (mCallRouter != null) {
            mCallRouter.asBinder().unlinkToDeath(this, 1);
        }
    }

    @NonNull
    public RouterResponse syncRoute(@NonNull RouterUri route, RouterRequest routerRequest) {
        RouterResponse response = new RouterResponse(route);
        if (isBinderAlive()) {
            try {
                Debugger.t("[RouterProxy] Remote : syncRoute uri:" + route + "  request:" + routerRequest);
                // On success the remote response is returned as is, and the locally built response
                // serves only the failure paths.
                return mCallRouter.syncRoute(route.toString(), routerRequest);
            } catch (RemoteException e) {
                e.printStackTrace();
                response.setCallResult(false);
                response.setCallResultCode(ResultCodes.REMOTE_EXCEPTION);
                response.setCallResultMessage(e.getMessage());
                return response;
            }
        } else {
            //binder 已经死亡，不能使用进程间通信
            response.setCallResult(false);
            response.setCallResultCode(ResultCodes.BINDER_DIED);
            response.setCallResultMessage("remote service is died");
        }
        return response;
    }


    public void asyncRoute(@NonNull RouterUri route, RouterRequest routerRequest, @NonNull LRouter.RouterCallBack routerCallBack, @NonNull Handler handler) {
        if (isBinderAlive()) {
            try {
                Debugger.t("[RouterProxy] Remote : asyncRoute uri:" + route + "  request:" + routerRequest);
                // Each call gets a new callback stub bound to this request's callback and handler,
                // so concurrent requests do not share delivery state.
                mCallRouter.asyncRoute(route.toString(), routerRequest, new RouterAsyncCallBack(routerCallBack, handler));
            } catch (RemoteException e) {
                e.printStackTrace();
                // The error is posted to the handler, so it is delivered on the same thread as a
                // successful result.
                handler.post(() -> {
                    RouterResponse response = new RouterResponse(route);
                    response.setCallResult(false);
                    response.setCallResultCode(ResultCodes.REMOTE_EXCEPTION);
                    response.setCallResultMessage(e.getMessage());
                    routerCallBack.callback(route.toString(), response);
                });
            }
        } else {
            handler.post(() -> {
                RouterResponse response = new RouterResponse(route);
                //binder 已经死亡，不能使用进程间通信
                response.setCallResult(false);
                response.setCallResultCode(ResultCodes.BINDER_DIED);
                response.setCallResultMessage("remote service is died");
                routerCallBack.callback(route.toString(), response);
            });
        }
    }

    public boolean isBinderAlive() {
        // A null router, a binder reported dead, or a failed ping each count as dead, and every
        // route call then takes the BINDER_DIED path.
        return mCallRouter != null && mCallRouter.asBinder().isBinderAlive() && mCallRouter.asBinder().pingBinder();
    }

    @Override
    public void binderDied() {
        if (mCallRouter != null) {
            // The link is removed after death so this proxy stays registered no longer.
            mCallRouter.asBinder().unlinkToDeath(this, 1);
        }
        Debugger.e("[RouterProxy] LRouter:" + mRouterModule + " is binderDied");
        if (mDeathRecipient != null) {
            mDeathRecipient.binderDied(mRouterModule);
        }
    }

    public void setDeathRecipient(com.garvirio.lrouter.router_api.os.DeathRecipient deathRecipient) {
        this.mDeathRecipient = deathRecipient;
    }

    /**
     * Local Binder handed to the remote side. It arrives on a binder thread of this process and
     * posts the callback to the caller's handler.
     */
    private static class RouterAsyncCallBack extends IRouterCallback.Stub {

        private final LRouter.RouterCallBack mRouterCallBack;
        private final Handler mHandler;

        public RouterAsyncCallBack(LRouter.RouterCallBack routerCallBack, Handler handler) {
            this.mRouterCallBack = routerCallBack;
            this.mHandler = handler;
        }

        @Override
        public void callback(String uri, @NonNull RouterResponse response) throws RemoteException {
            mHandler.post(() -> this.mRouterCallBack.callback(uri, response));
        }
    }
}
