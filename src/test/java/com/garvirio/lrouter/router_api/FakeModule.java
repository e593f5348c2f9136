/*
 * Plays a module's router binder in tests. syncRoute records each request and builds its answer
 * from the parsed URI. asyncRoute reuses syncRoute, and the liveness and death-link methods go to
 * one Mortal, so that kill changes what callers see.
 */
package com.garvirio.lrouter.router_api;

import android.os.RemoteException;
import android.os.ResultReceiver;

import com.garvirio.core.os.binder.ShellCallback;
import com.garvirio.lrouter.router_api.core.ICallRouter;
import com.garvirio.lrouter.router_api.core.IRouterCallback;
import com.garvirio.lrouter.router_api.core.RouterRequest;
import com.garvirio.lrouter.router_api.core.RouterResponse;
import com.garvirio.lrouter.router_api.core.RouterUri;
import com.garvirio.stubs.Mortal;

import java.io.FileDescriptor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Another module's binder: it answers each call with "name:method" under KEY_RESULT, keeps the
 * requests it got, and dies on kill.
 */
public class FakeModule extends ICallRouter.Stub {
    /**
     * Public so tests can poll what a caller sent, such as URI parameters after the round trip;
     * nothing here removes entries.
     */
    public final LinkedBlockingQueue<RouterRequest> requests = new LinkedBlockingQueue<>();
    private final String mName;
    private final Mortal mMortal = new Mortal();

    public FakeModule(String name) {
        mName = name;
    }

    @Override
    public RouterResponse syncRoute(String uri, RouterRequest request) {
        requests.add(request);
        // The URI string is parsed into a RouterUri for the response and again for its method, so
        // a call with method greet to the module named "other" reads "other:greet".
        RouterResponse response = new RouterResponse(new RouterUri(uri));
        response.setCallResult(true);
        response.putResultObject(RouterResponse.KEY_RESULT, mName + ":" + new RouterUri(uri).getMethod());
        return response;
    }

    @Override
    public void asyncRoute(String uri, RouterRequest request, IRouterCallback callback) throws RemoteException {
        // The callback runs on the calling thread before asyncRoute returns, with the same
        // response syncRoute would give.
        callback.callback(uri, syncRoute(uri, request));
    }

    @Override
    public boolean shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                                ShellCallback callback, ResultReceiver resultReceiver) {
        // Shell commands are never handled.
        return false;
    }

    public void kill() {
        mMortal.kill();
    }

    @Override
    public boolean isBinderAlive() {
        // isBinderAlive and pingBinder both report mMortal's state, so the router gets the same
        // answer from either check.
        return mMortal.isAlive();
    }

    @Override
    public boolean pingBinder() {
        return mMortal.isAlive();
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        // Death links go to mMortal rather than the Binder base, so a router linking to this
        // binder registers with the same object that kill acts on.
        mMortal.linkToDeath(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return mMortal.unlinkToDeath(recipient);
    }
}
