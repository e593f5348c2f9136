/*
 * Answers every route as "module not found" when there is no live target router. Both routing
 * calls build a failed RouterResponse with NOT_FIND_MODULE and a message naming the path and
 * module, and isBinderAlive reports false.
 */
package com.garvirio.lrouter.router_api.core;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.garvirio.lrouter.router_api.LRouter;

public class EmptyRouterImpl extends RouterProxy {

    public EmptyRouterImpl() {
        // Passing null leaves the inherited call router unset, so the superclass registers no
        // death link.
        super(null);
    }

    @NonNull
    @Override
    public RouterResponse syncRoute(@NonNull RouterUri route, RouterRequest routerRequest) {
        RouterResponse response = new RouterResponse(route);
        //没有找到目标
        response.setCallResult(false);
        response.setCallResultCode(ResultCodes.NOT_FIND_MODULE);
        response.setCallResultMessage("don't find (" + route.getRouterPath() + ") in Module: (" + route.getModule() + ")");
        return response;
    }


    @Override
    public void asyncRoute(@NonNull RouterUri route, RouterRequest routerRequest, @NonNull LRouter.RouterCallBack routerCallBack, @NonNull Handler handler) {
        // The failure is posted rather than delivered inline, so the caller receives it on the
        // handler's thread, just like a real asynchronous result.
        handler.post(() -> {
            RouterResponse response = new RouterResponse(route);
            //没有找到目标
            response.setCallResult(false);
            response.setCallResultCode(ResultCodes.NOT_FIND_MODULE);
            response.setCallResultMessage("don't find (" + route.getRouterPath() + ") in Module: (" + route.getModule() + ")");
            routerCallBack.callback(route.toString(), response);
        });
    }

    @Override
    public boolean isBinderAlive() {
        return false;
    }
}
