/*
 * Tests routing through the core service and the Device stubs. It covers sync and async calls to
 * other registered modules with their failure codes, incoming calls on this module's binder,
 * native routes, online, offline and death notices, and registering again with a restarted core
 * service. It also covers RouterService binding and parcel round trips of the router's types. Each
 * test starts from Device.install, with EchoService registered and this process initialised as
 * module "demo".
 */
package com.garvirio.lrouter.router_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.garvirio.RemoteBinder;
import com.garvirio.lrouter.router_api.bus.EventMessage;
import com.garvirio.lrouter.router_api.core.ICallRouter;
import com.garvirio.lrouter.router_api.core.IRouterCallback;
import com.garvirio.lrouter.router_api.core.ResultCodes;
import com.garvirio.lrouter.router_api.core.RouterMap;
import com.garvirio.lrouter.router_api.core.RouterModuleListener;
import com.garvirio.lrouter.router_api.core.RouterRequest;
import com.garvirio.lrouter.router_api.core.RouterResponse;
import com.garvirio.lrouter.router_api.core.RouterService;
import com.garvirio.lrouter.router_api.core.RouterUri;
import com.garvirio.lrouter.router_api.os.CoreServiceProxy;
import com.garvirio.lrouter.router_api.os.INativeManager;
import com.garvirio.lrouter.router_api.os.IRouterServiceManager;
import com.garvirio.lrouter.router_api.service.ServiceLoader;
import com.garvirio.stubs.CoreService;
import com.garvirio.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteModuleTest {

    @Before
    public void setUp() {
        Device.install();
        ServiceLoader.put(LRouterTest.EchoService.class, "/demo/echo", LRouterTest.EchoService.class, true, true, 0);
        // initRouter registers this module's binder as "demo" with the core service, which later
        // tests check through queryRouter.
        LRouter.initRouter(RuntimeEnvironment.getApplication(), "demo");
    }

    @Test
    public void callsAnotherModuleSyncAndAsync() throws InterruptedException {
        FakeModule other = new FakeModule("other");
        Device.coreService().registerRouter("other", other);
        // The value holds &, =, a space and %, and must survive being put into the URI and read
        // back by the module.
        RouterResponse response = call("other").setUriParameters("q", "a&b=c 50%").call();
        assertTrue(response.getCallResult());
        assertEquals("other:greet", response.getResultObject(RouterResponse.KEY_RESULT));
        // poll takes the request recorded for the sync call; the async call that follows adds
        // another.
        assertEquals("a&b=c 50%", other.requests.poll().getRouterUri().getParameter("q"));
        assertEquals("other:greet", callAsync(call("other")).getResultObject(RouterResponse.KEY_RESULT));
        LinkedBlockingQueue<String> threads = new LinkedBlockingQueue<>();
        call("other").call((uri, answer) -> threads.add(Thread.currentThread().getName()));
        // Callbacks for calls to other modules also run on the "RouterInter" thread.
        assertEquals("RouterInter", threads.poll(5, TimeUnit.SECONDS));

        // A name never registered with the core service fails with NOT_FIND_MODULE in both call
        // forms, and the async form still calls back.
        assertEquals(ResultCodes.NOT_FIND_MODULE, call("nobody").call().getCallResultCode());
        assertEquals(ResultCodes.NOT_FIND_MODULE, callAsync(call("nobody")).getCallResultCode());

        FakeModule dead = new FakeModule("dead");
        // The module is killed before it is registered, so the core service holds an already dead
        // binder, and both call forms report BINDER_DIED.
        dead.kill();
        Device.coreService().registerRouter("dead", dead);
        assertEquals(ResultCodes.BINDER_DIED, call("dead").call().getCallResultCode());
        assertEquals(ResultCodes.BINDER_DIED, callAsync(call("dead")).getCallResultCode());
    }

    @Test
    public void servesIncomingCallsOnItsBinder() throws RemoteException, InterruptedException {
        // Wrapping this module's binder in a RemoteBinder makes the calls go through a Proxy, as
        // another module's calls would.
        ICallRouter router = ICallRouter.Stub.asInterface(new RemoteBinder(RouterMap.getInstance().getBinder()));
        // Host "demo" names the module, "/demo/echo" the service path, and the method query
        // parameter the method, matching the EchoService registered in setUp.
        String uri = "lrouter://demo/demo/echo?method=echo";
        RouterRequest request = new RouterRequest(uri);
        request.putParamsObject("text", "hi");
        assertEquals("hi", router.syncRoute(uri, request).getResultObject(RouterResponse.KEY_RESULT));

        LinkedBlockingQueue<RouterResponse> answers = new LinkedBlockingQueue<>();
        // The callback is a Stub passed through the proxy, so the answer comes back by a binder
        // call.
        router.asyncRoute(uri, request, new IRouterCallback.Stub() {
            @Override
            public void callback(String u, RouterResponse response) {
                answers.add(response);
            }
        });
        assertEquals("hi", answers.poll(5, TimeUnit.SECONDS).getResultObject(RouterResponse.KEY_RESULT));
    }

    @Test
    public void asksTheNativeServiceManagerForANativeRoute() throws InterruptedException {
        Device.nativeServiceManager().registerRouter("codec", new FakeModule("native"));
        // NATIVE sends the lookup to the native service manager; the core service never learns of
        // "codec", as the null queryRouter below shows.
        LRouter.Builder builder = call("codec").setRouterType(RouterUri.NATIVE);
        assertEquals("native:greet", builder.call().getResultObject(RouterResponse.KEY_RESULT));
        assertEquals("native:greet", callAsync(builder).getResultObject(RouterResponse.KEY_RESULT));
        assertNull(Device.coreService().queryRouter("codec"));
        // asInterface of null gives null.
        assertNull(INativeManager.Stub.asInterface(null));
    }

    @Test
    public void tellsModulesGoingOnlineAndOffline() throws InterruptedException {
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        RouterModuleListener listener = new RouterModuleListener() {
            @Override
            public void notifyModuleOnline(String moduleName) {
                heard.add("online " + moduleName);
            }

            @Override
            public void notifyModuleOffline(String moduleName) {
                heard.add("offline " + moduleName);
            }
        };
        Device.coreService().registerRouter("early", new FakeModule("early"));
        // "early" is already online when the listener registers, so it is told online at once.
        assertTrue(LRouter.regRouterStateListener("early", listener));
        assertEquals("online early", heard.poll(5, TimeUnit.SECONDS));
        // A listener may register for a module that does not exist yet, and it hears that module
        // come online later.
        assertTrue(LRouter.regRouterStateListener("late", listener));
        Device.coreService().registerRouter("late", new FakeModule("late"));
        assertEquals("online late", heard.poll(5, TimeUnit.SECONDS));
        Device.coreService().unRegisterRouter("late");
        assertEquals("offline late", heard.poll(5, TimeUnit.SECONDS));

        // After the listener is unregistered, registering "late" again brings no notice within 200
        // ms.
        assertTrue(LRouter.unRegRouterStateListener("late", listener));
        Device.coreService().registerRouter("late", new FakeModule("late"));
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void tellsDeathsAndRegistersAgainWithANewCoreService() throws InterruptedException {
        LinkedBlockingQueue<String> deaths = new LinkedBlockingQueue<>();
        LRouter.setDeathRecipient(deaths::add);
        FakeModule mortal = new FakeModule("mortal");
        Device.coreService().registerRouter("mortal", mortal);
        // The call to "mortal" succeeds before the kill; after the kill, the death recipient gets
        // the module name.
        assertTrue(call("mortal").call().getCallResult());
        mortal.kill();
        assertEquals("mortal", deaths.poll(5, TimeUnit.SECONDS));

        // initRouter registered "demo" with the current core service.
        assertSame(RouterMap.getInstance().getBinder(), Device.coreService().queryRouter("demo"));
        CoreService dying = Device.coreService();
        // The replacement starts before the old service is killed; the death then arrives under
        // CORE_SERVICE_NAME, and the router must register "demo" with the replacement.
        CoreService restarted = CoreService.start();
        dying.kill();
        assertEquals(IRouterServiceManager.CORE_SERVICE_NAME, deaths.poll(5, TimeUnit.SECONDS));
        // Registering again is not immediate, so the loop checks every 50 ms for up to five
        // seconds before the final assertion.
        long end = System.currentTimeMillis() + 5000;
        while (restarted.queryRouter("demo") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertSame(RouterMap.getInstance().getBinder(), restarted.queryRouter("demo"));
    }

    @Test
    public void routerServiceHandsOutTheModulesBinder() {
        // The start intent targets this app's package, and binding the RouterService built from it
        // hands out the same binder that RouterMap holds.
        Intent intent = RouterMap.getInstance().getStartRouterService();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), intent.getComponent().getPackageName());
        RouterService service = Robolectric.buildService(RouterService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        assertSame(RouterMap.getInstance().getBinder(), binder);
        assertFalse(RouterMap.getInstance().isEmpty());
    }

    @Test
    public void comesBackEqualFromAParcel() {
        RouterUri uri = new RouterUri.Builder().setModule("other").setPath("/svc").setMethod("greet").build();
        assertEquals(uri.toString(), RemoteBinder.across(uri, RouterUri.CREATOR).toString());
        RouterRequest request = new RouterRequest(uri);
        request.putParamsObject("text", "hi");
        assertEquals(request.toString(), RemoteBinder.across(request, RouterRequest.CREATOR).toString());
        RouterResponse response = new RouterResponse(uri);
        response.setCallResult(true);
        response.setCallResultCode(ResultCodes.BASE_FUN_CODE);
        response.putResultObject(RouterResponse.KEY_RESULT, 7);
        assertEquals(response.toString(), RemoteBinder.across(response, RouterResponse.CREATOR).toString());
        assertEquals(RouterMap.getInstance().toString(), RemoteBinder.across(RouterMap.getInstance(), RouterMap.CREATOR).toString());
        EventMessage message = new EventMessage(CoreServiceProxy.EVENT_MODULE_ONLINE);
        assertEquals(message, RemoteBinder.across(message, EventMessage.CREATOR));
    }

    private static LRouter.Builder call(String module) {
        // Only the module name varies; path "/svc" and method "greet" make a FakeModule answer
        // "name:greet".
        return new LRouter.Builder().setModuleName(module).setRouterPath("/svc").setMethod("greet");
    }

    /**
     * Waits up to five seconds for the async answer and gives null if none arrives, so a missing
     * callback fails an assertion instead of hanging.
     */
    private static RouterResponse callAsync(LRouter.Builder builder) throws InterruptedException {
        LinkedBlockingQueue<RouterResponse> answers = new LinkedBlockingQueue<>();
        builder.call((uri, response) -> answers.add(response));
        return answers.poll(5, TimeUnit.SECONDS);
    }
}
