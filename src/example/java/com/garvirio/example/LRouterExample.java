/*
 * Wires a GreetingService into the router and drives it from a single JUnit test. The Builder's
 * module, path and method name select GreetingService.hello, the "name" request parameter flows
 * into the response under KEY_RESULT, and a CountDownLatch carries the async answer back to the
 * test thread. Results are only printed, so the test fails only when a call throws or the wait is
 * interrupted.
 */
package com.garvirio.example;

import android.app.Application;

import com.garvirio.lrouter.router_api.LRouter;
import com.garvirio.lrouter.router_api.core.RouterRequest;
import com.garvirio.lrouter.router_api.core.RouterResponse;
import com.garvirio.lrouter.router_api.core.uri.OnCompleteListener;
import com.garvirio.lrouter.router_api.core.uri.UriRequest;
import com.garvirio.lrouter.router_api.service.ServiceLoader;
import com.garvirio.sdk.net.LamyEthernetManager;
import com.garvirio.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's part, run under Robolectric with the device's stand-ins: it puts a service, starts its
 * module, calls the service sync and async, opens a page and asks the Ethernet SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class LRouterExample {

    public static class GreetingService {
        /**
         * Builds the reply from the request: with name "sync" the value under KEY_RESULT is
         * "hello, sync".
         */
        public RouterResponse hello(RouterRequest request) {
            RouterResponse response = new RouterResponse();
            response.putResultObject(RouterResponse.KEY_RESULT, "hello, " + request.getParamsObject("name"));
            return response;
        }
    }

    @Test
    public void run() throws InterruptedException {
        // Runs first, before the router or the Ethernet SDK is used.
        Device.install();
        Application app = RuntimeEnvironment.getApplication();
        // Registers the service under "/example/greeting", the path the Builder below names.
        ServiceLoader.put(GreetingService.class, "/example/greeting", GreetingService.class, true, true, 0);
        LRouter.initRouter(app, "example");
        System.out.println("module: " + LRouter.getModuleName());

        // The same builder serves both calls; only the name parameter is set again before the
        // async one.
        LRouter.Builder call = new LRouter.Builder().setModuleName("example")
                .setRouterPath("/example/greeting").setMethod("hello").setRequest("name", "sync");
        System.out.println("sync call: " + call.call().getResultObject(RouterResponse.KEY_RESULT));

        // Counted down by the async callback so the test thread can wait for the answer.
        CountDownLatch answered = new CountDownLatch(1);
        call.setRequest("name", "async").call((uri, response) -> {
            System.out.println("async call: " + response.getResultObject(RouterResponse.KEY_RESULT));
            answered.countDown();
        });
        // await returns false after five seconds without an answer; that result is ignored and the
        // test goes on.
        answered.await(5, TimeUnit.SECONDS);

        // Unlike the async call above, nothing waits here for onSuccess or onError.
        LRouter.startUri(new UriRequest(app, "example://detail?id=7").onComplete(new OnCompleteListener() {
            @Override
            public void onSuccess(UriRequest request) {
                System.out.println("opened " + request + ": " + request.getResultCode());
            }

            @Override
            public void onError(UriRequest request, int resultCode) {
                System.out.println("could not open " + request + ": " + resultCode);
            }
        }));

        LamyEthernetManager ethernet = LamyEthernetManager.getInstance();
        String[] names = ethernet.getAvailableInterfaceName();
        System.out.println("interfaces: " + Arrays.toString(names));
        // names[0] needs at least one interface; an empty array throws
        // ArrayIndexOutOfBoundsException and fails the test.
        System.out.println(names[0] + ": " + ethernet.getNetworkInfo(names[0]));
    }
}
