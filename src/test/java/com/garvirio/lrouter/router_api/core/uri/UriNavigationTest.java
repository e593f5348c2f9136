package com.garvirio.lrouter.router_api.core.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;

import com.garvirio.RemoteBinder;
import com.garvirio.lrouter.router_api.FakeModule;
import com.garvirio.lrouter.router_api.LRouter;
import com.garvirio.lrouter.router_api.core.ICallRouter;
import com.garvirio.lrouter.router_api.core.RouterMap;
import com.garvirio.lrouter.router_api.core.RouterRequest;
import com.garvirio.lrouter.router_api.core.RouterUri;
import com.garvirio.lrouter.router_api.service.ServiceLoader;
import com.garvirio.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UriNavigationTest {

    /**
     * Ends each request with its code, or lets it go on when the code is 0.
     */
    public static class Gate implements UriInterceptor {
        /**
         * The value is static, so it is shared by every test, and setUp resets it to 0; otherwise
         * the FORBIDDEN value set in one test would block requests in later tests.
         */
        static volatile int sCode;

        @Override
        public void intercept(UriRequest request, UriCallback callback) {
            // A code of 0 passes the request on with onNext. Any other code ends the request with
            // that code, for example CODE_FORBIDDEN in interceptorsRunFirstUnlessSkipped.
            if (sCode == 0) {
                callback.onNext();
            } else {
                callback.onComplete(sCode);
            }
        }
    }

    /**
     * Tests that call poll() without a timeout get null unless the listener ran before start
     * returned, so they expect completion to happen within start.
     */
    private final LinkedBlockingQueue<Integer> mResults = new LinkedBlockingQueue<>();
    private final OnCompleteListener mListener = new OnCompleteListener() {
        @Override
        public void onSuccess(UriRequest request) {
            // Success is queued as CODE_SUCCESS, so every outcome is a single integer entry that
            // the tests compare.
            mResults.add(CODE_SUCCESS);
        }

        @Override
        public void onError(UriRequest request, int resultCode) {
            mResults.add(resultCode);
        }
    };
    private Application mApp;

    @Before
    public void setUp() {
        Device.install();
        // Registers Gate as a UriInterceptor implementation under "/demo/gate" before the router
        // for "demo" is initialised at the end of setUp.
        ServiceLoader.put(UriInterceptor.class, "/demo/gate", Gate.class, true, false, 0);
        Gate.sCode = 0;
        mApp = RuntimeEnvironment.getApplication();
        LRouter.initRouter(mApp, "demo");
    }

    @Test
    public void opensThePageAndTellsTheListener() {
        // The field "f" becomes an intent extra, while the query x=1 stays inside the intent's
        // data uri.
        UriRequest request = new UriRequest(mApp, "demo://page?x=1").putField("f", "v").onComplete(mListener);
        request.start();
        // getNextStartedActivity removes the oldest recorded start, so each call checks exactly
        // one start.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("demo://page?x=1"), intent.getData());
        assertEquals(mApp.getPackageName(), intent.getPackage());
        assertEquals("v", intent.getStringExtra("f"));
        assertEquals(Integer.valueOf(UriResult.CODE_SUCCESS), mResults.poll());
        assertEquals(UriResult.CODE_SUCCESS, request.getResultCode());
    }

    @Test
    public void endsInAnErrorForAnEmptyOrUnknownUri() {
        // An empty uri ends in CODE_BAD_REQUEST, and a page of the demo scheme that nothing
        // handles ends in CODE_NOT_FOUND.
        new UriRequest(mApp, "").onComplete(mListener).start();
        assertEquals(Integer.valueOf(UriResult.CODE_BAD_REQUEST), mResults.poll());
        // From here Robolectric throws ActivityNotFoundException for an intent that no activity
        // resolves; the next request is expected to report this as CODE_NOT_FOUND.
        shadowOf(mApp).checkActivities(true);
        new UriRequest(mApp, "demo://nowhere").onComplete(mListener).start();
        assertEquals(Integer.valueOf(UriResult.CODE_NOT_FOUND), mResults.poll());
    }

    @Test
    public void interceptorsRunFirstUnlessSkipped() {
        Gate.sCode = UriResult.CODE_FORBIDDEN;
        new UriRequest(mApp, "demo://page").onComplete(mListener).start();
        assertEquals(Integer.valueOf(UriResult.CODE_FORBIDDEN), mResults.poll());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // skipInterceptors bypasses Gate even though sCode is still CODE_FORBIDDEN, so the page
        // opens.
        new UriRequest(mApp, "demo://page").skipInterceptors().onComplete(mListener).start();
        assertEquals(Integer.valueOf(UriResult.CODE_SUCCESS), mResults.poll());
        assertEquals(Uri.parse("demo://page"), shadowOf(mApp).getNextStartedActivity().getData());
    }

    @Test
    public void forwardsAnotherModulesUriAndOpensOneSentHere() throws RemoteException, InterruptedException {
        FakeModule other = new FakeModule("other");
        // The request names "other" as its module, so startUri hands it to that registered module
        // instead of opening it here.
        Device.coreService().registerRouter("other", other);
        UriRequest forwarded = new UriRequest(mApp, "other://page", "other");
        LRouter.startUri(forwarded);
        // Waits up to five seconds for the forwarded call rather than expecting it at once.
        RouterRequest sent = other.requests.poll(5, TimeUnit.SECONDS);
        assertEquals(LRouter.KEY_URI_NAVIGATION, sent.getRouterUri().getRouterPath());
        assertEquals(LRouter.REQUEST_METHOD, sent.getRouterUri().getMethod());
        // assertSame shows that the same UriRequest object arrives as the params object.
        assertSame(forwarded, sent.getParamsObject(LRouter.REQUEST_KEY));

        // Builds the uri another module would use to send a navigation request to "demo".
        String uri = new RouterUri.Builder().setModule("demo").setPath(LRouter.KEY_URI_NAVIGATION)
                .setMethod(LRouter.REQUEST_METHOD).build().toString();
        RouterRequest incoming = new RouterRequest(uri);
        incoming.putParamsObject(LRouter.REQUEST_KEY, new UriRequest(mApp, "demo://sent", "demo").onComplete(mListener));
        ICallRouter router = ICallRouter.Stub.asInterface(new RemoteBinder(RouterMap.getInstance().getBinder()));
        router.syncRoute(uri, incoming);
        assertEquals(Uri.parse("demo://sent"), shadowOf(mApp).getNextStartedActivity().getData());
        // The page was opened locally, and the listener carried inside the received UriRequest
        // still gets the result.
        assertEquals(Integer.valueOf(UriResult.CODE_SUCCESS), mResults.poll(5, TimeUnit.SECONDS));
    }
}
