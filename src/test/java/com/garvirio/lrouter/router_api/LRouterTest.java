/*
 * Tests LRouter inside one module. Services registered with ServiceLoader.put are found by key, by
 * interface, through a factory, and as a priority-ordered list. Builder calls to module "demo"
 * reach methods of the registered service classes and report failures through the response instead
 * of throwing.
 */
package com.garvirio.lrouter.router_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garvirio.lrouter.router_api.core.ResultCodes;
import com.garvirio.lrouter.router_api.core.RouterRequest;
import com.garvirio.lrouter.router_api.core.RouterResponse;
import com.garvirio.lrouter.router_api.service.IFactory;
import com.garvirio.lrouter.router_api.service.ServiceLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LRouterTest {

    public interface Greeter {
        String greet();
    }

    public static class Hello implements Greeter {
        public String greet() {
            return "hello";
        }
    }

    public static class Loud implements Greeter {
        public String greet() {
            return "HELLO";
        }
    }

    public static class Plain implements Greeter {
        public String greet() {
            return "hi";
        }
    }

    public static class EchoService {
        RouterResponse echo(RouterRequest request) {
            RouterResponse response = new RouterResponse();
            response.putResultObject(RouterResponse.KEY_RESULT, request.getParamsObject("text"));
            return response;
        }
    }

    public static class FlakyService {
        /**
         * Static count of fail calls, read to show that a failing method runs once and is not
         * retried.
         */
        static int sCalls;

        public RouterResponse fail(RouterRequest request) {
            sCalls++;
            throw new IllegalStateException("down");
        }

        public RouterResponse nothing(RouterRequest request) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // The assertions below tie the fourth argument to instance reuse, since true for hello
        // gives the same object twice and false for loud a new one each time. They tie the last
        // argument to getAllServices order: 5, 1 and 0 give Loud, Hello, Plain.
        ServiceLoader.put(Greeter.class, "/greet/hello", Hello.class, true, false, 1);
        ServiceLoader.put(Greeter.class, "/greet/loud", Loud.class, false, false, 5);
        // router(Greeter.class) with no key is expected to return the implementation under this
        // key, which is Plain.
        ServiceLoader.put(Greeter.class, "/_service_default_impl", Plain.class, false, false, 0);
        ServiceLoader.put(EchoService.class, "/demo/echo", EchoService.class, true, true, 0);
        // It is registered without a leading slash, yet reached below as "/demo/bare", so both
        // forms of the path find the same service.
        ServiceLoader.put(EchoService.class, "demo/bare", EchoService.class, true, true, 0);
        ServiceLoader.put(FlakyService.class, "/demo/flaky", FlakyService.class, true, true, 0);
        // Module "demo" matches the module name used by call, so those calls are served by this
        // module's own registered services.
        LRouter.initRouter(RuntimeEnvironment.getApplication(), "demo");
    }

    @Test
    public void findsServicesByKeyClassAndFactory() {
        Greeter hello = LRouter.router("/greet/hello");
        assertEquals("hello", hello.greet());
        assertSame(hello, LRouter.router(Greeter.class, "/greet/hello"));
        assertNotSame(LRouter.router("/greet/loud"), LRouter.router("/greet/loud"));
        assertEquals("hi", LRouter.router(Greeter.class).greet());
        // An unknown key gives null, not an exception.
        assertNull(LRouter.router("/greet/none"));

        Loud made = new Loud();
        IFactory factory = new IFactory() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T create(Class<T> clazz) {
                return (T) made;
            }
        };
        // With a factory, router returns what the factory creates instead of a loaded instance.
        assertSame(made, LRouter.router("/greet/loud", factory));

        List<Greeter> all = LRouter.getAllServices(Greeter.class);
        assertEquals(Arrays.asList(Loud.class, Hello.class, Plain.class),
                Arrays.asList(all.get(0).getClass(), all.get(1).getClass(), all.get(2).getClass()));
    }

    @Test
    public void callsAServiceMethodOfThisModule() {
        // EchoService never sets a call result, yet the response reports success, so the router
        // marks the call good when the method returns a response.
        RouterResponse response = call("/demo/echo", "echo").call();
        assertTrue(response.getCallResult());
        assertEquals("hi", response.getResultObject(RouterResponse.KEY_RESULT));
        assertEquals("hi", call("/demo/bare", "echo").call().getResultObject(RouterResponse.KEY_RESULT));

        // An unregistered path fails with NOT_FIND_METHOD and a non-empty message rather than
        // throwing.
        RouterResponse unknown = call("/demo/none", "echo").call();
        assertFalse(unknown.getCallResult());
        assertEquals(ResultCodes.NOT_FIND_METHOD, unknown.getCallResultCode());
        assertFalse(unknown.getCallResultMessage().isEmpty());

        RouterResponse noMethod = call("/demo/echo", "shout").call();
        assertFalse(noMethod.getCallResult());
        // The failure message names the missing method.
        assertTrue(noMethod.getCallResultMessage().contains("shout"));

        assertFalse(call("/demo/flaky", "fail").call().getCallResult());
        // The thrown exception becomes a failed response, and a count of one shows the method ran
        // exactly once.
        assertEquals(1, FlakyService.sCalls);
        // A null response from the method also counts as a failed call.
        assertFalse(call("/demo/flaky", "nothing").call().getCallResult());
    }

    @Test
    public void answersAnAsyncCallOnTheRouterThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<RouterResponse> answer = new AtomicReference<>();
        AtomicReference<String> thread = new AtomicReference<>();
        // The callback runs on the router's own thread, named "RouterInter", not on the test
        // thread; the latch lets the test wait up to five seconds for it.
        call("/demo/echo", "echo").call((uri, response) -> {
            answer.set(response);
            thread.set(Thread.currentThread().getName());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("hi", answer.get().getResultObject(RouterResponse.KEY_RESULT));
        assertEquals("RouterInter", thread.get());
    }

    /**
     * Sends text "hi" to module "demo", which EchoService returns under KEY_RESULT.
     */
    private static LRouter.Builder call(String path, String method) {
        return new LRouter.Builder().setModuleName("demo").setRouterPath(path).setMethod(method)
                .setRequest("text", "hi");
    }
}
